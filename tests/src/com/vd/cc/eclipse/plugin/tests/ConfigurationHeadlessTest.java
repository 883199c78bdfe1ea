/*
 * Checks the configuration model without the view. Each test starts from a clean state with the
 * data file written. It builds nodes with TestSupport.configure or writes the XML file directly,
 * then changes a node and checks three things: the node's validity, the text saved in the
 * plug-in's state location, and what ProjectConfiguration.get returns after TestSupport.restart.
 * Clearing the loaded instance forces the next get to read the file again, which is how
 * persistence is proven.
 */
package com.vd.cc.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Mapping virtual projects and choosing models, as the view's cell editor and model dialog do.
 */
public class ConfigurationHeadlessTest {

	@BeforeEach
	public void setUp() throws Exception {
		// clean deletes the file, clears the loaded instance and resets the connector, so nothing
		// one test saved can show up in the next.
		TestSupport.clean();
		TestSupport.writeData(TestSupport.DATA);
	}

	/**
	 * Always goes through ProjectConfiguration.get, so after restart it returns the node read back
	 * from the file, not the one the test built.
	 */
	private static GeneratorNode firstGenerator() throws Exception {
		return ProjectConfiguration.get().getProjects().iterator().next().getChildren().get(0);
	}

	@Test
	public void mappingMakesTheVirtualProjectValidAndSurvivesARestart() throws Exception {
		// configure sets the remote objects but maps no workspace project, so the virtual project
		// starts out invalid.
		final VirtualProjectNode vp = TestSupport.configure().getChildren().get(0).getChildren().get(0);
		final IProject app = TestSupport.project("mapped-app");
		assertFalse(vp.isValid());

		vp.setWorkspaceProject(app);

		assertTrue(vp.isValid());
		// The setter alone puts the mapping into the file; the test never calls a save.
		assertTrue(TestSupport.configurationText().contains("workspaceproject=\"mapped-app\""));
		TestSupport.restart();
		// IProject handles are compared, so the name read back must resolve to the same workspace
		// project.
		assertEquals(app, firstGenerator().getChildren().get(0).getWorkspaceProject());
	}

	@Test
	public void modelsAndMappingsMakeTheGeneratorValidAndSurviveARestart() throws Exception {
		final GeneratorNode gn = TestSupport.configure().getChildren().get(0);
		gn.getChildren().get(0).setWorkspaceProject(TestSupport.project("mapped-core"));
		gn.getChildren().get(1).setWorkspaceProject(TestSupport.project("mapped-test"));
		// Both virtual projects are mapped, yet the generator stays invalid until it has a model.
		assertFalse(gn.isValid(), "no model yet");
		final IFile model = TestSupport.file(TestSupport.project("models"), "order.model", "entity Order\n");

		gn.setModelLocations(Set.of(model));

		assertTrue(gn.isValid());
		// The model is stored by its workspace full path, with the project name first.
		assertTrue(TestSupport.configurationText().contains("<modellocation>/models/order.model</modellocation>"));
		TestSupport.restart();
		final GeneratorNode back = firstGenerator();
		assertEquals(Set.of(model), back.getModelLocations());
		// Only the nodes built by configure had remote objects set, so they are copied onto the
		// read-back nodes before validity is checked again.
		back.getChildren().get(0).setRemoteVirtualProject(gn.getChildren().get(0).getRemoteVirtualProject());
		back.getChildren().get(1).setRemoteVirtualProject(gn.getChildren().get(1).getRemoteVirtualProject());
		back.setRemoteGenerator(gn.getRemoteGenerator());
		assertTrue(back.isValid());

		// An empty set makes the generator invalid again and removes every modellocation element
		// from the file.
		back.setModelLocations(Set.of());

		assertFalse(back.isValid());
		assertFalse(TestSupport.configurationText().contains("modellocation"));
	}

	@Test
	public void anUnreadableModelLocationIsLoggedAndSkipped() throws Exception {
		// One location has no leading slash and one is a full workspace path; the virtual project
		// comes after both, so reading must go on past the bad entry.
		Files.writeString(TestSupport.configurationFile().toPath(), "<configuration><ProjectNode id=\"7\" name=\"Shop\"><GeneratorNode id=\"71\" name=\"Beans\">"
				+ "<modellocation>relative/a.model</modellocation><modellocation>/models/b.model</modellocation>"
				+ "<VirtualProjectNode id=\"711\" name=\"core\"/></GeneratorNode></ProjectNode></configuration>");
		final List<IStatus> logged = new ArrayList<>();
		// Collects every status logged while the file is read, so the skipped entry can be
		// counted.
		final ILogListener listener = (status, plugin) -> logged.add(status);
		Activator.getDefault().getLog().addLogListener(listener);
		try {
			final ProjectNode pn = ProjectConfiguration.get().getProjects().iterator().next();
			final GeneratorNode gn = pn.getChildren().get(0);

			// The relative entry is dropped and only the full path is kept.
			assertEquals("[/models/b.model]", gn.getModelLocations().stream().map(f -> f.getFullPath().toString()).toList().toString());
			assertEquals(1, gn.getChildren().size());
			// Exactly one status is logged for the dropped entry, with error severity.
			assertEquals(1, logged.size());
			assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
		} finally {
			// Removed in finally so later tests do not feed this list.
			Activator.getDefault().getLog().removeLogListener(listener);
		}
	}

	@Test
	public void anUnreadableConfigurationFailsEveryReadUntilItCanBeRead() throws Exception {
		// The XML is cut off inside a start tag.
		Files.writeString(TestSupport.configurationFile().toPath(), "<configuration><ProjectNode id=\"7\"");

		assertThrows(CoreException.class, ProjectConfiguration::get);
		// The second call fails too, so a failed read is not kept as an empty configuration.
		assertThrows(CoreException.class, ProjectConfiguration::get);

		Files.writeString(TestSupport.configurationFile().toPath(), "<configuration><ProjectNode id=\"7\" name=\"Shop\"/></configuration>");
		// Once the file is readable, the next get loads it without a restart.
		assertEquals("Shop", ProjectConfiguration.get().getProjects().iterator().next().getName());
	}
}
