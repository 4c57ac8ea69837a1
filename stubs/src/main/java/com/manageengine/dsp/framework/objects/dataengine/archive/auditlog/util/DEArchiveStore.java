/* Host stand-in: the archive behind the host's data engine (zip files of old event-store rows, settings file); not the module's code. */
package com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util;

import com.manageengine.dataengine.controller.DEStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings live in server.home/conf/de-archive.json: ARCHIVE_LOCATION, LAST_ARCHIVE, REPOS {repo: {RETENTION_DAYS,
 * DEFROST_DAYS, PURGE_DAYS}}, GENERIC {repo: {RETENTION_POLICY_DAYS, IS_ENABLED}}. Archiving moves a repository's
 * rows whose TIME_GENERATED is older than its days into &lt;location&gt;/&lt;repo&gt;/&lt;repo&gt;-&lt;from&gt;-&lt;to&gt;-&lt;archived&gt;-&lt;rows&gt;.zip
 * (one JSON line per row). Loading a file puts its rows back and leaves a ".loaded" marker holding the load time.
 */
public final class DEArchiveStore {

	public static final long DAY = 24L * 3600000L;
	private static final Logger LOGGER = Logger.getLogger(DEArchiveStore.class.getName());
	private static volatile boolean running;

	private DEArchiveStore() {
	}

	public static synchronized JSONObject settings() {
		try {
			File file = settingsFile();
			return file.isFile() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Archive settings unreadable", e);
			return new JSONObject();
		}
	}

