/*
 * Stand-in for the maker's Eclipse core library (not available here): picks model files in the
 * workspace and reads their content for the server.
 */
package com.gs.vd.eclipse.core.dialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A tree of the workspace in which the user checks model files.
 */
public class ModelAccessResourceDialog extends CheckedTreeSelectionDialog {

	/**
	 * @param parent the parent shell
	 * @param modelLocations the files checked when the dialog opens
	 */
	public ModelAccessResourceDialog(Shell parent, Set<IFile> modelLocations) {
		super(parent, new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		setTitle("Model files"); //$NON-NLS-1$
		setMessage("Check the model files to send to the server:"); //$NON-NLS-1$
		setInput(ResourcesPlugin.getWorkspace().getRoot());
		setInitialElementSelections(new ArrayList<>(modelLocations));
		final Set<IResource> expanded = new LinkedHashSet<>();
		for (IFile file : modelLocations) {
			for (IResource r = file.getParent(); r != null && r.getType() != IResource.ROOT; r = r.getParent()) {
				expanded.add(r);
			}
		}
		setExpandedElements(expanded.toArray());
	}

	/**
	 * @return the checked files
	 */
	public Set<IFile> getModelLocations() {
		final Set<IFile> files = new LinkedHashSet<>();
		if (getResult() != null) {
			for (Object o : getResult()) {
				if (IFile.class.isInstance(o)) {
					files.add(IFile.class.cast(o));
				}
			}
		}
		return files;
	}

	/**
	 * @param modelLocations the model files
	 * @return each file's content by its workspace path
	 * @throws CoreException when a file cannot be opened
	 * @throws IOException when a file cannot be read
	 */
	public static Map<String, byte[]> getModelContent(Set<IFile> modelLocations) throws CoreException, IOException {
		final Map<String, byte[]> content = new LinkedHashMap<>();
		for (IFile file : modelLocations) {
			try (InputStream in = file.getContents(true)) {
				content.put(file.getFullPath().toString(), in.readAllBytes());
			}
		}
		return content;
	}
}
