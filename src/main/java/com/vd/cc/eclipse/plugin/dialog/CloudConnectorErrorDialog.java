/*
 * Shows the outcome of a server node run: a message picked from the node's error type, an error or
 * info icon, and collapsible sections for error id, errors, warnings and infos. Only one section
 * stays open at a time, and each list section renders the node's list into form markup when
 * opened. The dialog is resizable; its bounds are cached on every move or resize and stored in the
 * plugin's dialog settings on close, and they are read back to size and place the next dialog.
 * ErrorDialogAction runs a task, stores any exception on the node and opens this dialog.
 */
package com.vd.cc.eclipse.plugin.dialog;

import com.gs.vd.eclipse.core.dialog.ResizableDialog;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledFormText;
import org.jenerateit.util.StringTools;

public class CloudConnectorErrorDialog extends IconAndMessageDialog {
	private final ServerReferenceNode<?, ?> node;
	/**
	 * Stays null unless the shell is moved or resized, so an untouched dialog leaves the saved
	 * bounds as they were.
	 */
	private Rectangle cachedDialogBounds = null;
	

	public static int openErrorDialog(final Shell parentShell, final ServerReferenceNode<?, ?> node) {
		final CloudConnectorErrorDialog dialog = new CloudConnectorErrorDialog(parentShell, node);
		return dialog.open();
	}

