/*
 * Shows, as a tree view, the projects, generators and virtual projects reachable through the
 * connector, merged into the local ProjectConfiguration, and offers actions on them.
 * ProjectLoadJob fetches the remote project list, matches each remote project, generator and
 * virtual project to a local node by id (creating the missing ones), then hands the root
 * ProjectNode array to the TreeViewer on the display thread. LabelProviderDecorator fills six
 * columns and overlays a status square on the name icon. The context menu is rebuilt per
 * right-click from the single selected node, its remote counterpart and whether any job of the
 * JenerateITWorkspaceJob family is active. A job listener re-enables Refresh and Reset and
 * refreshes the tree each time such a job finishes; ProjectLoadJob declares itself part of that
 * family.
 */
package com.vd.cc.eclipse.plugin.config.tp;

import com.gs.vd.eclipse.core.dialog.ModelAccessResourceDialog;
import com.gs.vd.eclipse.core.error.ErrorInformationAction;
import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.JenerateITViewPartBase;
import com.vd.cc.eclipse.plugin.config.tp.model.BaseConfigurationNode;
import com.vd.cc.eclipse.plugin.config.tp.model.BaseConfigurationNodeI;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.IdNameNode;
import com.vd.cc.eclipse.plugin.config.tp.model.JenerateITServerJobI;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;
import com.vd.cc.eclipse.plugin.dialog.CloudConnectorErrorDialog;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.cc.eclipse.plugin.util.ProjectSelectionDialog;
import com.vd.communication.data.Generator;
import com.vd.communication.data.Project;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.VirtualProject;
import com.vd.communication.exception.CloudConnectorException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.progress.IProgressConstants2;

public class ProjectConfigurationView extends JenerateITViewPartBase {

    /**
     * Cell editor for the workspace-project column of a virtual project node. The dialog lists
     * every project in the workspace with the current mapping preselected; on cancel the initial
     * project is returned, so applying the value leaves the mapping as it was.
     */
    private final class ProjectDialogCellEditor extends DialogCellEditor {
        private final IProject selection;
        public ProjectDialogCellEditor(Composite parent, IProject selection) {
            super(parent);
            this.selection = selection;
        }
        @Override
        protected Object openDialogBox(Control cellEditorWindow) {
            ProjectSelectionDialog psd = new ProjectSelectionDialog(getSite().getShell(), ResourcesPlugin.getWorkspace().getRoot().getProjects(), selection);
            if (psd.open() == Dialog.OK) {
                return psd.getProject();
            } else {
                return selection;
            }
        }
        @Override
        protected void deactivate(ColumnViewerEditorDeactivationEvent event) {
            super.deactivate(event);
            // A new editor is made for each edit, so its widgets go when the edit ends.
            dispose();
        }
    }

    /**
     * Table label provider for the six columns. Column 0 gets the node type icon with a solid 6x6
     * square in the top-right corner: red for an error, green for a valid node, dark yellow for an
     * invalid one. Column 1 gets the mapped workspace project's own icon.
     */
    private final class LabelProviderDecorator implements ITableLabelProvider {

        private final List<ILabelProviderListener> listeners = new ArrayList<ILabelProviderListener>();
        /**
         * Gives the icons of mapped workspace projects in column 1; it is disposed together with
         * this provider.
         */
        private final ILabelProvider labelProvider = WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
        /**
         * Colours read from the default display's system colours when the provider is built; index
         * 0 is red, 1 green, 3 dark yellow.
         */
        private final RGB[] RGBS;
        /**
         * Grouped thousands and two decimals, used only by the time column: 1234.5 becomes
         * "1,234.50".
         */
        private final DecimalFormat df = new DecimalFormat("#,##0.00");
        /**
         * Overlay image cache keyed by the list [base image, colour]; list equality compares the
         * two entries, so the same icon and an equal RGB hit one entry instead of creating a new
         * Image on every repaint.
         */
        private final Map<List<Object>, Image> images = new HashMap<List<Object>, Image>();

        public LabelProviderDecorator() {
            super();
            RGBS = new RGB[] {
                    Display.getDefault().getSystemColor(SWT.COLOR_RED).getRGB(),
                    Display.getDefault().getSystemColor(SWT.COLOR_GREEN).getRGB(),
                    Display.getDefault().getSystemColor(SWT.COLOR_BLUE).getRGB(),
                    Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW).getRGB(),
                    Display.getDefault().getSystemColor(SWT.COLOR_GRAY).getRGB()};
        }

