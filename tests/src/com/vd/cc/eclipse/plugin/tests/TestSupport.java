package com.vd.cc.eclipse.plugin.tests;

import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectConfiguration;
import com.vd.cc.eclipse.plugin.config.tp.model.ProjectNode;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.communication.connector.CloudConnector;
import com.vd.communication.data.Generator;
import com.vd.communication.data.Project;
import com.vd.communication.data.VirtualProject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Fixtures: the stand-in server's data file, a fresh configuration, workspace projects and files.
 */
final class TestSupport {

	/** Data file of the tests: one project, a generator with two virtual projects, a second generator. */
	static final String DATA = "project 7 Shop\ngenerator 71 Beans\nvirtualproject 711 core\nvirtualproject 712 test\ngenerator 72 Docs\nvirtualproject 721 docs\n";

	/**
	 * TestSupport holds only static helpers, so it has no instances.
	 */
	private TestSupport() {
	}

	/** Writes the data file and points the stand-in server at it. */
	static Path writeData(String content) throws Exception {
		// The data file lives in the plug-in's state location, next to the configuration file.
		final Path data = Activator.getDefault().getStateLocation().toFile().toPath().resolve("server-data.txt");
		Files.writeString(data, content);
		System.setProperty(CloudConnector.DATA_PROPERTY, data.toString());
		return data;
	}

	/** The configuration file in the plug-in's state location. */
	static File configurationFile() {
		return Activator.getDefault().getStateLocation().append("projectconfiguration.xml").toFile();
	}

	/** Forgets the loaded configuration, as a restart of Eclipse does. */
	static void restart() throws Exception {
		// Reflection clears the singleton, so the next get reads the file again; renaming the
		// field breaks this.
		final Field instance = ProjectConfiguration.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A fresh start: no configuration file, nothing loaded, no server state. */
	static void clean() throws Exception {
		restart();
		configurationFile().delete();
		// Resetting the connector drops server state such as started transactions.
		ConnectionFactory.getConnector().reset();
	}

	/** An open workspace project. */
	static IProject project(String name) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Projects are kept in the workspace between tests, so an existing one is reused and
		// opened in case it is closed.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	/** A workspace file with the given content. */
	static IFile file(IProject project, String name, String content) throws Exception {
		final IFile file = project.getFile(name);
		final ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		// An existing file is overwritten, so tests can reuse a name with other content.
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		return file;
	}

	/** The server's first project in the configuration, with its generators and virtual projects. */
	static ProjectNode configure() throws Exception {
		// Only the server's first project is configured.
		final Project remote = ConnectionFactory.getConnector().getProjects().getProjects().get(0);
		final ProjectNode pn = ProjectConfiguration.get().newProject(remote.getId(), remote.getName());
		pn.setRemoteProject(remote);
		for (Generator g : remote.getGenerators()) {
			// The node constructors add each node to its parent; the virtual project nodes are
			// kept nowhere else.
			final GeneratorNode gn = new GeneratorNode(pn, g.getId(), g.getName());
			gn.setRemoteGenerator(g);
			for (VirtualProject vp : g.getVirtualprojects()) {
				new VirtualProjectNode(gn, vp.getId(), vp.getName()).setRemoteVirtualProject(vp);
			}
		}
		return pn;
	}

	/** Waits until no job of the plug-in's family is left. */
	static void joinJobs() throws Exception {
		// Join returns when the current jobs end, but those jobs can schedule more, so this loops
		// until none is left.
		while (Job.getJobManager().find(JenerateITWorkspaceJob.JOB_FAMILY).length > 0) {
			Job.getJobManager().join(JenerateITWorkspaceJob.JOB_FAMILY, null);
		}
	}

	/** The configuration file's text. */
	static String configurationText() throws Exception {
		return Files.readString(configurationFile().toPath());
	}
}
