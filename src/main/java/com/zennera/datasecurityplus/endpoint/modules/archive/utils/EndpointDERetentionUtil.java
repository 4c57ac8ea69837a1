/*
 * Reads and sets one retention policy shared by the "other" endpoint repositories stored in
 * DspEndpointArchiveOthers. getGenericDetails reports each repository's display name and readable
 * disk size plus a total. setGenericDetails writes the same days and enabled flag to every row,
 * persists them, and then passes them to GenericClearScheduleUtil.
 */
package com.zennera.datasecurityplus.endpoint.modules.archive.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveUtil;
import com.manageengine.dsp.framework.objects.dataengine.retention.util.GenericClearScheduleUtil;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.utils.FileUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointDERetentionUtil {

	public static JSONObject getGenericDetails() throws Exception {
		JSONObject returnObj = new JSONObject();
		returnObj.put("ERROR", false);
		// With an empty table only ERROR is returned and these defaults of 90 and false are never
		// output. Otherwise days and status come from the last row read, since every row is
		// expected to hold the same values.
		long days = 90;
		boolean status = false;
		DataObject dObj = getGenericRepos();
		if (!dObj.isEmpty()) {
			@SuppressWarnings("unchecked")
			Iterator<Row> iterator = dObj.getRows("DspEndpointArchiveOthers");
			JSONArray eachRepoDetails = new JSONArray();
			long totalSize = 0;
			while (iterator.hasNext()) {
				JSONObject temp = new JSONObject();
				Row row = iterator.next();
				String otherRepo = row.getString("OTHER_NAME");
				String displayName = row.getString("DISPLAY_NAME");
				days = row.getLong("RETENTION_POLICY_DAYS");
				status = row.getBoolean("IS_ENABLED");
				temp.put("displayName", displayName);
				// Raw sizes are summed before formatting, so the readable total reflects the exact
				// sum rather than rounded parts.
				long size = ArchiveUtil.getDEDiskSize(otherRepo);
				totalSize += size;
				temp.put("size", FileUtil.getReadableSize(size));
				eachRepoDetails.put(temp);
			}

			returnObj.put("retentionPolicyDays", days);
			returnObj.put("status", status);
			returnObj.put("totalSize", FileUtil.getReadableSize(totalSize));
			returnObj.put("eachRepoDetails", eachRepoDetails);
		}
		return returnObj;
	}

	/**
	 * Does nothing when the table is empty. Every row receives identical values, and the rows are
	 * saved in one update.
	 */
	public static void setGenericDetails(long retentionPolicyDays, boolean status) throws Exception {
		DataObject dObj = getGenericRepos();
		JSONObject repoDetails = new JSONObject();
		if (!dObj.isEmpty()) {
			@SuppressWarnings("unchecked")
			Iterator<Row> iterator = dObj.getRows("DspEndpointArchiveOthers");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				JSONObject temp = new JSONObject();
				String repoName = row.getString("OTHER_NAME");
				row.set("RETENTION_POLICY_DAYS", retentionPolicyDays);
				row.set("IS_ENABLED", status);

				temp.put("RETENTION_POLICY_DAYS", retentionPolicyDays);
				temp.put("IS_ENABLED", status);

				// Entries are keyed by OTHER_NAME, so rows sharing a name collapse into one entry
				// for the scheduler.
				repoDetails.put(repoName, temp);
				dObj.updateRow(row);
			}
			// The table is updated before the scheduler is told; if the update throws, the
			// schedule stays unchanged.
			CommonUtil.getPersistence().update(dObj);
			GenericClearScheduleUtil.setGenericRepos(repoDetails);
		}
	}

	private static DataObject getGenericRepos() throws DataAccessException {
		return CommonUtil.getPersistence().get("DspEndpointArchiveOthers", (Criteria) null);
	}
}
