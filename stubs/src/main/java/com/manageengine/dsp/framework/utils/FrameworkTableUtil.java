/* Host stand-in: minimal replacement for the host's table configuration helpers (report and ember tables); not the module's code. */
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.manageengine.dataengine.controller.DEStore;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A table id is an EmberTableID of DspEmberTableDetails (page length, sort, select column, TABLE_NAME = the
 * event-store repository a report table reads). Its columns are its DspEmberTableColumns rows, else all columns
 * of its repository; a column config is {column_value, column_name, return_type, is_visible, search_value}.
 */
public class FrameworkTableUtil {

	private static final long DEFAULT_PAGE_LENGTH = 25;

	/** The DspEmberTableDetails row of the table; PAGELENGTH, SORTCOLUMN, SORTORDER and SELECTCOLUMN are always set. */
	public static Row getTableInfo(Long tableId) throws Exception {
		Row row = new Row("DspEmberTableDetails");
		if (tableId != null) {
			List<Object> params = new ArrayList<>();
			params.add(tableId);
			List<LinkedHashMap<String, Object>> rows = DEStore.query("SELECT * FROM DSPEMBERTABLEDETAILS WHERE EMBERTABLEID = ?", params);
			if (!rows.isEmpty()) {
				for (Map.Entry<String, Object> entry : rows.get(0).entrySet()) {
					row.set(entry.getKey(), entry.getValue());
				}
			}
		}
		List<String> columns = new ArrayList<>(repositoryColumns(tableId).keySet());
		if (row.get("PAGELENGTH") == null) {
			row.set("PAGELENGTH", DEFAULT_PAGE_LENGTH);
		}
		if (row.get("SORTCOLUMN") == null) {
			row.set("SORTCOLUMN", columns.contains("TIME_GENERATED") ? "TIME_GENERATED" : columns.isEmpty() ? "" : columns.get(0));
		}
		if (row.get("SORTORDER") == null) {
			row.set("SORTORDER", "DESC");
		}
		if (row.get("SELECTCOLUMN") == null) {
			row.set("SELECTCOLUMN", columns.isEmpty() ? "" : columns.get(0));
		}
		return row;
	}

	public static ArrayList<HashMap<String, Object>> getTableColumn(Long tableId) throws Exception {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		if (tableId != null) {
			List<Object> params = new ArrayList<>();
			params.add(tableId);
			for (LinkedHashMap<String, Object> row : DEStore.query("SELECT COLUMN_VALUE, DISPLAY_NAME, IS_VISIBLE, RETURN_TYPE FROM DSPEMBERTABLECOLUMNS"
					+ " WHERE EMBERTABLEID = ? ORDER BY COLUMN_ORDER", params)) {
				list.add(config(row.get("COLUMN_VALUE").toString(), row.get("DISPLAY_NAME").toString(), row.get("RETURN_TYPE").toString(), (Boolean) row.get("IS_VISIBLE")));
			}
		}
		if (list.isEmpty()) {
			for (Map.Entry<String, Integer> column : repositoryColumns(tableId).entrySet()) {
				list.add(config(column.getKey(), column.getKey(), returnType(column.getValue()), Boolean.TRUE));
			}
		}
		return list;
	}

	private static HashMap<String, Object> config(String column, String displayName, String returnType, Boolean visible) {
		HashMap<String, Object> config = new HashMap<>();
		config.put("column_value", column);
		config.put("column_name", displayName);
		config.put("return_type", returnType);
		config.put("is_visible", visible);
		return config;
	}

	/** Columns as the user sees them; users have no own column settings here, so all columns. */
	public static ArrayList<HashMap<String, Object>> getTableColumn(Long tableId, Long userId) throws Exception {
		return getTableColumn(tableId);
	}

	public static ArrayList<HashMap<String, Object>> getConfiguredColumnList(Long tableId, Long userId) throws Exception {
		return getTableColumn(tableId);
	}

	public static String getColumnString(ArrayList<HashMap<String, Object>> configs) {
		List<String> names = new ArrayList<>();
		for (HashMap<String, Object> config : configs) {
			names.add(String.valueOf(config.get("column_value")));
		}
		return String.join(",", names);
	}

	public static String getVisibleColumnString(ArrayList<HashMap<String, Object>> configs) {
		List<String> names = new ArrayList<>();
		for (HashMap<String, Object> config : configs) {
			if (!Boolean.FALSE.equals(config.get("is_visible"))) {
				names.add(String.valueOf(config.get("column_value")));
			}
		}
		return String.join(",", names);
	}

	public static Map<String, Object> getTableColumnReturnTypeMap(Long tableId, long userId, Object unused) throws Exception {
		Map<String, Object> types = new LinkedHashMap<>();
		for (HashMap<String, Object> config : getTableColumn(tableId)) {
			types.put(config.get("column_value").toString(), config.get("return_type"));
		}
		return types;
	}