	public static synchronized void save(JSONObject settings) throws Exception {
		File file = settingsFile();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), settings.toString(2));
	}

	/** Sets key=value inside settings[section][repo]. */
	public static synchronized void saveRepoValue(String section, String repo, String key, Object value) throws Exception {
		JSONObject settings = settings();
		JSONObject repos = settings.optJSONObject(section) == null ? new JSONObject() : settings.getJSONObject(section);
		JSONObject values = repos.optJSONObject(repo) == null ? new JSONObject() : repos.getJSONObject(repo);
		values.put(key, value);
		repos.put(repo, values);
		settings.put(section, repos);
		save(settings);
	}

	private static File settingsFile() {
		return new File(new File(System.getProperty("server.home", "."), "conf"), "de-archive.json");
	}

	public static File location() {
		String location = settings().optString("ARCHIVE_LOCATION", "");
		return location.isEmpty() ? new File(System.getProperty("server.home", "."), "archive") : new File(location);
	}

	public static boolean isRunning() {
		return running;
	}

	/** Archive days of each repository: the module's DspEndpointArchiveRepos rows, then the saved RETENTION_DAYS. */
	public static LinkedHashMap<String, Long> archiveDays() {
		LinkedHashMap<String, Long> days = new LinkedHashMap<>();
		try {
			for (LinkedHashMap<String, Object> row : DEStore.query("SELECT * FROM DSPENDPOINTARCHIVEREPOS", null)) {
				Object value = Boolean.TRUE.equals(row.get("IS_ENABLED")) ? row.get("RETENTION_DAYS") : row.get("DEFAULT_DAYS");
				if (value != null) {
					days.put(row.get("REPO_NAME").toString(), ((Number) value).longValue());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No module archive repositories", e);
		}
		JSONObject repos = settings().optJSONObject("REPOS");
		if (repos != null) {
			for (String repo : repos.keySet()) {
				if (repos.getJSONObject(repo).has("RETENTION_DAYS")) {
					days.put(repo, repos.getJSONObject(repo).getLong("RETENTION_DAYS"));
				}
			}
		}
		return days;
	}

	/** Archives, unloads files past their defrost days and purges files past the purge days; answers what was done. */
	public static synchronized JSONObject runArchive() {
		running = true;
		JSONObject result = new JSONObject();
		JSONObject archived = new JSONObject();
		try {
			long now = System.currentTimeMillis();
			JSONObject repos = settings().optJSONObject("REPOS") == null ? new JSONObject() : settings().getJSONObject("REPOS");
			for (java.util.Map.Entry<String, Long> entry : archiveDays().entrySet()) {
				archived.put(entry.getKey(), archive(entry.getKey(), now - entry.getValue() * DAY, now));
			}
			int unloaded = 0;
			int purged = 0;
			for (File file : files(null)) {
				String repo = repoOf(file);
				JSONObject values = repos.optJSONObject(repo) == null ? new JSONObject() : repos.getJSONObject(repo);
				Long loaded = loadedTime(file);
				if (loaded != null && loaded + values.optLong("DEFROST_DAYS", 10) * DAY < now) {
					unload(file);
					unloaded++;
				}
				if (toTime(file) < now - values.optLong("PURGE_DAYS", 1500) * DAY) {
					if (loadedTime(file) != null) {
						unload(file);
					}
					Files.deleteIfExists(file.toPath());
					purged++;
				}
			}
			result.put("ERROR", false).put("MESSAGE", "dsp.archive.run_success").put("ARCHIVED", archived).put("UNLOADED", unloaded).put("PURGED", purged);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Archive run failed", e);
			result.put("ERROR", true).put("MESSAGE", String.valueOf(e.getMessage())).put("ARCHIVED", archived);
		} finally {
			running = false;
		}
		try {
			JSONObject settings = settings();
			settings.put("LAST_ARCHIVE", new JSONObject(result.toString()).put("TIME", System.currentTimeMillis()));
			save(settings);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Archive status not saved", e);
		}
		return result;
	}

	/** Moves the repository's rows older than cutoff into a new archive file; answers the number of rows moved. */
	static int archive(String repo, long cutoff, long now) throws Exception {
		if (DEStore.timeColumn(repo) == null) {
			return 0;
		}
		List<Object> params = new ArrayList<>();
		params.add(cutoff);
		List<LinkedHashMap<String, Object>> rows = DEStore.query("SELECT * FROM " + DEStore.ident(repo) + " WHERE TIME_GENERATED < ?", params);
		if (rows.isEmpty()) {
			return 0;
		}
		long from = Long.MAX_VALUE;
		long to = Long.MIN_VALUE;
		for (LinkedHashMap<String, Object> row : rows) {
			long time = ((Number) row.get("TIME_GENERATED")).longValue();
			from = Math.min(from, time);
			to = Math.max(to, time);
		}
		File folder = new File(location(), repo);
		folder.mkdirs();
		File file = new File(folder, repo + "-" + from + "-" + to + "-" + now + "-" + rows.size() + ".zip");
		try (OutputStream out = Files.newOutputStream(file.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(repo + ".json"));
			for (LinkedHashMap<String, Object> row : rows) {
				JSONObject line = new JSONObject();
				row.forEach((column, value) -> line.put(column, value instanceof Date ? ((Date) value).getTime() : value));
				zip.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			}
			zip.closeEntry();
		}
		DEStore.update("DELETE FROM " + DEStore.ident(repo) + " WHERE TIME_GENERATED < ?", params);
		LOGGER.log(Level.INFO, "Archived {0} rows of {1} to {2}", new Object[] { rows.size(), repo, file });
		return rows.size();
	}

	/** Deletes the repository's rows older than cutoff (retention); answers the number deleted. */
	public static int clear(String repo, long cutoff) throws Exception {
		if (DEStore.timeColumn(repo) == null) {
			return 0;
		}
		List<Object> params = new ArrayList<>();
		params.add(cutoff);
		// An attachment's TIME_GENERATED holds its mail's id: attachments go with their mail.
		String older = repo.equalsIgnoreCase("DSPEmailAttachments") ? " IN (SELECT MAIL_UNIQUE_ID FROM DSPEmailAuditReport WHERE TIME_GENERATED < ?)" : " < ?";
		return DEStore.update("DELETE FROM " + DEStore.ident(repo) + " WHERE TIME_GENERATED" + older, params);
	}

	/** Archive files of the repositories (all when null), oldest first. */
	public static List<File> files(JSONArray repos) {
		List<File> files = new ArrayList<>();
		File[] folders = location().listFiles(File::isDirectory);
		if (folders == null) {
			return files;
		}
		for (File folder : folders) {
			if (repos != null && !repos.toList().contains(folder.getName())) {
				continue;
			}
			File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
			if (zips != null) {
				files.addAll(List.of(zips));
			}
		}
		files.sort((a, b) -> Long.compare(fromTime(a), fromTime(b)));
		return files;
	}

	public static File find(String fileName) {
		for (File file : files(null)) {
			if (file.getName().equals(new File(fileName).getName())) {
				return file;
			}
		}
		return null;
	}

	private static String[] parts(File file) {
		return file.getName().substring(0, file.getName().length() - 4).split("-");
	}

	public static String repoOf(File file) {
		return file.getParentFile().getName();
	}

	public static long fromTime(File file) {
		String[] parts = parts(file);
		return Long.parseLong(parts[parts.length - 4]);
	}

	public static long toTime(File file) {
		String[] parts = parts(file);
		return Long.parseLong(parts[parts.length - 3]);
	}

	public static long archivedTime(File file) {
		String[] parts = parts(file);
		return Long.parseLong(parts[parts.length - 2]);
	}

	public static long rowCount(File file) {
		String[] parts = parts(file);
		return Long.parseLong(parts[parts.length - 1]);
	}

	/** When the file was loaded, or null when it is not loaded. */
	public static Long loadedTime(File file) {
		File marker = new File(file.getPath() + ".loaded");
		try {
			return marker.isFile() ? Long.valueOf(Files.readString(marker.toPath()).trim()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Puts the file's rows back into its repository; answers {added, errors}. */
	public static int[] load(File file) throws Exception {
		int[] counts;
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.entries().nextElement();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
				counts = DEStore.insertLines(repoOf(file), reader);
			}
		}
		Files.writeString(new File(file.getPath() + ".loaded").toPath(), String.valueOf(System.currentTimeMillis()));
		return counts;
	}

	/** Removes the loaded rows of the file (its time range) from its repository; answers the number removed. */
	public static int unload(File file) throws Exception {
		List<Object> params = new ArrayList<>();
		params.add(fromTime(file));
		params.add(toTime(file));
		int removed = DEStore.timeColumn(repoOf(file)) == null ? 0
				: DEStore.update("DELETE FROM " + DEStore.ident(repoOf(file)) + " WHERE TIME_GENERATED BETWEEN ? AND ?", params);
		Files.deleteIfExists(new File(file.getPath() + ".loaded").toPath());
		return removed;
	}

	/** One archive file as a table row. */
	public static HashMap<String, Object> describe(File file) {
		HashMap<String, Object> row = new HashMap<>();
		Long loaded = loadedTime(file);
		row.put("FILE_NAME", file.getName());
		row.put("REPO_NAME", repoOf(file));
		row.put("FROM_TIME", fromTime(file));
		row.put("TO_TIME", toTime(file));
		row.put("ARCHIVED_TIME", archivedTime(file));
		row.put("ROW_COUNT", rowCount(file));
		row.put("SIZE", file.length());
		row.put("IS_LOADED", loaded != null);
		row.put("LOADED_TIME", loaded);
		row.put("STATUS", loaded != null ? "loaded" : "unloaded");
		return row;
	}
}
