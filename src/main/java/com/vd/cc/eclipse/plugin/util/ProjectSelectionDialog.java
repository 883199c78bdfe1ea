package com.vd.cc.eclipse.plugin.util;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Lets the user pick one of the given workspace projects.
 */
public class ProjectSelectionDialog extends ListDialog {

	/**
	 * Instantiates a new project selection dialog.
	 *
	 * @param parent the parent shell
	 * @param projects the projects to choose from
	 * @param selection the project selected when the dialog opens, may be null
	 */
	public ProjectSelectionDialog(Shell parent, IProject[] projects, IProject selection) {
		super(parent);
		setTitle(Messages.ProjectSelectionDialog_0);
		setMessage(Messages.ProjectSelectionDialog_1);
		setContentProvider(ArrayContentProvider.getInstance());
		setLabelProvider(new WorkbenchLabelProvider());
		// The array itself is the input; ArrayContentProvider lists its elements.
		setInput(projects);
		if (selection != null) {
			setInitialElementSelections(Arrays.asList(selection));
		}
	}

	/**
	 * Gets the chosen project.
	 *
	 * @return the chosen project, null when none was chosen
	 */
	public IProject getProject() {
		final Object[] result = getResult();
		// getResult gives null when the dialog was cancelled. When it holds more than one element,
		// only the first is returned.
		return result != null && result.length > 0 ? IProject.class.cast(result[0]) : null;
	}
}
