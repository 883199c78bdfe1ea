/*
 * Stand-in for the maker's Eclipse core library (not available here): an action whose failure is
 * shown in an error dialog.
 */
package com.gs.vd.eclipse.core.error;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs {@link #runWithThrows()}; an exception is shown in an error dialog with the given message.
 */
public abstract class ErrorInformationAction extends Action {

	private final Shell shell;

	private final String errorMessage;

	/**
	 * @param text the action's text
	 * @param image the action's image, may be null
	 * @param shell the parent of the error dialog
	 * @param errorMessage the message the error dialog shows
	 */
	public ErrorInformationAction(String text, ImageDescriptor image, Shell shell, String errorMessage) {
		super(text, image);
		this.shell = shell;
		this.errorMessage = errorMessage;
	}

	@Override
	public void run() {
		try {
			runWithThrows();
		} catch (Exception e) {
			ErrorDialog.openError(shell, getText(), errorMessage, new Status(IStatus.ERROR, "com.vd.cc.stubs", String.valueOf(e.getMessage()), e)); //$NON-NLS-1$
		}
	}

	/**
	 * The action's work.
	 *
	 * @throws Exception any failure, shown in the error dialog
	 */
	public abstract void runWithThrows() throws Exception;
}
