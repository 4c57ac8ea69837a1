/*
 * Serves the restore-archive screen on top of EndpointDEArchiveUtil's config and repository lists.
 * It returns settings (total archive size, repositories, defrost days and a filtered list of time
 * periods), loaded-time info, per-repository table blocks through
 * EndpointRestoreArchiveEventsHandler and EmberTable, load/unload actions through ArchiveActions,
 * and location-wise sizes from DEArchiveImpl.
 */
package com.zennera.datasecurityplus.endpoint.modules.archive.utils;

import com.manageengine.dsp.framework.component.reports.InputManager;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.engine.ArchiveActions;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.impl.DEArchiveImpl;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveUtil;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointRestoreArchiveEventsHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointDERestoreArchiveUtil {

	public static JSONObject getRestoreArchiveSettings() throws Exception {
		JSONObject returnObj = new JSONObject();
		returnObj.put("ERROR", false);
		// Defrost days come from the shared config row and fall back to 10 when that row is
		// absent.
		long defrostDays = (long) EndpointDEArchiveUtil.getArchiveConfig().get("DEFROST_DAYS");

		DEArchiveImpl deArchive = new DEArchiveImpl(EndpointDEArchiveUtil.getAllDERepositoriesOnly());

		returnObj.put("totalSize", deArchive.getArchiveLocationsTotalSize());
		returnObj.put("repositories", getDEReposForRestore());
		returnObj.put("DEFROST_DAYS", defrostDays);
		JSONArray tempMap = InputManager.getTimePeriodMap().getJSONArray("SET_2");
		JSONArray timeMap = new JSONArray();
		// Drops time periods whose ALIAS_NAME is onehour or lastHour (case ignored); entries
		// without ALIAS_NAME are always kept.
		for (Object temp : tempMap) {
			JSONObject eachRow = (JSONObject) temp;
			if (eachRow.has("ALIAS_NAME")) {
				if (!(eachRow.getString("ALIAS_NAME").equalsIgnoreCase("onehour") || eachRow.getString("ALIAS_NAME").equalsIgnoreCase("lastHour"))) {
					timeMap.put(temp);
				}
			} else {
				timeMap.put(temp);
			}
		}
		returnObj.put("TIME_PERIOD_MAP", timeMap);
		return returnObj;

	}

	public static JSONObject getLoadedTimeInfo(String fileName) throws Exception {
		// Reads the stored defrost days on every call, so changes made through saveDays apply
		// right away.
		long defrostDays = (long) EndpointDEArchiveUtil.getArchiveConfig().get("DEFROST_DAYS");
		return ArchiveUtil.getLoadedTimeInfo(fileName, defrostDays);
	}

	/**
	 * Changes the caller's tableFields in place. initHandler must run first, because the timeMap
	 * it returns is what goes into tableFields and into the count query.
	 */
	public static JSONObject getTableBlocks(int type, String repo, JSONObject timeMap, JSONObject tableFields) throws Exception {
		JSONObject returnObj = new JSONObject();
		returnObj.put("ERROR", false);

		JSONArray repoList = new JSONArray();
		repoList.put(repo);

		tableFields.put("TYPE", type);
		tableFields.put("REPO_LIST", repoList);

		timeMap = EndpointRestoreArchiveEventsHandler.getInstance().initHandler(repoList, timeMap);
		tableFields.put("TIME_MAP", timeMap);

		HashMap<Object, Object> tableMap = getEmberTableData(tableFields);
		returnObj.put("tableMap", tableMap);
		returnObj.put("COUNT", EndpointRestoreArchiveEventsHandler.getInstance().getTotalCount(timeMap));
		return returnObj;
	}

	public static JSONObject loadUnloadData(final String fileNames, final String doAction) throws Exception {
		return ArchiveActions.getInstance().loadUnloadDEBlocks(fileNames, doAction);
	}

	public static JSONObject getLocations() throws Exception {
		DEArchiveImpl deArchive = new DEArchiveImpl(EndpointDEArchiveUtil.getAllDERepositoriesOnly());
		return deArchive.getArchiveLocationsWiseSize();
	}

	/**
	 * Renames the repository columns to the OBJECT_ID/OBJECT_NAME keys used on the restore screen,
	 * keeping REPO_NAME as it is.
	 */
	private static JSONArray getDEReposForRestore() throws Exception {
		JSONArray repositories = new JSONArray();
		JSONArray tempRepos = EndpointDEArchiveUtil.getAllDERepositories();
		for (int i = 0; i < tempRepos.length(); i++) {
			JSONObject temp = new JSONObject();
			JSONObject storedRepo = tempRepos.getJSONObject(i);
			temp.put("OBJECT_ID", storedRepo.getLong("REPO_ID"));
			temp.put("OBJECT_NAME", storedRepo.getString("DISPLAY_NAME"));
			temp.put("REPO_NAME", storedRepo.getString("REPO_NAME"));
			repositories.put(temp);
		}
		return repositories;
	}

	private static HashMap<Object, Object> getEmberTableData(JSONObject tableFields) {
		// The table layout is looked up by the fixed key given here and combined with tableFields,
		// which getTableBlocks has already filled.
		EmberTable restoreArchiveTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:33"), tableFields);
		return restoreArchiveTable.getEmberTableDataFormat();
	}

}
