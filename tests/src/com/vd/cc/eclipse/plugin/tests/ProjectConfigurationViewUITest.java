/*
 * Tests the configuration view inside the running workbench. open shows the view, reads its
 * private tree viewer by reflection, and pumps the display until the tree has items and no plug-in
 * job is left. The tests then check the tree, the configuration file, the tool bar and menu
 * actions, the label provider's images and the error dialog. Every test hides the view afterwards.
 * Display.getCurrent is used, so the tests must run on the display thread.
 */
package com.vd.cc.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.config.tp.Messages;
import com.vd.cc.eclipse.plugin.config.tp.ProjectConfigurationView;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.dialog.CloudConnectorErrorDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormText;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The view in the running workbench: it loads the stand-in server's projects.
 */
public class ProjectConfigurationViewUITest {

	/**
	 * Must equal the id showView looks the view up by.
	 */
	private static final String VIEW_ID = "com.vd.cc.eclipse.plugin.config.tp.ProjectConfigurationView";

	private IWorkbenchPage page;

	private ProjectConfigurationView view;

	private TreeViewer viewer;

	@BeforeEach
	public void setUp() throws Exception {
		TestSupport.clean();
		TestSupport.writeData(TestSupport.DATA);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@AfterEach
	public void tearDown() {
		page.hideView(view);
	}

	/** Opens the view and waits for its first load. */
	private void open() throws Exception {
		view = (ProjectConfigurationView) page.showView(VIEW_ID);
		// The field name must match the view's private field, or open fails with
		// NoSuchFieldException.
		final Field field = ProjectConfigurationView.class.getDeclaredField("treeViewer");
		field.setAccessible(true);
		viewer = (TreeViewer) field.get(view);
		// The view loads the server's projects with a job, so the tree is empty right after
		// showView.
		waitFor(() -> viewer.getTree().getItemCount() > 0);
		// A TreeViewer creates child items only for expanded nodes, so the tests expand everything
		// before they read child items.
		viewer.expandAll();
	}

	/** Opens the view and gives its Beans generator mapped projects and a model, named from the prefix. */
	private GeneratorNode openWithReadyBeans(String prefix) throws Exception {
		open();
		final GeneratorNode beans = ProjectConfiguration.get().getProjects().iterator().next().getChildren().get(0);
		beans.getChildren().get(0).setWorkspaceProject(TestSupport.project(prefix + "-core"));
		beans.getChildren().get(1).setWorkspaceProject(TestSupport.project(prefix + "-test"));
		beans.setModelLocations(Set.of(TestSupport.file(TestSupport.project(prefix + "-models"), "a.model", "entity A\n")));
		return beans;
	}

	/** Runs the events of the display until the condition holds and no job of the family is left. */
	private static void waitFor(BooleanSupplier condition) {
		final Display display = Display.getCurrent();
		// A 30 second deadline; the assertion inside the loop fails the test when it passes.
		final long end = System.currentTimeMillis() + 30000;
		// Both must hold together: a condition that is already true still waits for running jobs.
		while (!(condition.getAsBoolean() && Job.getJobManager().find(JenerateITWorkspaceJob.JOB_FAMILY).length == 0)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			// With no event pending, a 50 ms timer wakes the sleep so the condition and the jobs
			// are checked again.
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
		// Drains the events still queued without sleeping, and stops at the first empty queue.
		while (display.readAndDispatch()) {
			// the view's refresh after the jobs
		}
	}

	private static List<String> texts(TreeItem[] items) {
		// Only the first column's text, the node's name.
		return Arrays.stream(items).map(i -> i.getText(0)).toList();
	}

	/** Runs the action with the given text from the view's tool bar or menu. */
	private void runAction(IContributionItem[] items, String text) {
		for (IContributionItem item : items) {
			// Actions are found by their label from Messages and not by id; the first match runs.
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText())) {
				a.getAction().run();
				return;
			}
		}
		// Fails the test when no item carries that label.
		throw new AssertionError("no action " + text);
	}

