/*
 * Reads and writes the endpoint data-engine archive settings: repository rows in
 * DspEndpointArchiveRepos and a single DEFROST_DAYS/PURGE_DAYS row in DspEndpointArchiveConfig.
 * Disk sizes, retention saves and archive runs are handed to ArchiveUtil, ArchiveActions and
 * DspDEArchiver. getArchiveSettings builds the UI payload from getDERepositoriesForUI and
 * getArchiveConfig. setArchiveSettings saves the location first and touches repositories and purge
 * days only after that succeeds. The UI repository objects carry the keys isEnabled, days,
 * defaultDays and repoOriginal, which updateDERepositories and getArchiveAbleCount read back in
 * the same form.
 */
package com.zennera.datasecurityplus.endpoint.modules.archive.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.engine.ArchiveActions;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.engine.DspDEArchiver;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveUtil;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.utils.FileUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointDEArchiveUtil {

	/**
	 * Gathers repository sizes, the ArchiveUtil config, purge days and the run status into one
	 * object; returnObj is handed to getDERepositoriesForUI so that it can also add the "total"
	 * entry.
	 */
	public static JSONObject getArchiveSettings() throws Exception {

		JSONObject returnObj = new JSONObject();
		returnObj.put("ERROR", false);

		JSONObject config = ArchiveUtil.getArchiveConfig();
		returnObj.put("repositories", getDERepositoriesForUI(returnObj));
		returnObj.put("lastArchiveStatus", config);
		// getArchiveConfig always stores a Long under PURGE_DAYS, so this unboxing cast works
		// whether or not a config row exists; with no row the value is 1500.
		long purgeDays = (long) getArchiveConfig().get("PURGE_DAYS");
		returnObj.put("PURGE_DAYS", purgeDays);
		HashMap<String, Object> allStatus = DspDEArchiver.getInstance().getArchiveStatus();
		returnObj.put("isArchiveCheck", allStatus.get("ARCHIVE_RUN_STATUS"));

		return returnObj;
	}

	/**
	 * The result starts as a success carrying a message key and is overwritten only when the
	 * location save fails.
	 */
	public static JSONObject setArchiveSettings(String archiveLocation, JSONArray repositories, long purgeDays) throws Exception {
		JSONObject returnObj = new JSONObject();
		returnObj.put("ERROR", false);
		returnObj.put("MESSAGE", "dsp.endpoint.archive.save_success");

		// location save
		JSONObject statusObj = ArchiveUtil.saveArchiveConfig(archiveLocation, null, null);

		// Repositories and purge days are saved only if the location save reported no error; on
		// failure nothing else is written and the location's MESSAGE replaces the success key.
		if (!statusObj.getBoolean("ERROR")) {
			updateDERepositories(repositories);
			// Passing -1 for defrost days leaves them unchanged, so only PURGE_DAYS reaches the
			// repositories and the config row.
			saveDays(-1, purgeDays);
		} else {
			returnObj.put("ERROR", true);
			returnObj.put("MESSAGE", statusObj.getString("MESSAGE"));
		}
		return returnObj;
	}

	public static JSONObject runArchiveNow(final String action) {
		return ArchiveActions.getInstance().runDEArchiveNow(action);
	}

	/**
	 * Returns defaults of 10 defrost days and 1500 purge days when the config table has no row;
	 * otherwise only the first row's values are used.
	 */
	public static HashMap<String, Object> getArchiveConfig() throws Exception {

		HashMap<String, Object> config = new HashMap<String, Object>();

		long defrostDays = 10;
		long purgeDays = 1500;

		DataObject archiveDataObject = CommonUtil.getPersistence().get("DspEndpointArchiveConfig", (Row) null);
		if (archiveDataObject.size("DspEndpointArchiveConfig") > 0) {
			Row row = archiveDataObject.getRow("DspEndpointArchiveConfig");
			defrostDays = row.getLong("DEFROST_DAYS");
			purgeDays = row.getLong("PURGE_DAYS");
		}

		config.put("DEFROST_DAYS", defrostDays);
		config.put("PURGE_DAYS", purgeDays);
		return config;
	}

	/**
	 * 
	 * @return each row as JSON
	 * @throws Exception
	 */
	public static JSONArray getAllDERepositories() throws Exception {
		// Returns an empty array when the table has no rows. IDs and day counts are stored as
		// long, the other columns as raw values; getDERepositoriesForUI and getDEReposForRestore
		// read these exact keys.
		JSONArray repositories = new JSONArray();
		DataObject dObj = CommonUtil.getPersistence().get("DspEndpointArchiveRepos", (Criteria) null);
		if (!dObj.isEmpty()) {
			Iterator<?> iterator = dObj.getRows("DspEndpointArchiveRepos");
			while (iterator.hasNext()) {
				JSONObject eachRepo = new JSONObject();
				Row row = (Row) iterator.next();
				eachRepo.put("REPO_ID", (long) row.getLong("REPO_ID"));
				eachRepo.put("REPO_NAME", row.get("REPO_NAME"));
				eachRepo.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
				eachRepo.put("IS_ENABLED", row.get("IS_ENABLED"));
				eachRepo.put("DEFAULT_DAYS", (long) row.getLong("DEFAULT_DAYS"));
				eachRepo.put("RETENTION_DAYS", (long) row.getLong("RETENTION_DAYS"));
				repositories.put(eachRepo);
			}
		}
		return repositories;
	}

	/**
	 * 
	 * @return each row with Only Name
	 * @throws Exception
	 */
	public static JSONArray getAllDERepositoriesOnly() throws Exception {
		// Only REPO_NAME values are returned; the restore utility builds DEArchiveImpl from this
		// list.
		JSONArray repositories = new JSONArray();
		DataObject dObj = CommonUtil.getPersistence().get("DspEndpointArchiveRepos", (Criteria) null);
		if (!dObj.isEmpty()) {
			Iterator<?> iterator = dObj.getRows("DspEndpointArchiveRepos");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				repositories.put(row.get("REPO_NAME"));
			}
		}
		return repositories;
	}

	/**
	 * 
	 * @return the count of the archive repositories
	 * @throws DataAccessException
	 */
	public static int getAllDERepositoriesSize() throws DataAccessException {
		// Returns 0 for an empty table; updateDERepositories uses this count to decide how many UI
		// entries it reads.
		int size = 0;
		DataObject dObj = CommonUtil.getPersistence().get("DspEndpointArchiveRepos", (Criteria) null);
		if (!dObj.isEmpty()) {
			size = dObj.size("DspEndpointArchiveRepos");
		}
		return size;
	}

	/**
	 * Chooses the day count the same way updateDERepositories does: "days" when isEnabled is true,
	 * otherwise "defaultDays". For example, {isEnabled:false, days:30, defaultDays:90} counts with
	 * 90; the fixed 3000000 is passed through to ArchiveUtil unchanged.
	 */
	public static JSONObject getArchiveAbleCount(final JSONObject repo) {
		JSONObject returnObj = new JSONObject();
		long days;
		final boolean isEnabled = repo.getBoolean("isEnabled");
		if (isEnabled) {
			days = repo.getLong("days");
		} else {
			days = repo.getLong("defaultDays");
		}
		final String repoName = repo.getString("repoOriginal");
		JSONObject countDetails = ArchiveUtil.getRepositoryDataCount(repoName, days, 3000000L);
		returnObj.put("countDetails", countDetails);
		return returnObj;
	}

	/**
	 * -1 marks a value to leave unchanged. saveDays(-1, 365) sends every repository {REPO_NAME,
	 * PURGE_DAYS:365} to saveOtherDEDays, then writes only PURGE_DAYS into the config row, so
	 * DEFROST_DAYS keeps its stored value.
	 */
	public static void saveDays(final long defrostDays, final long purgeDays) throws Exception {
		// Set the defrost & purge days
		final JSONArray repos = getAllDERepositories();
		final JSONArray repositoryConfigList = new JSONArray();
		for (int i = 0; i < repos.length(); i++) {
			JSONObject repo = repos.getJSONObject(i);
			final JSONObject recObj = new JSONObject();
			recObj.put("REPO_NAME", repo.getString("REPO_NAME"));
			if (defrostDays != -1) {
				recObj.put("DEFROST_DAYS", defrostDays);
			}
			if (purgeDays != -1) {
				recObj.put("PURGE_DAYS", purgeDays);
			}
			repositoryConfigList.put(recObj);
		}
		ArchiveUtil.saveOtherDEDays(repositoryConfigList);
		final HashMap<String, Object> config = new HashMap<String, Object>();
		if (defrostDays != -1) {
			config.put("DEFROST_DAYS", defrostDays);
		}
		if (purgeDays != -1) {
			config.put("PURGE_DAYS", purgeDays);
		}
		updateArchiveConfig(config);
	}

	/*
	 * Update Repositories list
	 */
	private static void updateDERepositories(final JSONArray repositories) throws Exception {
		// The loop runs over the stored repository count and reads the UI array by position. The
		// array needs at least that many entries, or getJSONObject throws; any extra entries are
		// ignored.
		final int reposSize = getAllDERepositoriesSize();
		for (int i = 0; i < reposSize; i++) {
			final JSONObject eachRepoFromUI = repositories.getJSONObject(i);
			long days = eachRepoFromUI.getLong("defaultDays");
			boolean isEnabled = eachRepoFromUI.getBoolean("isEnabled");
			if (isEnabled) {
				days = eachRepoFromUI.getLong("days");
			}
			// Day counts outside 1..180 are skipped without notice, so neither the retention nor
			// the row changes. For example, an enabled repository with days 200 keeps its old
			// settings.
			if (days >= 1 && days <= 180) {
				String repoOriginal = eachRepoFromUI.getString("repoOriginal");
				JSONObject eachRepo = new JSONObject();
				eachRepo.put("REPO_NAME", repoOriginal);
				eachRepo.put("RETENTION_DAYS", days);
				// Retention is pushed to ArchiveUtil before the table row is updated; if the later
				// lookup or update throws, the two can disagree.
				ArchiveUtil.saveDERetentionDays(eachRepo);
				// The row is matched on REPO_NAME; getRow takes the first match, and the loop then
				// updates both the enabled flag and the retention days from the UI.
				Criteria criteria = new Criteria(new Column("DspEndpointArchiveRepos", "REPO_NAME"), repoOriginal, QueryConstants.EQUAL);
				final DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointArchiveRepos", criteria);
				Row row = dataObject.getRow("DspEndpointArchiveRepos");
				row.set("IS_ENABLED", isEnabled);
				row.set("RETENTION_DAYS", days);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}

		}
	}

	/**
	 * Updates the first config row when one exists, otherwise inserts a new row. In both cases
	 * CommonUtil.getRowObject fills the row from config first, so only the keys saveDays put in
	 * the map are supplied.
	 */
	private static void updateArchiveConfig(HashMap<String, Object> config) throws Exception {
		DataObject archiveDataObject = CommonUtil.getPersistence().get("DspEndpointArchiveConfig", (Row) null);
		if (archiveDataObject.size("DspEndpointArchiveConfig") > 0) {
			Row row = archiveDataObject.getRow("DspEndpointArchiveConfig");
			CommonUtil.getRowObject(row, config);
			archiveDataObject.updateRow(row);
			CommonUtil.getPersistence().update(archiveDataObject);
		} else {
			Row row = new Row("DspEndpointArchiveConfig");
			CommonUtil.getRowObject(row, config);
			archiveDataObject.addRow(row);
			CommonUtil.getPersistence().add(archiveDataObject);
		}
	}

	/**
	 * Works in two passes: first it builds the UI objects and collects every REPO_NAME, then it
	 * makes one getDEDiskSize call for all names and fills in each size afterwards.
	 */
	private static JSONArray getDERepositoriesForUI(JSONObject returnObj) throws Exception {

		JSONArray repositories = new JSONArray();

		JSONArray allRepos = getAllDERepositories();

		JSONArray jArr = new JSONArray();
		JSONObject row = null;

		for (int i = 0; i < allRepos.length(); i++) {
			row = allRepos.getJSONObject(i);

			JSONObject eachRepo = new JSONObject();
			String repoName = row.getString("REPO_NAME");
			jArr.put(repoName);
			eachRepo.put("id", row.get("REPO_ID"));
			eachRepo.put("repo", row.getString("DISPLAY_NAME"));
			eachRepo.put("repoOriginal", repoName);
			eachRepo.put("isEnabled", row.getBoolean("IS_ENABLED"));
			eachRepo.put("days", row.get("RETENTION_DAYS"));
			eachRepo.put("defaultDays", row.get("DEFAULT_DAYS"));
			repositories.put(eachRepo);
		}

		JSONObject sizeData = ArchiveUtil.getDEDiskSize(jArr);

		for (int i = 0; i < repositories.length(); i++) {
			JSONObject eachRepo = repositories.getJSONObject(i);

			String repoName = eachRepo.getString("repoOriginal");
			long size = 0;
			// A repository missing from the size result shows size 0 rather than failing.
			if (sizeData.has(repoName)) {
				size = sizeData.getLong(repoName);
			}
			eachRepo.put("size", size);
			eachRepo.put("readableSize", FileUtil.getReadableSize(size));

		}

		JSONObject total = new JSONObject();
		long totalSize = 0L;
		if (sizeData.has("total_size")) {
			totalSize = sizeData.getLong("total_size");
		}
		total.put("totalSize", totalSize);
		total.put("readableSize", FileUtil.getReadableSize(totalSize));
		// The total is written onto the caller's object, not onto the returned array, so callers
		// must pass the object they intend to return.
		returnObj.put("total", total);
		return repositories;
	}
}