        /**
         * No property change ever forces a relabel here; the view's own update calls pass null
         * properties, which relabel the whole row anyway.
         */
        @Override
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        /**
         * The overlay images come from createImage and belong to this provider, so they must be
         * disposed here or their OS handles leak when the viewer goes.
         */
        @Override
        public void dispose() {
            listeners.clear();
            labelProvider.dispose();
            for (Image image : images.values()) {
                image.dispose();
            }
            images.clear();
        }

        @Override
        public void addListener(ILabelProviderListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(ILabelProviderListener listener) {
            listeners.remove(listener);
        }

        /**
         * Column indices follow the order of the TreeViewerColumns made in createPartControl: 0
         * name, 1 workspace project, 2 target count, 3 time, 4 memory in/out, 5 info/warning/error
         * counts. Cells that do not apply to the element's type return null and stay blank.
         */
        @Override
        public String getColumnText(Object element, int columnIndex) {
            switch (columnIndex) {
            case 0:
                StringBuffer sb = new StringBuffer();
                // Each node type appends the same marker text when it has no remote counterpart,
                // that is, when the last load did not link it to a server object.
                if (ProjectNode.class.isInstance(element)) {
                    ProjectNode pn = ProjectNode.class.cast(element);
                    sb.append(pn.getName());
                    if (pn.getRemoteProject()==null) {
                        sb.append(Messages.ProjectConfigurationView_0);
                    }
                } else if (GeneratorNode.class.isInstance(element)) {
                    GeneratorNode gn = GeneratorNode.class.cast(element);
                    sb.append(gn.getName());
                    if (gn.getRemoteGenerator()==null) {
                        sb.append(Messages.ProjectConfigurationView_0);
                    }
                } else if (VirtualProjectNode.class.isInstance(element)) {
                    VirtualProjectNode p = VirtualProjectNode.class.cast(element);
                    sb.append(p.getName());
                    if (p.getRemoteVirtualProject()==null) {
                        sb.append(Messages.ProjectConfigurationView_0);
                    }
                } else {
                    // Any other element type still gets a visible row that names its class.
                    sb.append("<unknown element '"+element.getClass()+"'>");
                }
                return sb.toString();
            case 1:
                if (VirtualProjectNode.class.isInstance(element)) {
                    VirtualProjectNode p = VirtualProjectNode.class.cast(element);
                    // An unmapped virtual project shows a placeholder message instead of an empty
                    // cell.
                    return p.getWorkspaceProject()!=null ? p.getWorkspaceProject().getName() : Messages.ProjectConfigurationView_6;
                }
                break;
            case 2:
                if (GeneratorNode.class.isInstance(element)) {
                    GeneratorNode gn = GeneratorNode.class.cast(element);
                    return Integer.toString(gn.getTargetCount());
                }
                break;
            case 3:
                if (GeneratorNode.class.isInstance(element)) {
                    GeneratorNode gn = GeneratorNode.class.cast(element);
                    // The raw time is divided by 10^6 for milliseconds and 10^9 for seconds;
                    // seconds are chosen only when the millisecond value exceeds 1000. Example:
                    // 2,500,000,000 gives 2500 ms, so "2.50 s"; exactly 1,000,000,000 gives 1000
                    // ms, not above the limit, so "1,000.00 ms".
                    if ((gn.getTime() / 1000000d)>1000d) {
                        return df.format((gn.getTime() / 1000000000d))+" s";
                    } else {
                        return df.format((gn.getTime() / 1000000d))+" ms";
                    }
                }
                break;
            case 4:
                if (GeneratorNode.class.isInstance(element)) {
                    GeneratorNode gn = GeneratorNode.class.cast(element);
                    // A larger unit is used only when both values exceed it, and integer division
                    // truncates. Example: in 3,145,728 and out 524,288 fail the MB test, both
                    // exceed 1024, so the cell reads "3072/512 KB".
                    if (gn.getMemoryIn()>(1024*1024) && gn.getMemoryOut()>(1024*1024)) {
                        return Long.toString(gn.getMemoryIn()/(1024L*1024L))+"/"+Long.toString(gn.getMemoryOut()/(1024L*1024L))+" MB";
                    } else if (gn.getMemoryIn()>1024 && gn.getMemoryOut()>1024) {
                        return Long.toString((gn.getMemoryIn()/1024L))+"/"+Long.toString((gn.getMemoryOut()/1024L))+" KB";
                    } else {
                        return Long.toString((gn.getMemoryIn()))+"/"+Long.toString((gn.getMemoryOut()))+" bytes";
                    }
                }
                break;
            case 5:
                if (GeneratorNode.class.isInstance(element)) {
                    GeneratorNode gn = GeneratorNode.class.cast(element);
                    // Three counts separated by slashes, matching the "i/w/e" column header.
                    return Integer.toString(gn.getInfoMessages())+"/"+Integer.toString(gn.getWarningMessages())+"/"+Integer.toString(gn.getErrorMessages());
                }
                break;
            }
            return null;
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            Image baseImage = null;
            switch (columnIndex) {
            case 0:
                RGB rgbValue = null;
                if (ProjectNode.class.isInstance(element)) {
                    baseImage = Activator.getDefault().getImageRegistry().get(Activator.IMAGE_TEST);
                } else if (GeneratorNode.class.isInstance(element)) {
                    baseImage = Activator.getDefault().getImageRegistry().get(Activator.IMAGE_VD_ICON);
                } else if (VirtualProjectNode.class.isInstance(element)) {
                    baseImage = Activator.getDefault().getImageRegistry().get(Activator.IMAGE_PROJECT);
                }
                // The error test comes first, so a node with an error or with generator error
                // messages is red even when valid. An element that is not a BaseConfigurationNodeI
                // and has no error gets no overlay.
                if ((JenerateITServerJobI.class.isInstance(element) && (JenerateITServerJobI.class.cast(element) ).getError()!=null) ||
                        (GeneratorNode.class.isInstance(element) && GeneratorNode.class.cast(element).getErrorMessages()>0)) {
                    rgbValue = RGBS[0];
                } else if (BaseConfigurationNodeI.class.isInstance(element)) {
                    rgbValue = BaseConfigurationNodeI.class.cast(element).isValid() ? RGBS[1] : RGBS[3];
                }

                // The overlay is built only when both an icon and a colour were found; otherwise
                // the plain icon, or null, is returned.
                if (baseImage!=null && rgbValue!=null) {
                    // One-bit image whose palette holds the single status colour; setting each
                    // pixel to index 0 paints the whole square in it.
                    ImageData imageData = new ImageData(6, 6, 1, new PaletteData(new RGB[]{rgbValue}));
                    for (int x=0;x<imageData.width;x++) {
                        for (int y=0;y<imageData.height;y++) {
                            imageData.setPixel(x, y, 0);
                        }
                    }

                    // One Image for each base image and colour, disposed with this label provider.
                    final List<Object> key = Arrays.asList(baseImage, rgbValue);
                    if (!images.containsKey(key)) {
                        images.put(key, new DecorationOverlayIcon(baseImage, ImageDescriptor.createFromImageData(imageData), IDecoration.TOP_RIGHT).createImage());
                    }
                    baseImage = images.get(key);
                }
                break;
            case 1:
                if (VirtualProjectNode.class.isInstance(element)) {
                    VirtualProjectNode p = VirtualProjectNode.class.cast(element);
                    if (p.getWorkspaceProject()!=null) {
                        // This image is owned by the workbench label provider, not by this cache,
                        // so it is not disposed here.
                        baseImage = labelProvider.getImage(p.getWorkspaceProject());
                    }
                }
                break;
            }
            return baseImage;
        }
    }

