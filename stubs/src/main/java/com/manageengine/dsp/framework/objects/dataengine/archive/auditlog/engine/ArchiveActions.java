/* Host stand-in: minimal replacement for the host's archive actions (run now, load/unload archive files); not the module's code. */
package com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.engine;

import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util.DEArchiveStore;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveActions {

	private static final ArchiveActions INSTANCE = new ArchiveActions();

	public static ArchiveActions getInstance() {
		return INSTANCE;
	}

	/** Runs the archive now (any action but "stop", which only answers the status). */
	public JSONObject runDEArchiveNow(String action) {
		if ("stop".equalsIgnoreCase(action)) {
			return new JSONObject().put("ERROR", false).put("ARCHIVE_RUN_STATUS", DEArchiveStore.isRunning());
		}
		return DEArchiveStore.runArchive();
	}

	/** fileNames: archive file names separated by commas; doAction "load" or "unload". */
	public JSONObject loadUnloadDEBlocks(String fileNames, String doAction) throws Exception {
		boolean load = "load".equalsIgnoreCase(doAction);
		if (!load && !"unload".equalsIgnoreCase(doAction)) {
			return new JSONObject().put("ERROR", true).put("MESSAGE", "dsp.archive.unknown_action");
		}
		JSONArray done = new JSONArray();
		boolean error = false;
		for (String name : fileNames.split(",")) {
			if (name.isBlank()) {
				continue;
			}
			File file = DEArchiveStore.find(name.trim());
			JSONObject entry = new JSONObject().put("FILE_NAME", name.trim());
			if (file == null) {
				error = true;
				entry.put("ERROR", "not found");
			} else if (load) {
				int[] counts = DEArchiveStore.loadedTime(file) != null ? new int[] { 0, 0 } : DEArchiveStore.load(file);
				entry.put("ADDED", counts[0]).put("ERRORS", counts[1]);
			} else {
				entry.put("REMOVED", DEArchiveStore.loadedTime(file) == null ? 0 : DEArchiveStore.unload(file));
			}
			done.put(entry);
		}
		return new JSONObject().put("ERROR", error).put("MESSAGE", load ? "dsp.archive.load_done" : "dsp.archive.unload_done").put("FILES", done);
	}
}
