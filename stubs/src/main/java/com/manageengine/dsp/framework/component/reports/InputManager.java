/* Host stand-in: minimal replacement for the host's report input manager (time periods, view inputs); not the module's code. */
package com.manageengine.dsp.framework.component.reports;

import com.manageengine.dataengine.controller.DEStore;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Time periods are the DSPTimePeriodParameters rows, grouped by SET_ID; ALIAS_NAME names a period, DURATION_MS is
 * its length back from now (0 = since the start of today). A report input names a period by alias under
 * TIME_PERIOD (a string, or an object with ALIAS_NAME / FROM / TO), or gives FROM and TO (epoch ms) directly.
 */
public class InputManager {

	/** The inputs of a view (DspReportViewInputMapping -> DspReportViewInputs), keyed by INPUT_TYPE. */
	public static Object getReportInputListMap(long viewId, Object unused) throws Exception {
		List<Object> params = new ArrayList<>();
		params.add(viewId);
		JSONObject inputs = new JSONObject();
		for (LinkedHashMap<String, Object> row : DEStore.query("SELECT i.REPORT_INPUT_ID, i.INPUT_TYPE, i.SET_ID FROM DSPREPORTVIEWINPUTMAPPING m"
				+ " JOIN DSPREPORTVIEWINPUTS i ON i.REPORT_INPUT_ID = m.REPORT_INPUT_ID WHERE m.REPORT_VIEW_ID = ?", params)) {
			String type = String.valueOf(row.get("INPUT_TYPE"));
			inputs.put(type, new JSONObject().put("REPORT_INPUT_ID", row.get("REPORT_INPUT_ID")).put("INPUT_TYPE", type).put("SET_ID", row.get("SET_ID")));
		}
		return inputs;
	}

	/** {SET_ID: [{OBJECT_ID, OBJECT_NAME, ALIAS_NAME}, ...]} in PRIORITY order. */
	public static JSONObject getTimePeriodMap() throws Exception {
		JSONObject sets = new JSONObject();
		for (LinkedHashMap<String, Object> row : DEStore.query("SELECT OBJECT_ID, OBJECT_NAME, ALIAS_NAME, SET_ID FROM DSPTIMEPERIODPARAMETERS"
				+ " WHERE SET_ID IS NOT NULL ORDER BY SET_ID, PRIORITY, OBJECT_ID", null)) {
			String set = row.get("SET_ID").toString();
			if (!sets.has(set)) {
				sets.put(set, new JSONArray());
			}
			sets.getJSONArray(set).put(new JSONObject().put("OBJECT_ID", row.get("OBJECT_ID")).put("OBJECT_NAME", row.get("OBJECT_NAME")).put("ALIAS_NAME", row.get("ALIAS_NAME")));
		}
		return sets;
	}

	/** Puts TIME_PERIOD_MAP (HashMap with FROM and TO, epoch ms) into target when the input names a period. */
	public static void setInputValue(JSONObject input, HashMap<String, Object> target) {
		if (input == null) {
			return;
		}
		JSONObject period = input;
		Object named = input.opt("TIME_PERIOD");
		if (named instanceof JSONObject) {
			period = (JSONObject) named;
		} else if (named != null) {
			period = new JSONObject().put("ALIAS_NAME", named.toString());
		}
		Long from = period.has("FROM") ? period.optLong("FROM") : null;
		Long to = period.has("TO") ? period.optLong("TO") : null;
		if ((from == null || to == null) && period.has("ALIAS_NAME")) {
			long[] range = range(period.getString("ALIAS_NAME"), System.currentTimeMillis());
			if (range != null) {
				from = range[0];
				to = range[1];
			}
		}
		if (from != null && to != null) {
			HashMap<String, Object> timeMap = new HashMap<>();
			timeMap.put("FROM", from);
			timeMap.put("TO", to);
			target.put("TIME_PERIOD_MAP", timeMap);
		}
	}

	/** [from, to] of a period alias at time now, or null for an unknown alias. */
	static long[] range(String alias, long now) {
		try {
			List<Object> params = new ArrayList<>();
			params.add(alias);
			List<LinkedHashMap<String, Object>> rows = DEStore.query("SELECT DURATION_MS FROM DSPTIMEPERIODPARAMETERS WHERE UPPER(ALIAS_NAME) = UPPER(?)", params);
			if (rows.isEmpty() || rows.get(0).get("DURATION_MS") == null) {
				return null;
			}
			long duration = ((Number) rows.get(0).get("DURATION_MS")).longValue();
			long from = duration == 0 ? LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() : now - duration;
			return new long[] { from, now };
		} catch (Exception e) {
			return null;
		}
	}
}
