/* Host stand-in: minimal replacement for the host's temp-file-to-repository worker (hands spooled row files to the event store); not the module's code. */
package com.manageengine.dsp.framework.component.dumptorepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps a queue of row files in tmpFolder (server.home/Tmp/&lt;tmp folder&gt;). A file is named
 * "&lt;millis&gt;-&lt;count&gt;-&lt;TableName&gt;.json" and holds one JSON object per row.
 */
public abstract class DumpFileToRepository implements Runnable {

	public static final String SUFFIX = ".json";

	protected Logger logger;
	protected volatile boolean shutDown = false;
	protected File tmpFolder;
	protected File backupFolder;
	private final ConcurrentLinkedQueue<Object[]> tempFileList = new ConcurrentLinkedQueue<>();

	public DumpFileToRepository(String name, String tmp_Folder, String backup_folder) {
		logger = Logger.getLogger(name);
		File root = new File(System.getProperty("server.home", "."), "Tmp");
		tmpFolder = new File(root, tmp_Folder);
		backupFolder = new File(root, backup_folder);
		tmpFolder.mkdirs();
		backupFolder.mkdirs();
	}

	/** Queues the row files already in the temp folder (left from an earlier run), oldest first. */
	public void readTempFileList() {
		File[] files = tmpFolder.listFiles((dir, fileName) -> fileName.endsWith(SUFFIX));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				addTempFile(file.getName());
			}
		}
	}

	/** Host side: the event file writer queues a finished row file (name inside tmpFolder). */
	public void addTempFile(String fileName) {
		for (Object[] queued : tempFileList) {
			if (queued[0].equals(fileName)) {
				return;
			}
		}
		tempFileList.add(new Object[] { fileName });
	}

	public File getTmpFolder() {
		return tmpFolder;
	}

	@Override
	public void run() {
		try {
			while (!shutDown) {
				if (!isTempFileListEmpty()) {
					process();
				} else {
					Thread.sleep(1000);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected abstract void process();

	public boolean isTempFileListEmpty() {
		return tempFileList.isEmpty();
	}

	/** [0] = file name inside tmpFolder; null when nothing is queued. */
	public Object[] pollTempFile() {
		return tempFileList.poll();
	}

	/** "1700000000000-3-DSPEmailAuditReport.json" gives "DSPEmailAuditReport"; null for other names. */
	public String getTableNameFromFileName(String fileName) {
		String name = new File(fileName).getName();
		if (!name.endsWith(SUFFIX)) {
			return null;
		}
		String[] parts = name.substring(0, name.length() - SUFFIX.length()).split("-", 3);
		return parts.length == 3 && !parts[2].isEmpty() ? parts[2] : null;
	}

	/** Keeps a copy of a file the store could not take under backupFolder/&lt;table&gt;/. */
	public void movetoBackupFolder(String filePath, String tableName) {
		try {
			File file = new File(filePath);
			if (file.exists()) {
				File folder = new File(backupFolder, tableName == null ? "unknown" : tableName);
				folder.mkdirs();
				Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				logger.log(Level.INFO, "Kept {0} in {1}", new Object[] { file.getName(), folder });
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not back up " + filePath, e);
		}
	}

	public void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists() && !file.delete()) {
			logger.log(Level.WARNING, "Could not delete {0}", filePath);
		}
	}

	/** Host side (the start): waits until every queued row file has been handed to the store. */
	public void awaitIdle() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			File[] pending = tmpFolder.listFiles((dir, fileName) -> fileName.endsWith(SUFFIX));
			if (isTempFileListEmpty() && (pending == null || pending.length == 0)) {
				return;
			}
			Thread.sleep(100);
		}
		logger.log(Level.WARNING, "Row files still pending in {0}", tmpFolder);
	}
}
