/*
 * Stand-in for the cloud generation server and its client (the maker's, not available here): a
 * small server in this process. Its projects come from the data file that the system property
 * com.vd.cc.server.data names (format in README.md); a load turns each model into one file for
 * each virtual project of the generator, and keeps the messages and the files until reset().
 */
package com.vd.communication.connector;

import com.vd.communication.data.Generator;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.MessageList;
import com.vd.communication.data.Project;
import com.vd.communication.data.ProjectList;
import com.vd.communication.data.VirtualProject;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The connection to the (stand-in) server.
 */
public class CloudConnector {

	/** The system property that names the data file. */
	public static final String DATA_PROPERTY = "com.vd.cc.server.data"; //$NON-NLS-1$

	private static final int INFO = 0, WARNING = 1, ERROR = 2;

	/** One record: the info, warning and error texts, and for a target its content. */
	private static final class Record {
		@SuppressWarnings("unchecked")
		private final List<String>[] messages = new List[] {new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>()};
		private byte[] content;
	}

	private final Set<Long> transactions = new HashSet<>();

	private final Map<Long, Record> generatorRecords = new HashMap<>();

	private final Map<String, Record> targetRecords = new HashMap<>();

	/**
	 * Reads the data file anew.
	 *
	 * @return the projects of the data file
	 * @throws IOException when the property is not set, or the file is missing or malformed
	 */
	public synchronized ProjectList getProjects() throws IOException {
		final String file = System.getProperty(DATA_PROPERTY);
		if (file == null) {
			throw new IOException("System property " + DATA_PROPERTY + " names no data file"); //$NON-NLS-1$
		}
		final ProjectList list = new ProjectList();
		Project project = null;
		Generator generator = null;
		int number = 0;
		for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
			number++;
			final String[] parts = line.trim().split("\\s+", 3); //$NON-NLS-1$
			if (parts[0].isEmpty() || parts[0].startsWith("#")) { //$NON-NLS-1$
				continue;
			}
			try {
				final long id = Long.parseLong(parts[1]);
				final String name = parts[2];
				if ("project".equals(parts[0])) { //$NON-NLS-1$
					project = new Project(id, name);
					generator = null;
					list.getProjects().add(project);
				} else if ("generator".equals(parts[0]) && project != null) { //$NON-NLS-1$
					generator = new Generator(id, name);
					project.getGenerators().add(generator);
				} else if ("virtualproject".equals(parts[0]) && generator != null) { //$NON-NLS-1$
					generator.getVirtualprojects().add(new VirtualProject(id, name));
				} else {
					throw new IOException(file + ":" + number + ": misplaced or unknown entry '" + line + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new IOException(file + ":" + number + ": expected 'kind id name', found '" + line + "'", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return list;
	}

	/**
	 * Starts a transaction for a project; loads of the project need one.
	 *
	 * @param projectId the project's id
	 */
	public synchronized void startTransaction(long projectId) {
		transactions.add(Long.valueOf(projectId));
	}

	/**
	 * Generates: one target for each model and each virtual project of the generator. An empty
	 * model is an error and gives no target.
	 *
	 * @param projectId the project's id
	 * @param generatorId the generator's id
	 * @param models the models' contents by their path
	 * @return the totals and the targets
	 * @throws CloudConnectorException without a transaction, or for a project or generator the data
	 *             file does not know
	 * @throws IOException when the data file cannot be read
	 */
	public synchronized LoadResultList load(long projectId, long generatorId, Map<String, byte[]> models) throws CloudConnectorException, IOException {
		if (!transactions.contains(Long.valueOf(projectId))) {
			throw new CloudConnectorException("No transaction started for project " + projectId, "CC-1", 0, 0, 1); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final Generator generator = findGenerator(projectId, generatorId);
		final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		final long start = System.nanoTime(), cpu = bean.getCurrentThreadCpuTime(), user = bean.getCurrentThreadUserTime();
		final Record record = new Record();
		final List<LoadResult> targets = new ArrayList<>();
		final int[] counts = new int[3];
		long in = 0, out = 0;
		for (Map.Entry<String, byte[]> model : models.entrySet()) {
			final String text = new String(model.getValue(), StandardCharsets.UTF_8);
			in += model.getValue().length;
			if (text.isEmpty()) {
				record.messages[ERROR].add(model.getKey() + " is empty"); //$NON-NLS-1$
				continue;
			}
			record.messages[INFO].add("Model " + model.getKey() + " read (" + model.getValue().length + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!text.endsWith("\n")) { //$NON-NLS-1$
				record.messages[WARNING].add(model.getKey() + ": the last line has no line end"); //$NON-NLS-1$
			}
			final String fileName = model.getKey().substring(model.getKey().lastIndexOf('/') + 1);
			for (VirtualProject vp : generator.getVirtualprojects()) {
				final Record target = new Record();
				final String path = "generated/" + vp.getName() + "/" + fileName + ".txt"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				target.content = ("// " + generator.getName() + " for " + vp.getName() + ", from " + model.getKey() + "\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ text.toUpperCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8);
				target.messages[INFO].add("Generated " + path + " in " + vp.getName() + " (" + target.content.length + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				out += target.content.length;
				targetRecords.put(key(projectId, generatorId, path), target);
				targets.add(new LoadResult(vp.getId(), path, target.content.length, count(target, counts)));
			}
		}
		count(record, counts);
		generatorRecords.put(Long.valueOf(generatorId), record);
		return new LoadResultList(targets, in, out, System.nanoTime() - start, bean.getCurrentThreadCpuTime() - cpu, bean.getCurrentThreadUserTime() - user, counts);
	}

	/** Adds a record's counts to the totals and returns them. */
	private static int[] count(Record record, int[] totals) {
		final int[] counts = new int[3];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = record.messages[i].size();
			totals[i] += counts[i];
		}
		return counts;
	}

	private Generator findGenerator(long projectId, long generatorId) throws CloudConnectorException, IOException {
		for (Project project : getProjects().getProjects()) {
			for (Generator generator : project.getGenerators()) {
				if (project.getId() == projectId && generator.getId() == generatorId) {
					return generator;
				}
			}
		}
		throw new CloudConnectorException("Unknown project " + projectId + " or generator " + generatorId, "CC-2", 0, 0, 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The key of a target's record. */
	private static String key(long projectId, long generatorId, String target) {
		return projectId + "/" + generatorId + "/" + target; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static MessageList messages(Record record, int kind, Object key) throws DataNotAvailableException {
		if (record == null) {
			throw new DataNotAvailableException("No messages recorded for " + key); //$NON-NLS-1$
		}
		return new MessageList(new ArrayList<>(record.messages[kind]));
	}

	/**
	 * @param generatorId the generator's id
	 * @return the info texts of its last load
	 * @throws DataNotAvailableException when none is recorded
	 */
	public synchronized MessageList getInfos(long generatorId) throws DataNotAvailableException {
		return messages(generatorRecords.get(Long.valueOf(generatorId)), INFO, Long.valueOf(generatorId));
	}

	/**
	 * @param generatorId the generator's id
	 * @return the warning texts of its last load
	 * @throws DataNotAvailableException when none is recorded
	 */
	public synchronized MessageList getWarnings(long generatorId) throws DataNotAvailableException {
		return messages(generatorRecords.get(Long.valueOf(generatorId)), WARNING, Long.valueOf(generatorId));
	}

	/**
	 * @param generatorId the generator's id
	 * @return the error texts of its last load
	 * @throws DataNotAvailableException when none is recorded
	 */
	public synchronized MessageList getErrors(long generatorId) throws DataNotAvailableException {
		return messages(generatorRecords.get(Long.valueOf(generatorId)), ERROR, Long.valueOf(generatorId));
	}

	/**
	 * @param projectId the project's id
	 * @param generatorId the generator's id
	 * @param target the target's path
	 * @return the target's info texts
	 * @throws DataNotAvailableException when none is recorded
	 */
	public synchronized MessageList getInfos(long projectId, long generatorId, String target) throws DataNotAvailableException {
		final String key = key(projectId, generatorId, target);
		return messages(targetRecords.get(key), INFO, key);
	}

	/**
	 * @param projectId the project's id
	 * @param generatorId the generator's id
	 * @param target the target's path
	 * @return the target's warning texts
	 * @throws DataNotAvailableException when none is recorded
	 */
	public synchronized MessageList getWarnings(long projectId, long generatorId, String target) throws DataNotAvailableException {
		final String key = key(projectId, generatorId, target);
		return messages(targetRecords.get(key), WARNING, key);
	}

	/**
	 * @param projectId the project's id
	 * @param generatorId the generator's id
	 * @param target the target's path
	 * @return the target's error texts
	 * @throws DataNotAvailableException when none is recorded
	 */
	public synchronized MessageList getErrors(long projectId, long generatorId, String target) throws DataNotAvailableException {
		final String key = key(projectId, generatorId, target);
		return messages(targetRecords.get(key), ERROR, key);
	}

	/**
	 * @param projectId the project's id
	 * @param generatorId the generator's id
	 * @param target the target's path
	 * @return the generated content
	 * @throws DataNotAvailableException when the target is not recorded
	 */
	public synchronized byte[] getContent(long projectId, long generatorId, String target) throws DataNotAvailableException {
		final String key = key(projectId, generatorId, target);
		final Record record = targetRecords.get(key);
		if (record == null) {
			throw new DataNotAvailableException("No content recorded for " + key); //$NON-NLS-1$
		}
		return record.content;
	}

	/**
	 * Forgets the transactions and every recorded result.
	 */
	public synchronized void reset() {
		transactions.clear();
		generatorRecords.clear();
		targetRecords.clear();
	}
}
