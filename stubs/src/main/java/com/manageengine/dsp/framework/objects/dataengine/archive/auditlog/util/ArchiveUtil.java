/* Host stand-in: minimal replacement for the host's archive settings and size helpers; not the module's code. */
package com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util;

import com.manageengine.dataengine.controller.DEStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings and sizes of the event-store archive (see DEArchiveStore). */
public class ArchiveUtil {

	private static final Logger LOGGER = Logger.getLogger(ArchiveUtil.class.getName());

	/** Bytes the repository's rows take in the database (when the database cannot tell: their JSON length; 0 when it does not exist). */
	public static long getDEDiskSize(String repo) throws Exception {
		if (!DEStore.exists(repo)) {
			return 0;
		}
		List<Object> params = new ArrayList<>();
		params.add(DEStore.ident(repo));
		long size = DEStore.count("SELECT DISK_SPACE_USED(?)", params);
		if (size == 0) {
			for (java.util.LinkedHashMap<String, Object> row : DEStore.query("SELECT * FROM " + DEStore.ident(repo), null)) {
				size += new JSONObject(row).toString().length();
			}
		}
		return size;
	}

	/** {repo: bytes, ..., total_size}. */
	public static JSONObject getDEDiskSize(JSONArray repos) throws Exception {
		JSONObject sizes = new JSONObject();
		long total = 0;
		for (int i = 0; i < repos.length(); i++) {
			long size = getDEDiskSize(repos.getString(i));
			sizes.put(repos.getString(i), size);
			total += size;
		}
		return sizes.put("total_size", total);
	}

	/** Whether the archive file is loaded, since when, and when it is unloaded again (after defrostDays). */
	public static JSONObject getLoadedTimeInfo(String fileName, long defrostDays) throws Exception {
		File file = DEArchiveStore.find(fileName);
		if (file == null) {
			throw new IllegalArgumentException("No archive file " + fileName);
		}
		Long loaded = DEArchiveStore.loadedTime(file);
		JSONObject info = new JSONObject().put("FILE_NAME", file.getName()).put("IS_LOADED", loaded != null);
		if (loaded != null) {
			info.put("LOADED_TIME", loaded).put("UNLOAD_TIME", loaded + defrostDays * DEArchiveStore.DAY);
		}
		return info;
	}

	/** ARCHIVE_LOCATION and the last archive run (LAST_ARCHIVE). */
	public static JSONObject getArchiveConfig() {
		JSONObject settings = DEArchiveStore.settings();
		JSONObject config = new JSONObject().put("ARCHIVE_LOCATION", DEArchiveStore.location().getAbsolutePath());
		if (settings.has("LAST_ARCHIVE")) {
			config.put("LAST_ARCHIVE", settings.getJSONObject("LAST_ARCHIVE"));
		}
		return config;
	}

	/** Saves the archive location when it is a folder that can be created and written. */
	public static JSONObject saveArchiveConfig(String location, Object unused1, Object unused2) throws Exception {
		if (location == null || location.isBlank()) {
			return new JSONObject().put("ERROR", true).put("MESSAGE", "dsp.archive.location_empty");
		}
		File folder = new File(location.trim());
		if (!(folder.isDirectory() || folder.mkdirs()) || !folder.canWrite()) {
			return new JSONObject().put("ERROR", true).put("MESSAGE", "dsp.archive.location_invalid");
		}
		JSONObject settings = DEArchiveStore.settings();
		settings.put("ARCHIVE_LOCATION", folder.getAbsolutePath());
		DEArchiveStore.save(settings);
		return new JSONObject().put("ERROR", false).put("MESSAGE", "dsp.archive.location_saved");
	}

	/** Rows of the repository in all and older than days (those the next run archives). */
	public static JSONObject getRepositoryDataCount(String repo, long days, long hotRotationSize) {
		JSONObject counts = new JSONObject().put("REPO_NAME", repo).put("DAYS", days);
		try {
			if (!DEStore.exists(repo)) {
				return counts.put("TOTAL_COUNT", 0).put("ARCHIVE_COUNT", 0);
			}
			counts.put("TOTAL_COUNT", DEStore.count("SELECT COUNT(*) FROM " + DEStore.ident(repo), null));
			long archivable = 0;
			if (DEStore.timeColumn(repo) != null) {
				List<Object> params = new ArrayList<>();
				params.add(System.currentTimeMillis() - days * DEArchiveStore.DAY);
				archivable = DEStore.count("SELECT COUNT(*) FROM " + DEStore.ident(repo) + " WHERE TIME_GENERATED < ?", params);
			}
			counts.put("ARCHIVE_COUNT", archivable).put("EXCEEDS_HOT_SIZE", archivable > hotRotationSize);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Count of " + repo + " failed", e);
			counts.put("ERROR", true);
		}
		return counts;
	}

	/** Each entry: REPO_NAME with DEFROST_DAYS and/or PURGE_DAYS. */
	public static void saveOtherDEDays(JSONArray repos) throws Exception {
		for (int i = 0; i < repos.length(); i++) {
			JSONObject repo = repos.getJSONObject(i);
			for (String key : new String[] { "DEFROST_DAYS", "PURGE_DAYS" }) {
				if (repo.has(key)) {
					DEArchiveStore.saveRepoValue("REPOS", repo.getString("REPO_NAME"), key, repo.getLong(key));
				}
			}
		}
	}

	/** REPO_NAME and RETENTION_DAYS: rows older than that are archived. */
	public static void saveDERetentionDays(JSONObject repo) throws Exception {
		DEArchiveStore.saveRepoValue("REPOS", repo.getString("REPO_NAME"), "RETENTION_DAYS", repo.getLong("RETENTION_DAYS"));
	}
}
