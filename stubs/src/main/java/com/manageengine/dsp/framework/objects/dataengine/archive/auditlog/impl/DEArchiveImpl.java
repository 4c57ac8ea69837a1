/* Host stand-in: minimal replacement for the host's archive browser (archive files of some repositories); not the module's code. */
package com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.impl;

import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util.DEArchiveStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A table of archive files: TIME_MAP {FROM, TO} keeps files overlapping the period, SEARCH_OBJ keeps files whose
 * name contains a searched text, TYPE picks 1 all, 2 loaded, 3 not loaded, 4 being processed.
 */
public class DEArchiveImpl {

	private final JSONArray repos;

	public DEArchiveImpl(JSONArray repos) {
		this.repos = repos;
	}

	public Object getArchiveLocationsTotalSize() {
		long total = 0;
		for (File file : DEArchiveStore.files(repos)) {
			total += file.length();
		}
		return total;
	}

	/** {location: bytes of these repositories' archive files}. */
	public JSONObject getArchiveLocationsWiseSize() {
		return new JSONObject().put(DEArchiveStore.location().getAbsolutePath(), getArchiveLocationsTotalSize());
	}

	/** "tableData": the files (rows) of the chosen TYPE; "tableCount": the counts of each TYPE. */
	public HashMap<String, Object> getTableBlocks(JSONObject clientInput) {
		List<File> files = select(clientInput.optJSONObject("TIME_MAP"), clientInput.optJSONObject("SEARCH_OBJ"));
		int type = clientInput.optInt("TYPE", 1);
		ArrayList<HashMap<String, Object>> data = new ArrayList<>();
		for (File file : files) {
			boolean loaded = DEArchiveStore.loadedTime(file) != null;
			if (type == 1 || type == 2 && loaded || type == 3 && !loaded) {
				data.add(DEArchiveStore.describe(file));
			}
		}
		HashMap<String, Object> blocks = new HashMap<>();
		blocks.put("tableData", data);
		blocks.put("tableCount", counts(files));
		return blocks;
	}

	public JSONObject getCountMap(JSONObject timeMap, Object unused) {
		return counts(select(timeMap, null));
	}

	private JSONObject counts(List<File> files) {
		int loaded = 0;
		for (File file : files) {
			if (DEArchiveStore.loadedTime(file) != null) {
				loaded++;
			}
		}
		return new JSONObject().put("allCount", files.size()).put("loadedCount", loaded).put("unLoadedCount", files.size() - loaded).put("processingCount", 0);
	}

	private List<File> select(JSONObject timeMap, JSONObject search) {
		List<File> selected = new ArrayList<>();
		for (File file : DEArchiveStore.files(repos)) {
			if (timeMap != null && timeMap.has("FROM") && timeMap.has("TO")
					&& (DEArchiveStore.toTime(file) < timeMap.getLong("FROM") || DEArchiveStore.fromTime(file) > timeMap.getLong("TO"))) {
				continue;
			}
			boolean matches = true;
			if (search != null) {
				for (String key : search.keySet()) {
					matches &= file.getName().toLowerCase().contains(search.get(key).toString().toLowerCase());
				}
			}
			if (matches) {
				selected.add(file);
			}
		}
		return selected;
	}
}