	/** Paging of the table: total_count, page_length, start_value, start_range_value, sort_column, sort_order. */
	public static Properties getNavigationInfo(Long tableId, Object unused, int count) throws Exception {
		Row info = getTableInfo(tableId);
		Properties navigation = new Properties();
		navigation.put("total_count", count);
		navigation.put("page_length", info.get("PAGELENGTH"));
		navigation.put("start_value", 1L);
		navigation.put("start_range_value", info.get("PAGELENGTH"));
		navigation.put("sort_column", info.get("SORTCOLUMN").toString());
		navigation.put("sort_order", info.get("SORTORDER").toString());
		return navigation;
	}

	/** Adds whether paging is needed (more rows than one page). */
	public static void getNavigationActionInfo(Long tableId, Properties navigation) {
		long count = ((Number) navigation.getOrDefault("total_count", 0)).longValue();
		long pageLength = Long.parseLong(String.valueOf(navigation.getOrDefault("page_length", DEFAULT_PAGE_LENGTH)));
		navigation.put("show_pagination", count > pageLength);
	}

	/** Marks each searched column config with its search_value. */
	public static void getSearchMap(JSONObject searchData, ArrayList<HashMap<String, Object>> configs) {
		for (HashMap<String, Object> config : configs) {
			String column = String.valueOf(config.get("column_value"));
			for (String key : searchData.keySet()) {
				if (key.equalsIgnoreCase(column)) {
					config.put("search_value", searchData.get(key).toString());
				}
			}
		}
	}

	/** The report rows cut to the configured columns plus the select (id) column. */
	public static Object getConfiguredDataList(ArrayList<HashMap<String, Object>> configs, ArrayList rows, String selectColumn) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		if (rows == null) {
			return list;
		}
		for (Object item : rows) {
			Map<?, ?> row = (Map<?, ?>) item;
			HashMap<String, Object> data = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : row.entrySet()) {
				String column = entry.getKey().toString();
				boolean configured = column.equalsIgnoreCase(selectColumn);
				for (HashMap<String, Object> config : configs) {
					configured |= column.equalsIgnoreCase(String.valueOf(config.get("column_value")));
				}
				if (configured) {
					data.put(column, entry.getValue());
				}
			}
			list.add(data);
		}
		return list;
	}

	/** Row actions of the table: report tables here have none. */
	public static Object getDataActionsList(Long tableId) {
		return new ArrayList<HashMap<String, Object>>();
	}

	/** Action methods of the table: report tables here have none. */
	public static Object getActionsMethodList(Long tableId) {
		return new ArrayList<HashMap<String, Object>>();
	}

	public static ArrayList<String> getColumeNameList(String[] columns) {
		ArrayList<String> list = new ArrayList<>();
		for (String column : columns) {
			if (column != null && !column.isBlank()) {
				list.add(column.trim());
			}
		}
		return list;
	}

	/** Contains-match (comparator 22) of each searched column of the table, joined with AND; null when none applies. */
	public static Criteria getSearchCriteria(JSONObject searchData, String tableName) throws DataAccessException {
		if (searchData == null) {
			return null;
		}
		List<?> columns = new Row(tableName).getColumns();
		Criteria criteria = null;
		for (String key : searchData.keySet()) {
			Object value = searchData.get(key);
			if (value == JSONObject.NULL || value.toString().isEmpty() || !columns.contains(key.toUpperCase())) {
				continue;
			}
			Criteria part = new Criteria(Column.getColumn(tableName, key), value.toString(), 22);
			criteria = criteria == null ? part : criteria.and(part);
		}
		return criteria;
	}

	/** Host side: the event-store repository a table reads (its TABLE_NAME), or null. */
	public static String getTableRepository(Long tableId) throws Exception {
		if (tableId == null) {
			return null;
		}
		List<Object> params = new ArrayList<>();
		params.add(tableId);
		List<LinkedHashMap<String, Object>> rows = DEStore.query("SELECT TABLE_NAME FROM DSPEMBERTABLEDETAILS WHERE EMBERTABLEID = ?", params);
		return rows.isEmpty() ? null : (String) rows.get(0).get("TABLE_NAME");
	}

	/** Host side: the repository of the first table view of the report (for views without a table), or null. */
	public static String getReportRepository(Long reportId) throws Exception {
		if (reportId == null) {
			return null;
		}
		List<Object> params = new ArrayList<>();
		params.add(reportId);
		List<LinkedHashMap<String, Object>> rows = DEStore.query("SELECT e.TABLE_NAME FROM DSPREPORTVIEWS v JOIN DSPREPORTVIEWSTABLE t ON t.REPORT_VIEW_ID = v.REPORT_VIEW_ID"
				+ " JOIN DSPEMBERTABLEDETAILS e ON e.EMBERTABLEID = t.TABLE_ID WHERE v.REPORT_ID = ? AND e.TABLE_NAME IS NOT NULL ORDER BY v.PRIORITY", params);
		return rows.isEmpty() ? null : (String) rows.get(0).get("TABLE_NAME");
	}

	private static Map<String, Integer> repositoryColumns(Long tableId) throws Exception {
		String repository = getTableRepository(tableId);
		return repository == null ? new LinkedHashMap<>() : DEStore.columns(repository);
	}

	private static String returnType(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "Long";
		case Types.BOOLEAN:
		case Types.BIT:
			return "Boolean";
		case Types.TIMESTAMP:
		case Types.DATE:
			return "Timestamp";
		default:
			return "String";
		}
	}
}
