/*
 * Removes a generator from a project as the view's remove action does: each virtual project is
 * removed from the generator first, then the generator from the project. The test checks the saved
 * file and a reload after restart to prove the removal is written out and not just held in memory.
 */
package com.vd.cc.eclipse.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Removing a node the server no longer has, as the view's remove action does.
 */
public class RemoveHeadlessTest {

	@BeforeEach
	public void setUp() throws Exception {
		TestSupport.clean();
		TestSupport.writeData(TestSupport.DATA);
	}

	@Test
	public void aRemovedGeneratorIsGoneFromItsProjectAndTheFile() throws Exception {
		final ProjectNode pn = TestSupport.configure();
		final GeneratorNode beans = pn.getChildren().get(0);
		final GeneratorNode docs = pn.getChildren().get(1);

		// children first, then the node itself from its parent
		for (VirtualProjectNode vp : new ArrayList<>(beans.getChildren())) {
			beans.removeChild(vp);
		}
		pn.removeChild(beans);

		assertEquals(List.of(docs), pn.getChildren());
		final String xml = TestSupport.configurationText();
		// The quotes make the check exact: a bare 71 would also match inside 711.
		assertFalse(xml.contains("\"71\""), xml);
		assertFalse(xml.contains("\"711\""), xml);
		// The other generator and its virtual project remain.
		assertTrue(xml.contains("\"72\"") && xml.contains("\"721\""), xml);
		// Reading again from the file shows the removal was saved.
		TestSupport.restart();
		final ProjectNode back = ProjectConfiguration.get().getProjects().iterator().next();
		assertEquals(1, back.getChildren().size());
		// Ids are Long objects, so the expected value is boxed for assertEquals.
		assertEquals(Long.valueOf(72), back.getChildren().get(0).getId());
	}
}