    /**
     * Clears server-side and local run state. The workspace root rule keeps it from running at the
     * same time as other jobs holding a rule on the workspace.
     */
    private final class ResetJob extends JenerateITWorkspaceJob {
        public ResetJob() {
            super(Messages.ProjectConfigurationView_12);
            setRule(ResourcesPlugin.getWorkspace().getRoot());
        }

        @Override
        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
            monitor.beginTask(getName(), 1);
            try {
                // The connector is reset before the nodes, and any Throwable from either step is
                // turned into an error status for the job framework to report.
                ConnectionFactory.getConnector().reset();
                // The nodes drop their cached messages and errors, so they are read anew.
                for (ProjectNode pn : ProjectConfiguration.get().getProjects()) {
                    pn.reset();
                    // Only ProjectNodes and their GeneratorNode children are reset; virtual
                    // project nodes are left as they are.
                    for (GeneratorNode gn : pn.getChildren()) {
                        gn.reset();
                    }
                }
            } catch (Throwable t) {
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, Messages.ProjectConfigurationView_13, t);
            }
            monitor.worked(1);
            monitor.done();
            return Status.OK_STATUS;
        }
    }

    /**
     * Refresh and Reset are re-enabled by jobListener once no job of the family remains.
     */
    private IAction refresh = null;
    private IAction reset = null;
    private TreeViewer treeViewer = null;
    /**
     * Registered with the global job manager in createPartControl and removed in dispose.
     */
    private IJobChangeListener jobListener = null;
    private ISelectionProvider selectionProvider = null;

    @Override
    public void setFocus() {
        treeViewer.getTree().setFocus();
    }

    /**
     * Builds the actions, the tree with its six columns and column-1 editing, the content and
     * label providers, the context menu and the job listener, then schedules the first load 1500
     * ms later.
     */
    @Override
    public void createPartControl(Composite parent) {
        // load project structure
        refresh = new ErrorInformationAction(Messages.ProjectConfigurationView_14, 
                Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_REFRESH),
                getSite().getShell(), Messages.ProjectConfigurationView_14) {
            @Override
            public void runWithThrows() throws Exception {
                // Each click schedules a new load job; the shared rule field makes them run one
                // after another.
                new ProjectLoadJob().schedule();
            }
        };
        refresh.setActionDefinitionId(refresh.getId());
        refresh.setToolTipText(Messages.ProjectConfigurationView_16);
        getViewSite().getActionBars().getToolBarManager().add(refresh);
        getViewSite().getActionBars().getMenuManager().add(refresh);

        // Runs reset(), which only schedules a ResetJob; the work happens off the UI thread.
        reset = new ErrorInformationAction(Messages.ProjectConfigurationView_12, null, getSite().getShell(), Messages.ProjectConfigurationView_13) {
            @Override
            public void runWithThrows() throws Exception {
                ProjectConfigurationView.this.reset();
            }
        };
        reset.setToolTipText(Messages.ProjectConfigurationView_19);
        getViewSite().getActionBars().getMenuManager().add(reset);

        Composite composite = new Composite(parent, SWT.BORDER);
        composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        treeViewer = new TreeViewer(composite, SWT.FULL_SELECTION);
        treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        treeViewer.getTree().setHeaderVisible(true);
        treeViewer.getTree().setLinesVisible(true);
        TreeViewerFocusCellManager focusCellManager = new TreeViewerFocusCellManager(treeViewer, new FocusCellOwnerDrawHighlighter(treeViewer));
        // The cell editor opens only when asked for in code (the context menu's editElement), on a
        // key press, or on a selection click that carries the Enter key code, so plain mouse
        // clicks select rows without opening the project dialog.
        ColumnViewerEditorActivationStrategy actStrategy = new ColumnViewerEditorActivationStrategy(treeViewer) {
            protected boolean isEditorActivationEvent( ColumnViewerEditorActivationEvent event ) {
                if(  event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC 
                        || event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
                        || ( event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION && event.keyCode == SWT.CR) ) 
                {
                    return true;
                }
                return false;
            }
        };
        // Tab moves between editable cells within the same row and wraps around.
        TreeViewerEditor.create(treeViewer, focusCellManager, actStrategy, ColumnViewerEditor.TABBING_CYCLE_IN_ROW);
        // The column creation order fixes the column indices used by the label provider; inserting
        // or moving a column here shifts every case there.
        TreeViewerColumn tvc = new TreeViewerColumn(treeViewer, SWT.LEFT); tvc.getColumn().setAlignment(SWT.LEFT); tvc.getColumn().setText(Messages.ProjectConfigurationView_20); tvc.getColumn().setWidth(160);
        tvc = new TreeViewerColumn(treeViewer, SWT.LEFT); tvc.getColumn().setAlignment(SWT.LEFT); tvc.getColumn().setText(Messages.ProjectConfigurationView_21); tvc.getColumn().setWidth(160);
        // Only column 1 is editable, and only on virtual project nodes.
        tvc.setEditingSupport(new EditingSupport(treeViewer) {
            @Override
            protected void setValue(Object element, Object value) {
                if (VirtualProjectNode.class.isInstance(element) ) {
                    // The value is the IProject returned by ProjectDialogCellEditor; update with
                    // null properties relabels all columns, so the icon and name of the new
                    // mapping appear.
                    VirtualProjectNode.class.cast(element).setWorkspaceProject((IProject)value);
                    treeViewer.update(element, null);
                }
            }
            @Override
            protected Object getValue(Object element) {
                if (VirtualProjectNode.class.isInstance(element) ) {
                    return VirtualProjectNode.class.cast(element).getWorkspaceProject();
                }
                return null;
            }
            @Override
            protected CellEditor getCellEditor(Object element) {
                if (VirtualProjectNode.class.isInstance(element)) {
                    // A new editor is made on each edit and disposes itself when deactivated.
                    return new ProjectDialogCellEditor(treeViewer.getTree(), VirtualProjectNode.class.cast(element).getWorkspaceProject());
                }
                return null;
            }
            @Override
            protected boolean canEdit(Object element) {
                return VirtualProjectNode.class.isInstance(element);
            }
        });
        tvc = new TreeViewerColumn(treeViewer, SWT.LEFT); tvc.getColumn().setAlignment(SWT.LEFT); tvc.getColumn().setText(Messages.ProjectConfigurationView_22); tvc.getColumn().setWidth(60);
        tvc = new TreeViewerColumn(treeViewer, SWT.LEFT); tvc.getColumn().setAlignment(SWT.LEFT); tvc.getColumn().setText(Messages.ProjectConfigurationView_23); tvc.getColumn().setWidth(60);
        tvc = new TreeViewerColumn(treeViewer, SWT.LEFT); tvc.getColumn().setAlignment(SWT.LEFT); tvc.getColumn().setText(Messages.ProjectConfigurationView_24); tvc.getColumn().setWidth(60);
        tvc = new TreeViewerColumn(treeViewer, SWT.LEFT); tvc.getColumn().setAlignment(SWT.LEFT); tvc.getColumn().setText("i/w/e"); tvc.getColumn().setWidth(160);
        // The input is the ProjectNode array set by the load job; a non-array input yields null,
        // so nothing is shown.
        treeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
            @Override
            public void dispose() {}
            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement!=null && inputElement.getClass().isArray()) {
                    return (Object[])inputElement;
                }
                return null;
            }
            @Override
            public boolean hasChildren(Object element) {
                // Expand arrows follow the node's children collection, so a node whose children
                // are all removed loses its arrow on the next refresh.
                if (BaseConfigurationNodeI.class.isInstance(element)) {
                    return !BaseConfigurationNodeI.class.cast(element).getChildren().isEmpty();
                }
                return false;
            }
            @Override
            public Object getParent(Object element) {
                if (VirtualProjectNode.class.isInstance(element)) {
                    VirtualProjectNode p = VirtualProjectNode.class.cast(element);
                    return p.getParent();
                } else if (BaseConfigurationNode.class.isInstance(element)) {
                    return BaseConfigurationNode.class.cast(element).getParent();
                }
                return null;
            }
            @Override
            public Object[] getChildren(Object parentElement) {
                if (BaseConfigurationNodeI.class.isInstance(parentElement)) {
                    return BaseConfigurationNodeI.class.cast(parentElement).getChildren().toArray();
                }
                return null;
            }
        });
        treeViewer.setLabelProvider(new LabelProviderDecorator());

        // The menu is emptied and rebuilt on every show from a single selected element; an empty
        // or multiple selection gives an empty menu.
        MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                ISelection sel = treeViewer.getSelection();
                if (IStructuredSelection.class.isInstance(sel)) {
                    IStructuredSelection ssel = (IStructuredSelection)sel;
                    if (ssel.size()==1) {
                        final Object o = ssel.getFirstElement();
                        // Any queued or running job of the family, including a ProjectLoadJob,
                        // disables Run.
                        final Job[] currentRunning = Job.getJobManager().find(JenerateITWorkspaceJob.JOB_FAMILY);
                        final boolean jobActive = currentRunning!=null && currentRunning.length>0;
                        // Validity is taken from the root of the selected node's tree, so one
                        // invalid node anywhere under a project disables Run on all of that
                        // project's rows. The cast assumes each tree element is a
                        // BaseConfigurationNodeI.
                        final boolean isTreeValid = ProjectNode.getRootNode(BaseConfigurationNodeI.class.cast(o)).isValid();
                        // For each node type: a node with a remote counterpart offers its actions,
                        // while a local-only node offers only removal.
                        if (ProjectNode.class.isInstance(o)) {
                            final ProjectNode pn = ProjectNode.class.cast(o);
                            if (pn.getRemoteProject()!=null) {
                                IAction run = new RunAction(getSite().getShell(), pn);
                                run.setEnabled(!jobActive && isTreeValid);
                                manager.add(run);
                            } else {
                                manager.add(new RemoveNodeAction(getSite().getShell(), Messages.ProjectConfigurationView_26, pn));
                            }
                        } else if (GeneratorNode.class.isInstance(o)) {
                            final GeneratorNode gn = GeneratorNode.class.cast(o);
                            if (gn.getRemoteGenerator()!=null) { 
                                IAction run = new RunAction(getSite().getShell(), gn);
                                run.setEnabled(!jobActive && isTreeValid);
                                manager.add(run);
                                // Lets the user edit the generator's model locations; on OK both
                                // the generator and its parent project row are relabelled.
                                IAction addModel = new Action(Messages.ProjectConfigurationView_27) {
                                    @Override
                                    public void run() {
                                        ModelAccessResourceDialog mard = new ModelAccessResourceDialog(getSite().getShell(), gn.getModelLocations());
                                        if (mard.open()==Dialog.OK) {
                                            gn.setModelLocations(mard.getModelLocations());
                                            treeViewer.update(new Object[]{gn.getParent(), gn}, null);
                                        }
                                    }
                                };
                                manager.add(addModel);
                            } else {
                                manager.add(new RemoveNodeAction(getSite().getShell(), Messages.ProjectConfigurationView_26, gn));
                            }
                        } else if (VirtualProjectNode.class.isInstance(o)) {
                            VirtualProjectNode vp = VirtualProjectNode.class.cast(o);
                            if (vp.getRemoteVirtualProject()!=null) {
                                // The label depends on whether a workspace project is already
                                // mapped. The action calls editElement on column 1, which is a
                                // programmatic activation and so passes the activation strategy
                                // above.
                                IAction select = new ErrorInformationAction(
                                        vp.getWorkspaceProject()!=null ? Messages.ProjectConfigurationView_29 : Messages.ProjectConfigurationView_30,
                                                Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_MAPPING), 
                                                getSite().getShell(), Messages.ProjectConfigurationView_31) {
                                    @Override
                                    public void runWithThrows() throws Exception {
                                        treeViewer.editElement(o, 1);
                                    }
                                };
                                manager.add(select);
                            } else {
                                manager.add(new RemoveNodeAction(getSite().getShell(), Messages.ProjectConfigurationView_26, vp));
                            }
                        }
                        // Checked apart from the type tests above, so any server-backed node with
                        // an error or with messages also offers the details dialog.
                        if (ServerReferenceNode.class.isInstance(o)) {
                            final ServerReferenceNode<?,?> serverNode = ServerReferenceNode.class.cast(o);
                            if (serverNode.getError()!=null || serverNode.hasMessages()) {
                                manager.add(new Action(Messages.ProjectConfigurationView_33,
                                        Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_VD_ICON)) {
                                    @Override
                                    public void run() {
                                        CloudConnectorErrorDialog.openErrorDialog(getSite().getShell(), serverNode);
                                    }});
                            }
                        }
                    }
                }
            }
        });

        Menu m = menuManager.createContextMenu(treeViewer.getTree());
        treeViewer.getTree().setMenu(m);

        // On each finished job of the family, the remaining family jobs are looked up on the job's
        // thread and the widget work is posted to the display thread: Refresh and Reset are
        // enabled only when none remain, and the tree is refreshed with labels so status overlays
        // and counts change.
        jobListener = new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (event.getJob().belongsTo(JenerateITWorkspaceJob.JOB_FAMILY)) {
                    final Job[] jobs = Job.getJobManager().find(JenerateITWorkspaceJob.JOB_FAMILY);
                    getSite().getShell().getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            refresh.setEnabled(jobs==null || jobs.length==0);
                            reset.setEnabled(refresh.isEnabled());
                            treeViewer.refresh(true);
                        }});
                }
            }
        };
        Job.getJobManager().addJobChangeListener(jobListener);

        // The first load is delayed 1500 ms rather than run at once.
        new ProjectLoadJob().schedule(1500);
    }

    /**
     * Removing the listener stops finished jobs from posting updates to widgets that no longer
     * exist after the view is closed.
     */
    @Override
    public void dispose() {
        if (jobListener!=null) {
            Job.getJobManager().removeJobChangeListener(jobListener);
        }
        if (selectionProvider!=null) {
            getSite().setSelectionProvider(null);
        }
        super.dispose();
    }

    /**
     * Linear search for the first node whose id equals the given id; nodes with a null id are
     * skipped, and null is returned when nothing matches. With duplicate ids the first in
     * iteration order wins.
     */
    private static <T extends IdNameNode<?,?>> T find(Collection<T> list, long id) {
        for (T element : list) {
            if (element.getId()!=null && element.getId().compareTo(id)==0)  {
                return element;
            }
        }

        return null;
    }

    /**
     * Conflicts only with itself. Each ProjectLoadJob of this view uses this one instance, so
     * loads run one at a time; the rule conflicts with no other rule, ResetJob's workspace rule
     * included.
     */
    private final ISchedulingRule rule = new ISchedulingRule() {
        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            if (rule==this) {
                return true;
            }
            return false;
        }
        @Override
        public boolean contains(ISchedulingRule rule) {
            return isConflicting(rule);
        }
    };

    /**
     * Merges the remote project list into the local configuration and then shows the local
     * projects. The no-argument constructor makes a user job, so its progress is shown to the
     * user.
     */
    private class ProjectLoadJob extends Job {
        public ProjectLoadJob() {
            this(true);
        }
        public ProjectLoadJob(boolean userJob) {
            super(Messages.ProjectConfigurationView_1);

            setRule(rule);
            setPriority(Job.SHORT);
            setUser(userJob);
            setProperty(IProgressConstants2.ICON_PROPERTY, Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_VD_ICON));
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            try {
                monitor.beginTask(getName(), 3);
                monitor.subTask(Messages.ProjectConfigurationView_2);
                // Cancellation is checked only between steps; once refresh() has run, its merge
                // into the configuration stays even if the job is then cancelled.
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                refresh();
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.subTask(Messages.ProjectConfigurationView_3);
                // The set is copied into an array, so the viewer's input is fixed until the next
                // load.
                Set<ProjectNode> nodesList = ProjectConfiguration.get().getProjects();
                final ProjectNode[] nodes = nodesList.toArray(new ProjectNode[nodesList.size()]);
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.subTask(Messages.ProjectConfigurationView_4);
                // Viewer calls must run on the display thread. showBusy(false) sits in finally so
                // the busy state is cleared even if setInput throws.
                // The view may have been closed meanwhile: its site has no shell then, and its
                // viewer is disposed.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (treeViewer.getTree().isDisposed()) {
                            return;
                        }
                        try {
                            showBusy(true);
                            treeViewer.setInput(nodes);
                            treeViewer.expandToLevel(2);
                        } finally {
                            showBusy(false);
                        }
                    }});

                return Status.OK_STATUS;
            } catch (Throwable t) {
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, Messages.ProjectConfigurationView_5, t);
            }
        }

        /**
         * Walks the remote projects, their generators and their virtual projects. At each level
         * the local node with the same id is reused or a new one is made, then its name is
         * overwritten and its remote object is attached. Local nodes with no matching remote entry
         * are not touched here, and local-only nodes keep a null remote reference, so they show
         * the marker text and offer only removal.
         */
        private void refresh() throws CoreException, CloudConnectorException, SecurityException, IOException {
            ProjectList remoteProjects = ConnectionFactory.getConnector().getProjects();
            Set<ProjectNode> localProjects = ProjectConfiguration.get().getProjects();
            for (Project remoteProject: remoteProjects.getProjects()) {
                ProjectNode localProject = ProjectConfigurationView.find(localProjects, remoteProject.getId());
                if (localProject==null) {
                    // New projects are created through the configuration, while new generators and
                    // virtual projects below receive their parent node in the constructor.
                    localProject = ProjectConfiguration.get().newProject(remoteProject.getId(), remoteProject.getName());
                }
                localProject.setName(remoteProject.getName());
                localProject.setRemoteProject(remoteProject);

                for(Generator remoteGenerator: remoteProject.getGenerators()) {
                    GeneratorNode localGenerator = ProjectConfigurationView.find(localProject.getChildren(), remoteGenerator.getId());
                    if (localGenerator==null) {
                        localGenerator = new GeneratorNode(localProject, Long.valueOf(remoteGenerator.getId()), remoteGenerator.getName());
                    }
                    localGenerator.setName(remoteGenerator.getName());
                    localGenerator.setRemoteGenerator(remoteGenerator);
                    for (VirtualProject remoteVirtualProject: remoteGenerator.getVirtualprojects()) {
                        VirtualProjectNode localVirtualProject = ProjectConfigurationView.find(localGenerator.getChildren(), remoteVirtualProject.getId()); 
                        if (localVirtualProject==null) {
                            localVirtualProject = new VirtualProjectNode(localGenerator, Long.valueOf(remoteVirtualProject.getId()), remoteVirtualProject.getName());
                        }
                        localVirtualProject.setName(remoteVirtualProject.getName());
                        localVirtualProject.setRemoteVirtualProject(remoteVirtualProject);
                    }
                }
            }
        }


        /**
         * Claims membership in the JenerateITWorkspaceJob family when the family is that string,
         * so a pending load disables Run in the context menu and its end re-enables Refresh and
         * Reset through jobListener. Family objects that are not Strings never match.
         */
        @Override
        public boolean belongsTo(Object family) {
            if (family!=null && String.class.isInstance(family) && JenerateITWorkspaceJob.JOB_FAMILY.compareTo(String.class.cast(family))==0) {
                return true;
            }
            return false;
        }
    }

    private void reset() throws CoreException {
        ResetJob job = new ResetJob();
        job.schedule();
    }

    /**
     * Menu action that runs a server-backed node; runWithThrows schedules the node itself, and the
     * node is also given to the error dialog base.
     */
    private class RunAction extends CloudConnectorErrorDialog.ErrorDialogAction {
        private final ServerReferenceNode<?,?> node;
        public RunAction(Shell shell, ServerReferenceNode<?,?> node) {
            super(shell, Messages.ProjectConfigurationView_34, Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_RUN_ALL), node);
            this.node = node;
        }
        @Override
        public void runWithThrows() throws Exception {
            node.schedule();
        }
    }

    /**
     * Deletes a local-only node and all of its descendants from the configuration, then schedules
     * a load so the tree shows the result.
     */
    private class RemoveNodeAction extends ErrorInformationAction {
        private final IdNameNode<?,?> node;
        public RemoveNodeAction(Shell parent, String text, IdNameNode<?,?> node) {
            super(text, Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMAGE_TRASH), parent, Messages.ProjectConfigurationView_36);
            this.node = node;
        }
        @Override
        public void runWithThrows() throws Exception {
            remove(node);
            new ProjectLoadJob().schedule();
        }

        /**
         * Children are removed before their parent, depth first. The loop walks a HashSet copy
         * because removeChild changes the live children collection during the loop.
         */
        private void remove(BaseConfigurationNodeI<?, ?> node) {
            if (!node.getChildren().isEmpty()) {
                for (Object o : new HashSet<Object>(node.getChildren())) {
                    if (BaseConfigurationNodeI.class.isInstance(o)) {
                        BaseConfigurationNodeI<?, ?> subNode = BaseConfigurationNodeI.class.cast(o);
                        remove(subNode);
                    }
                }
            }
            if (ProjectNode.class.isInstance(node)) {
                ProjectNode pn = ProjectNode.class.cast(node);
                // A project is detached through its underlying node's parent; any other node is
                // removed from its parent, and only when that parent is a BaseConfigurationNodeI.
                pn.getNode().getParentNode().removeChild(pn.getNode());
            } else if (node.getParent()!=null && BaseConfigurationNodeI.class.isInstance(node.getParent())) {
                BaseConfigurationNodeI.class.cast(node.getParent()).removeChild(node);
            }
        }
    }
}
