/* Host stand-in: minimal replacement for the host's ember-table request (paging, sort, search of a UI table); not the module's code. */
package com.manageengine.dsp.framework.objects.embertable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.manageengine.dataengine.controller.DEStore;
import com.manageengine.dsp.framework.utils.FrameworkTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Built from the client input: PAGE_CRITERIA {startValue (1-based), rangeValue}, SORT_DATA {column_value,
 * isAscending}, SEARCH_DATA {column: text}. Defaults come from the table's DspEmberTableDetails row.
 */
public class EmberTable {

	private static final Logger LOGGER = Logger.getLogger(EmberTable.class.getName());

	private final Long tableId;
	private final JSONObject clientInput;

	public EmberTable(Long tableId, JSONObject clientInput) {
		this.tableId = tableId;
		this.clientInput = clientInput == null ? new JSONObject() : clientInput;
	}

	/** Host side (the start): the table id, if any, is the client input's TABLE_ID. */
	public EmberTable(JSONObject clientInput) {
		this(clientInput != null && clientInput.has("TABLE_ID") ? clientInput.getLong("TABLE_ID") : null, clientInput);
	}

	public JSONObject getClientInput() {
		return clientInput;
	}

	public Range getRange() throws Exception {
		JSONObject page = clientInput.optJSONObject("PAGE_CRITERIA");
		long length = Long.parseLong(FrameworkTableUtil.getTableInfo(tableId).get("PAGELENGTH").toString());
		int start = page == null ? 1 : (int) page.optLong("startValue", 1);
		int count = page == null ? (int) length : (int) page.optLong("rangeValue", length);
		return new Range(start, count);
	}

	/** {column_value, isAscending}: the client's SORT_DATA, else the table's default sort. */
	public JSONObject getSortObject() throws Exception {
		JSONObject sort = clientInput.optJSONObject("SORT_DATA");
		if (sort != null && sort.has("column_value")) {
			boolean ascending = sort.has("isAscending") ? sort.getBoolean("isAscending") : sort.optBoolean("isAscSorted", true);
			return new JSONObject().put("column_value", sort.get("column_value").toString()).put("isAscending", ascending);
		}
		Row info = FrameworkTableUtil.getTableInfo(tableId);
		String order = info.get("SORTORDER").toString().trim();
		return new JSONObject().put("column_value", info.get("SORTCOLUMN").toString())
				.put("isAscending", order.equalsIgnoreCase("ASC") || order.equalsIgnoreCase("true") || order.equals("1"));
	}

	public SortColumn getSortColumn(String tableName) throws Exception {
		JSONObject sort = getSortObject();
		return new SortColumn(tableName, sort.getString("column_value"), sort.getBoolean("isAscending"));
	}

	/** Search of the client's SEARCH_DATA on that table; null when nothing is searched. */
	public Criteria getSearchCriteria(String tableName) {
		try {
			return FrameworkTableUtil.getSearchCriteria(clientInput.optJSONObject("SEARCH_DATA"), tableName);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Search criteria not built for " + tableName, e);
			return null;
		}
	}

	public JSONObject getSearchText() {
		return clientInput.optJSONObject("SEARCH_DATA");
	}

	/**
	 * Runs the table's provider (DspEmberTableDetails CLASS_NAME: getInstance() or a no-argument constructor):
	 * getCount, then getData. Answers table_id, totalCount, tableNoData and tableData.
	 */
	public HashMap<Object, Object> getEmberTableDataFormat() {
		HashMap<Object, Object> format = new HashMap<>();
		format.put("table_id", tableId);
		try {
			DefaultEmberTable provider = provider();
			int count = provider.getCount(this);
			ArrayList<HashMap<String, Object>> data = provider.getData(this);
			format.put("totalCount", count);
			format.put("tableNoData", data == null || data.isEmpty());
			format.put("tableData", data == null ? new ArrayList<>() : data);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Ember table " + tableId + " has no data", e);
			format.put("totalCount", 0);
			format.put("tableNoData", true);
			format.put("tableData", new ArrayList<>());
		}
		return format;
	}

	private DefaultEmberTable provider() throws Exception {
		List<Object> params = new ArrayList<>();
		params.add(tableId);
		List<LinkedHashMap<String, Object>> rows = DEStore.query("SELECT CLASS_NAME FROM DSPEMBERTABLEDETAILS WHERE EMBERTABLEID = ?", params);
		if (rows.isEmpty() || rows.get(0).get("CLASS_NAME") == null) {
			throw new IllegalStateException("No provider class for ember table " + tableId);
		}
		Class<?> type = Class.forName(rows.get(0).get("CLASS_NAME").toString());
		try {
			return (DefaultEmberTable) type.getMethod("getInstance").invoke(null);
		} catch (NoSuchMethodException e) {
			return (DefaultEmberTable) type.getDeclaredConstructor().newInstance();
		}
	}
}
