/* Host stand-in: minimal replacement for the host's archiver status; not the module's code. */
package com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.engine;

import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util.DEArchiveStore;

import java.util.HashMap;

public class DspDEArchiver {

	private static final DspDEArchiver INSTANCE = new DspDEArchiver();

	public static DspDEArchiver getInstance() {
		return INSTANCE;
	}

	/** ARCHIVE_RUN_STATUS (an archive is running) and LAST_ARCHIVE (the last run, if any). */
	public HashMap<String, Object> getArchiveStatus() {
		HashMap<String, Object> status = new HashMap<>();
		status.put("ARCHIVE_RUN_STATUS", DEArchiveStore.isRunning());
		status.put("LAST_ARCHIVE", DEArchiveStore.settings().opt("LAST_ARCHIVE"));
		return status;
	}
}
