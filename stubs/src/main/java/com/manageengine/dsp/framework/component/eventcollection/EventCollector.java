/* Host stand-in: minimal replacement for the host's event collector (thread pool, spool folder, row-file writer); not the module's code. */
package com.manageengine.dsp.framework.component.eventcollection;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.dumptorepository.DumpFileToRepository;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * tmpFolder is the spool folder of events waiting for the pool; pollDataList hands out its files oldest
 * first. Tasks run on a fixed pool; the file writer turns rows into row files for the dump target.
 */
public abstract class EventCollector {

	private static final Logger LOGGER = Logger.getLogger(EventCollector.class.getName());

	protected File tmpFolder;
	private final EventFileWriter fileWriter;
	private final int maxQueuedTasks;
	private ThreadPoolExecutor pool;

	public EventCollector(String spoolFolderPath, String fileWriterName, String fileWriterTmpFolder, DumpFileToRepository dumpFileToRepository, int maxQueuedTasks) throws Exception {
		this.tmpFolder = new File(spoolFolderPath);
		this.tmpFolder.mkdirs();
		this.maxQueuedTasks = maxQueuedTasks;
		File writerFolder = new File(new File(System.getProperty("server.home", "."), "Tmp"), fileWriterTmpFolder);
		this.fileWriter = new EventFileWriter(fileWriterName, writerFolder, dumpFileToRepository);
	}

	/** Starts a pool of poolSize threads and the queue thread that replays spooled events. */
	public void initializeThreadPool(String name, Object lock, Thread queueThread, int poolSize) {
		AtomicInteger count = new AtomicInteger();
		pool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
			Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		queueThread.setName(name + "-Queue");
		queueThread.setDaemon(true);
		queueThread.start();
		LOGGER.log(Level.INFO, "{0}: pool of {1} threads started", new Object[] { name, poolSize });
	}

	/** Runs the task on the pool (in the caller's thread when there is no pool). */
	public void executeTask(Runnable task) {
		if (pool == null) {
			task.run();
		} else {
			pool.execute(task);
		}
	}

	public boolean canExecuteTask() {
		return pool != null && pool.getQueue().size() < maxQueuedTasks;
	}

	/** Full path of the oldest spooled event file, or null. Files written in the last second are left for later. */
	public String pollDataList() {
		long settled = System.currentTimeMillis() - 1000;
		File[] files = tmpFolder.listFiles(file -> file.isFile() && !file.getName().endsWith("_Old") && file.lastModified() < settled);
		if (files == null || files.length == 0) {
			return null;
		}
		Arrays.sort(files);
		return files[0].getPath();
	}

	public EventFileWriter getFileWriterObject() {
		return fileWriter;
	}

	/** Host side (the start): waits until no event is spooled or running (up to a minute). */
	public void awaitIdle() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			File[] spooled = tmpFolder.listFiles(file -> file.isFile() && !file.getName().endsWith("_Old"));
			boolean busy = pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
			if (!busy && (spooled == null || spooled.length == 0)) {
				return;
			}
			Thread.sleep(100);
		}
		LOGGER.log(Level.WARNING, "Events still pending in {0}", tmpFolder);
	}

	/** Writes rows, one file per table, and queues each file on the dump target. */
	public static class EventFileWriter {

		private static final AtomicInteger COUNTER = new AtomicInteger();
		private final String name;
		private final File folder;
		private final DumpFileToRepository target;

		EventFileWriter(String name, File folder, DumpFileToRepository target) {
			this.name = name;
			this.folder = folder;
			this.target = target;
			folder.mkdirs();
		}

		public void addRows(ArrayList<Row> rows) {
			if (rows == null || rows.isEmpty()) {
				return;
			}
			Map<String, List<Row>> byTable = new LinkedHashMap<>();
			for (Row row : rows) {
				byTable.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
			}
			for (Map.Entry<String, List<Row>> entry : byTable.entrySet()) {
				try {
					write(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, name + ": rows of " + entry.getKey() + " not written", e);
				}
			}
		}

		private void write(String table, List<Row> rows) throws Exception {
			String fileName = System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + "-" + table + DumpFileToRepository.SUFFIX;
			File part = new File(folder, fileName + ".part");
			try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(part.toPath(), StandardCharsets.UTF_8))) {
				for (Row row : rows) {
					JSONObject line = new JSONObject();
					for (Object column : row.getColumns()) {
						Object value = row.get(column.toString());
						if (value != null) {
							line.put(column.toString(), value instanceof Date ? ((Date) value).getTime() : value);
						}
					}
					out.println(line);
				}
			}
			File done = new File(target.getTmpFolder(), fileName);
			Files.move(part.toPath(), done.toPath());
			target.addTempFile(fileName);
			LOGGER.log(Level.FINE, "{0}: {1} rows of {2} in {3}", new Object[] { name, rows.size(), table, fileName });
		}
	}
}