	/** Adds the texts of the form texts in the control and its children. */
	private static void formTexts(Control control, List<String> texts) throws Exception {
		if (control instanceof FormText) {
			// Reads FormText's private model and its getAccessibleText method by reflection, so
			// the test depends on those internals.
			final Field field = FormText.class.getDeclaredField("model");
			field.setAccessible(true);
			final Object model = field.get(control);
			texts.add((String) model.getClass().getMethod("getAccessibleText").invoke(model));
		} else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				formTexts(child, texts);
			}
		}
	}

	@Test
	public void theViewLoadsTheServersProjects() throws Exception {
		open();

		final TreeItem shop = viewer.getTree().getItem(0);
		// The names come from TestSupport.DATA: one project, two generators, and their virtual
		// projects.
		assertEquals(List.of("Shop"), texts(viewer.getTree().getItems()));
		assertEquals(List.of("Beans", "Docs"), texts(shop.getItems()));
		assertEquals(List.of("core", "test"), texts(shop.getItem(0).getItems()));
		assertEquals(List.of("docs"), texts(shop.getItem(1).getItems()));
		// The second column of a virtual project with no workspace project shows the
		// ProjectConfigurationView_6 text.
		assertEquals(Messages.ProjectConfigurationView_6, shop.getItem(0).getItem(0).getText(1));
		final String xml = TestSupport.configurationText();
		// The first load must have written every name from the server into the file.
		for (String name : List.of("\"Shop\"", "\"Beans\"", "\"Docs\"", "\"core\"", "\"test\"", "\"docs\"")) {
			assertTrue(xml.contains(name), xml);
		}

		final ITableLabelProvider labels = (ITableLabelProvider) viewer.getLabelProvider();
		final Image marked = labels.getColumnImage(shop.getData(), 0);
		// The same Image instance is returned on the second call, and hiding the view disposes it.
		assertSame(marked, labels.getColumnImage(shop.getData(), 0));
		page.hideView(view);
		assertTrue(marked.isDisposed());
	}

	@Test
	public void theMergeReusesNodesByIdAndDropsProjectsWithoutId() throws Exception {
		// The first project's id x is not a number; project 7 and generator 71 carry names the
		// server no longer uses.
		Files.writeString(TestSupport.configurationFile().toPath(), "<configuration><ProjectNode id=\"x\" name=\"Broken\"/>"
				+ "<ProjectNode id=\"7\" name=\"Old\"><GeneratorNode id=\"71\" name=\"OldBeans\"/></ProjectNode></configuration>");
		open();
		final GeneratorNode beans = ProjectConfiguration.get().getProjects().iterator().next().getChildren().get(0);

		// Only the server's project is shown, and the project with the bad id is gone from the
		// file too.
		assertEquals(List.of("Shop"), texts(viewer.getTree().getItems()));
		String xml = TestSupport.configurationText();
		assertFalse(xml.contains("Broken"), xml);
		// Counts occurrences by splitting: text with one id="71" splits into two pieces, and two
		// minus one gives one, so the old and new generator were merged into one entry.
		assertEquals(1, xml.split("id=\"71\"").length - 1, xml);
		// The node loaded from the file takes the server's name.
		assertEquals("Beans", beans.getName());

		TestSupport.writeData(TestSupport.DATA.replace("Beans", "Entities"));
		// Runs the tool bar action labelled ProjectConfigurationView_14, then waits for the tree
		// to show the new name.
		runAction(view.getViewSite().getActionBars().getToolBarManager().getItems(), Messages.ProjectConfigurationView_14);
		waitFor(() -> "Entities".equals(viewer.getTree().getItem(0).getItem(0).getText(0)));

		// The same object is kept after the reload because the nodes are matched by id 71; only
		// its name changes.
		assertSame(beans, ProjectConfiguration.get().getProjects().iterator().next().getChildren().get(0));
		assertEquals("Entities", beans.getName());
	}

	@Test
	public void resetMakesTheGeneratorsMessagesGone() throws Exception {
		final GeneratorNode beans = openWithReadyBeans("reset");
		beans.schedule();
		// The run has finished once both targets are counted.
		waitFor(() -> beans.getTargetCount() == 2);
		// Before the reset the infos are more than the single gone message.
		assertNotEquals(List.of(GeneratorNode.MESSAGE_ERROR_GONE), beans.getInfos());

		runAction(view.getViewSite().getActionBars().getMenuManager().getItems(), Messages.ProjectConfigurationView_12);
		// A condition that is always true: this only waits for the jobs to finish and drains the
		// events.
		waitFor(() -> true);

		// After the reset the infos hold only MESSAGE_ERROR_GONE.
		assertEquals(List.of(GeneratorNode.MESSAGE_ERROR_GONE), beans.getInfos());
	}

	@Test
	public void theMessagesDialogShowsTheServersErrorId() throws Exception {
		final GeneratorNode beans = openWithReadyBeans("error");
		// the server no longer has the generator
		TestSupport.writeData(TestSupport.DATA.replace("71 Beans", "79 Beans"));
		beans.schedule();
		waitFor(() -> beans.getError() != null);
		final List<String> texts = new ArrayList<>();
		final Display display = Display.getCurrent();
		// Queued before the dialog opens, so it runs from the event loop that pumps while the
		// dialog is open; it collects the texts and closes the shell so openErrorDialog returns.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				// A JFace window stores itself as its shell's data, which is how the dialog's
				// shell is found.
				if (shell.getData() instanceof CloudConnectorErrorDialog) {
					try {
						formTexts(shell, texts);
					} catch (Exception e) {
						// Wrapped as an AssertionError because the lambda cannot throw a checked
						// exception.
						throw new AssertionError(e);
					}
					shell.close();
				}
			}
		});

		CloudConnectorErrorDialog.openErrorDialog(view.getSite().getShell(), beans);

		// The server's error id must appear in one of the dialog's form texts.
		assertTrue(texts.stream().anyMatch(t -> t.contains("CC-2")), texts.toString());
	}
}
