/*
 * Runs generation end to end without the workbench UI. ready builds the configuration, maps the
 * virtual projects of both generators to workspace projects, and gives the first generator one
 * model file. run schedules the generator as a job and waits until no job of the plug-in's family
 * is left. The tests then check the generated files and the statistics kept on the node. Other
 * tests call runNode or runInWorkspace directly, with a monitor that never cancels or one that
 * adds up the work.
 */
package com.vd.cc.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.JenerateITServerWorkspaceJob;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.communication.exception.CloudConnectorException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs of a generator or a project: the models go to the stand-in server, the generated files
 * come back into the mapped workspace projects.
 */
public class GenerationHeadlessTest {

	/** A monitor that adds up the work it is told of. */
	private static final class CountingMonitor extends NullProgressMonitor {
		/**
		 * The value from the last beginTask call; a later call overwrites it.
		 */
		private int total;
		/**
		 * The sum of every worked call, to be compared with total.
		 */
		private int worked;

		@Override
		public void beginTask(String name, int totalWork) {
			total = totalWork;
		}

		@Override
		public void worked(int work) {
			worked += work;
		}
	}

	/**
	 * Never cancelled, and it ignores sub-task names; it is for calling runNode directly on the
	 * test thread.
	 */
	private static final IProgressMonitorSubTask MONITOR = new IProgressMonitorSubTask() {
		@Override
		public void subTask(String task) {
		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	};

	@BeforeEach
	public void setUp() throws Exception {
		TestSupport.clean();
		TestSupport.writeData(TestSupport.DATA);
	}

	/** The first generator, mapped, with one model of the given name and content. */
	private static GeneratorNode ready(String model, String content) throws Exception {
		final ProjectNode pn = TestSupport.configure();
		final GeneratorNode gn = pn.getChildren().get(0);
		// Beans' core and test virtual projects and Docs' single virtual project are all mapped,
		// so a run of the whole project finds a destination for every virtual project.
		gn.getChildren().get(0).setWorkspaceProject(TestSupport.project("gen-core"));
		gn.getChildren().get(1).setWorkspaceProject(TestSupport.project("gen-test"));
		pn.getChildren().get(1).getChildren().get(0).setWorkspaceProject(TestSupport.project("gen-docs"));
		// The model sits in a project of its own, apart from the mapped ones.
		gn.setModelLocations(Set.of(TestSupport.file(TestSupport.project("gen-models"), model, content)));
		return gn;
	}

	private static void run(GeneratorNode gn) throws Exception {
		// schedule returns at once; joinJobs waits for this job and any job it starts.
		gn.schedule();
		TestSupport.joinJobs();
	}

	@Test
	public void runWritesTheGeneratedFilesIntoTheMappedProjects() throws Exception {
		final GeneratorNode gn = ready("order.model", "entity Order\n");

		run(gn);

		// The expected paths put the virtual project's name under generated and add .txt to the
		// model's name.
		final IFile core = TestSupport.project("gen-core").getFile("generated/core/order.model.txt");
		final IFile test = TestSupport.project("gen-test").getFile("generated/test/order.model.txt");
		assertTrue(core.exists());
		assertTrue(test.exists());
		// The generated file must end with the model's text in upper case.
		assertTrue(new String(core.getContents().readAllBytes(), StandardCharsets.UTF_8).endsWith("ENTITY ORDER\n"));
		assertNull(gn.getError());
		assertEquals(2, gn.getTargetCount());
		// 13 is the size of "entity Order\n" in UTF-8: 6 for entity, 1 for the space, 5 for Order
		// and 1 for the newline.
		assertEquals(13, gn.getMemoryIn());
		// Bytes out must equal the two files' sizes on disk added together.
		assertEquals(core.getLocation().toFile().length() + test.getLocation().toFile().length(), gn.getMemoryOut());
		assertTrue(gn.getTime() > 0);
		// The counts are joined as info/warning/error.
		assertEquals("3/0/0", gn.getInfoMessages() + "/" + gn.getWarningMessages() + "/" + gn.getErrorMessages());
		assertEquals(3, gn.getInfos().size());
	}

	@Test
	public void anEmptyModelIsAnErrorAndWritesNothing() throws Exception {
		final GeneratorNode gn = ready("empty.model", "");

		run(gn);

		// No target file is created for an empty model.
		assertFalse(TestSupport.project("gen-core").getFile("generated/core/empty.model.txt").exists());
		assertEquals(0, gn.getTargetCount());
		assertEquals(1, gn.getErrorMessages());
		// The error text names the model by its full workspace path.
		assertEquals(List.of("/gen-models/empty.model is empty"), gn.getErrors());
	}

	@Test
	public void theWorkUnitsAddUpAndACancelledRunStops() throws Exception {
		final ProjectNode pn = ready("order.model", "entity Order\n").getParent();
		final CountingMonitor monitor = new CountingMonitor();

		// Runs on the test thread rather than through scheduling; joinJobs then waits for any job
		// of the family it left behind.
		assertTrue(new JenerateITServerWorkspaceJob(pn).runInWorkspace(monitor).isOK());
		TestSupport.joinJobs();

		assertEquals(6, monitor.total);
		// Every unit begun must also be reported as worked, six in all.
		assertEquals(monitor.total, monitor.worked);

		// The same monitor is reused but now reports cancellation, so a fresh job must stop with
		// CANCEL status.
		monitor.setCanceled(true);
		assertEquals(IStatus.CANCEL, new JenerateITServerWorkspaceJob(pn).runInWorkspace(monitor).getSeverity());
	}

	@Test
	public void aRunWithoutRemoteProjectFails() throws Exception {
		final GeneratorNode gn = ready("order.model", "entity Order\n");
		// With no remote project on the parent, runNode must fail with a CoreException rather than
		// run.
		gn.getParent().setRemoteProject(null);

		assertThrows(CoreException.class, () -> gn.runNode(MONITOR));
	}

	@Test
	public void aSecondRunDoesNotAddToTheFirst() throws Exception {
		final GeneratorNode gn = ready("order.model", "entity Order\n");
		run(gn);
		// A snapshot of the four statistics after the first run.
		final String first = gn.getTargetCount() + " " + gn.getMemoryIn() + " " + gn.getMemoryOut() + " " + gn.getInfoMessages();

		run(gn);

		// The same values after a second run show they are reset at the start of a run and not
		// added up.
		assertEquals(first, gn.getTargetCount() + " " + gn.getMemoryIn() + " " + gn.getMemoryOut() + " " + gn.getInfoMessages());
	}

	@Test
	public void theCountsOfAConnectorExceptionAreAddedToTheNode() throws Exception {
		final GeneratorNode gn = ready("order.model", "entity Order\n");

		// no transaction was started for the project
		final CloudConnectorException e = assertThrows(CloudConnectorException.class, () -> gn.runNode(MONITOR));

		// The exception's single error is counted on the node, and getError returns the very
		// exception that was thrown.
		assertEquals(1, gn.getErrorMessages());
		assertSame(e, gn.getError());
	}
}