	private CloudConnectorErrorDialog(Shell parentShell, ServerReferenceNode<?, ?> node) {
		// The checks are tried in order and the first matching type wins; a subclass of
		// IOException, for example, gets the IOException text plus its message on a new line.
		super(parentShell);
		
		if (node.getError() == null) {
			message = Messages.CloudConnectorErrorDialog_0;
		}
		else if (IOException.class.isInstance(node.getError())) {
			message = Messages.CloudConnectorErrorDialog_1 + StringTools.NEWLINE + node.getError().getMessage();
		}
		else if (SecurityException.class.isInstance(node.getError())) {
			message = Messages.CloudConnectorErrorDialog_2;
		}
		else if (CloudConnectorException.class.isInstance(node.getError())) {
			message = Messages.CloudConnectorErrorDialog_3;
		}
		else if (DataNotAvailableException.class.isInstance(node.getError())) {
			message = Messages.CloudConnectorErrorDialog_4;
		}
		else {
			message = Messages.CloudConnectorErrorDialog_5 + StringTools.NEWLINE + node.getError().getMessage();			
		}
		
		this.node = node;
		
		// we want to have a resizable dialog
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);

	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText(Messages.CloudConnectorErrorDialog_6);
		// Caches bounds while the shell is alive, because close() stores them after the shell is
		// gone.
		newShell.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				updateCachedBounds();
			}
			@Override
			public void controlMoved(ControlEvent e) {
				updateCachedBounds();
			}
			private void updateCachedBounds() {
				cachedDialogBounds = getShell().getBounds();
			}
		});
	}
	/**
	 * Uses a section named after this class, creating it on first use.
	 */
	private IDialogSettings getDialogSettings() {
		final IDialogSettings settings = Activator.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(CloudConnectorErrorDialog.class.getName());
		if (section == null) {
			section = settings.addNewSection(CloudConnectorErrorDialog.class.getName());
		}
		return section;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialLocation(org.eclipse.swt.graphics.Point)
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		// Keeps the saved position but clamps it so the whole dialog fits on the display. For a
		// 1920x1080 screen at 0,0, a 600x400 dialog and saved x=1500, y=-50: maxX=1320 gives
		// x=1320, and y is raised to 0.
		final Rectangle screenBounds = getShell().getDisplay().getBounds();
		final Rectangle savedBounds = ResizableDialog.loadBounds(getDialogSettings());
		int maxX, maxY;
		int x, y;
		if (savedBounds != null) {
			maxX = screenBounds.x + screenBounds.width - initialSize.x;
			maxY = screenBounds.y + screenBounds.height - initialSize.y;
	
			x = savedBounds.x > maxX ? maxX : savedBounds.x;
			y = savedBounds.y > maxY ? maxY : savedBounds.y;
	
			x = x < screenBounds.x ? screenBounds.x : x;
			y = y < screenBounds.y ? screenBounds.y : y;
	
			return new Point(x, y);
		}
		return super.getInitialLocation(initialSize);
	}
	protected Point getInitialSize() {
		// Never smaller than the preferred size. For a preferred size of 400x300 and saved bounds
		// of 500x400, width becomes 500 and height becomes 450, because preferred height plus 150
		// exceeds the saved height.
		final Point preferedSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		final Rectangle savedSize = ResizableDialog.loadBounds(getDialogSettings());
		if (savedSize != null) {
			return new Point(preferedSize.x < savedSize.width ? savedSize.width : preferedSize.x, preferedSize.y+150 < savedSize.height ? savedSize.height : preferedSize.y+150);
		}
		return preferedSize;
	}

    @Override
	public boolean close() {
		final boolean closed = super.close();
		// Bounds are saved only if the shell actually closed and was moved or resized.
		if (closed && cachedDialogBounds != null) {
			ResizableDialog.saveBounds(getDialogSettings(), cachedDialogBounds);
		}
		return closed;
	}

	protected Image getImage() {
		// A node without an error gets the info icon, which matches the neutral message chosen in
		// the constructor.
		if (node.getError() != null) {
			return getErrorImage();
		}
		else {
			return getInfoImage();			
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The message area comes first, so the sections below sit under the icon and message in
		// the grid.
		createMessageArea(parent);
		
		Composite composite = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout();
	    layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
	    layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
	    layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
	    layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
	    composite.setLayout(layout);
	    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	    applyDialogFont(composite);

	    // only one section is expanded at a time
	    IExpansionListener expansionListener = new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				if (e.getState()) {
					for (Control c : composite.getChildren()) {
						if (ExpandableComposite.class.isInstance(c)) {
							if (e.getSource() == c) {
								continue;
							}
							ExpandableComposite.class.cast(c).setExpanded(!e.getState());
						}
					}
				}
				composite.layout(true);
			}
		};

		FormToolkit toolkit = new FormToolkit(getShell().getDisplay());
		// the toolkit and its colours go with the dialog
		composite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
			}
		});

		// error id
		CloudConnectorException cce = null;
		// The error id section is added only for a CloudConnectorException that carries an id.
		if (CloudConnectorException.class.isInstance(node.getError())) {
			cce = CloudConnectorException.class.cast(node.getError());
			if (cce.getErrorId() != null) {
				ExpandableComposite errorBox = toolkit.createExpandableComposite(composite, ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
				errorBox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				errorBox.setText(Messages.CloudConnectorErrorDialog_7);
				FormText msg = toolkit.createFormText(errorBox, false);
				msg.setSize(SWT.DEFAULT, 150);
				msg.setText(NLS.bind(Messages.CloudConnectorErrorDialog_8, cce.getErrorId()), false, false);
				errorBox.setClient(msg);
				errorBox.addExpansionListener(expansionListener);
			}
		}

		ExpandableComposite errorBox = addMessageSection(composite, Messages.CloudConnectorErrorDialog_9, toolkit);
		errorBox.addExpansionListener(expansionListener);
		errorBox.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanging(ExpansionEvent e) {
				// The error list is rendered only when the section is opening, so building the
				// markup waits until the user asks for it.
				if (e.getState()) {
					BusyIndicator.showWhile(CloudConnectorErrorDialog.this.getShell().getDisplay(), new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							ScrolledFormText.class.cast(errorBox.getClient()).setText(getTextContent(node.getErrors()));
						}
					});
				}
			}
		});
		ExpandableComposite warningBox = addMessageSection(composite, Messages.CloudConnectorErrorDialog_10, toolkit);
		warningBox.addExpansionListener(expansionListener);
		warningBox.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanging(ExpansionEvent e) {
				// Same lazy rendering as the error section, but for warnings.
				if (e.getState()) {
					BusyIndicator.showWhile(CloudConnectorErrorDialog.this.getShell().getDisplay(), new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							ScrolledFormText.class.cast(warningBox.getClient()).setText(getTextContent(node.getWarnings()));
						}
					});
				}
			}
		});
		ExpandableComposite infoBox = addMessageSection(composite, Messages.CloudConnectorErrorDialog_11, toolkit);
		infoBox.addExpansionListener(expansionListener);
		infoBox.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanging(ExpansionEvent e) {
				{
					// This section runs without the opening check, so the info text is rebuilt on
					// both expand and collapse.
					BusyIndicator.showWhile(CloudConnectorErrorDialog.this.getShell().getDisplay(), new Runnable() {
						/* (non-Javadoc)
						 * @see java.lang.Runnable#run()
						 */
						@Override
						public void run() {
							ScrolledFormText.class.cast(infoBox.getClient()).setText(getTextContent(node.getInfos()));
						}
					});
				}
			}
		});
				
		return parent;
	}
	
	/**
	 * Each section gets a fixed 150 pixel height hint and a scrolled form text client in the
	 * toolkit's colours; the listeners above cast the client back to ScrolledFormText.
	 */
	private ExpandableComposite addMessageSection(Composite parent, String title, final FormToolkit toolkit) {
		final ExpandableComposite section = toolkit.createExpandableComposite(parent, ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.CLIENT_INDENT);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.heightHint = 150;
		section.setLayoutData(gd);
		section.setText(title);
		ScrolledFormText text = new ScrolledFormText(section, SWT.H_SCROLL | SWT.V_SCROLL, true);
		text.setBackground(toolkit.getColors().getBackground());
		text.setForeground(toolkit.getColors().getForeground());
		section.setClient(text);

		return section;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A single OK button, set as default.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}

	private String checkTextForTags(final String s) {
		if (s == null) {
			return s;
		}
		// Angle brackets become braces so message text cannot be read as form tags; for example
		// "a<b>" becomes "a{b}".
		return s.replace('<', '{').replace('>', '}');
	}
	
	private String getTextContent(List<String> messages) {
		// Each message line becomes a list item. The first line of a message gets indent 0 and
		// later lines indent 10, so "x<y>" followed by "z" yields items "x{y}" at 0 and "z" at 10.
		// A null or empty list gives an empty form.
		StringBuffer sb = new StringBuffer();
		sb.append("<form>"); //$NON-NLS-1$
		if ((messages != null) && !messages.isEmpty()) {
			for (String message : messages) {
				final String[] lines = StringTools.getLines(message);
				for (int i=0; lines != null && i < lines.length; i++) {
					sb.append("<li vspace=\"true\" style=\"text\" value=\"\" indent=\"" + (i==0 ? 0 : 10) + "\">").append(checkTextForTags(lines[i])).append("</li>").append(StringTools.NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		sb.append("</form>"); //$NON-NLS-1$
		return sb.toString();
	}

	public static abstract class ErrorDialogAction extends Action {
		private final Shell shell;
		private final ServerReferenceNode<?, ?> node;
		
		public ErrorDialogAction(final Shell shell, final String text, ImageDescriptor image, ServerReferenceNode<?, ?> node) {
			super(text, image);
			this.shell = shell;
			this.node = node;
		}
	
		@Override
		public final void run() {
			// A failure is recorded on the node before the dialog opens, because the dialog reads
			// its message and icon from node.getError().
			try {
				runWithThrows();
			}
			catch (Exception e) {
				node.setError(e);
				CloudConnectorErrorDialog.openErrorDialog(this.shell, node);
			}
		}
		
		public abstract void runWithThrows() throws Exception;
	}

}
