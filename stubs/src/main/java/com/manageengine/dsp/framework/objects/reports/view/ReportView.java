/* Host stand-in: minimal replacement for the host's report view (reads a view's rows from the event store, exports them); not the module's code. */
package com.manageengine.dsp.framework.objects.reports.view;

import com.manageengine.dataengine.controller.DEStore;
import com.manageengine.dsp.framework.component.reports.InputManager;
import com.manageengine.dsp.framework.constants.ReportViewConstants;
import com.manageengine.dsp.framework.objects.datatable.export.DspCsvExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspExportInterface;
import com.manageengine.dsp.framework.objects.datatable.export.DspHtmlExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspPdfExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspXlsxExporter;
import com.manageengine.dsp.framework.objects.datatable.export.ExportParams;
import com.manageengine.dsp.framework.utils.FrameworkTableUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A view is built from its DspReportViews details (JSON). getViewData runs the hooks in this order:
 * constructCriteriaFromJSON, constructCriteriaForTable, validateCriteria, getReportData, then (table
 * views) constructEmberTableDetails. The rows come from the criteria's TABLE_LIST, else the event-store
 * repository of the view's table (DspEmberTableDetails.TABLE_NAME), else that of its report's table view.
 */
public abstract class ReportView {

	private final JSONObject view;
	private final QueryManager queryManager = new QueryManager();
	private Long userID;
	private boolean uniqueIDVisible;

	public ReportView(JSONObject dataMap) throws Exception {
		this.view = dataMap;
	}

	public JSONObject getViewData(JSONObject jsonData) throws Exception {
		return getViewData(jsonData, getViewReturnType());
	}

	public JSONObject getViewData(JSONObject jsonData, Long returnType) throws Exception {
		HashMap<String, Object> criteria = constructCriteriaFromJSON(jsonData);
		criteria = constructCriteriaForTable(criteria);
		validateCriteria(criteria, userID == null ? 1L : userID);
		if (ReportViewConstants.ReturnType.GRAPH_VIEW.equals(returnType)) {
			return queryManager.getGraphData(criteria);
		}
		HashMap<String, Object> reportInfo = getReportData(criteria);
		if (ReportViewConstants.ReturnType.TABLE_VIEW.equals(returnType)) {
			return constructEmberTableDetails(jsonData, reportInfo);
		}
		return new JSONObject().put("reportList", new JSONArray((List<?>) reportInfo.get("reportList"))).put("TotalCount", reportInfo.get("TotalCount"));
	}

	public void exportViewData(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {
		exportTableData(response, jsonData);
	}

	/** Criteria from the request: TIME_PERIOD_MAP, ${ORDER_BY} (SORT_DATA), ${LIMIT} (PAGE_CRITERIA), SEARCH_DATA. */
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject input) throws Exception {
		HashMap<String, Object> criteria = new HashMap<>();
		InputManager.setInputValue(input, criteria);
		if (input.has("SORT_DATA")) {
			JSONObject sort = input.getJSONObject("SORT_DATA");
			HashMap<String, Object> orderBy = new HashMap<>();
			orderBy.put("sortColumn", sort.has("SORT_COLUMN") ? sort.get("SORT_COLUMN").toString() : sort.optString("column_value"));
			boolean ascending = sort.has("SORT_ORDER") ? sort.getBoolean("SORT_ORDER") : sort.optBoolean("isAscending", true);
			orderBy.put("sortOrder", ascending ? "ASC" : "DESC");
			criteria.put("${ORDER_BY}", orderBy);
		}
		if (input.has("PAGE_CRITERIA")) {
			JSONObject page = input.getJSONObject("PAGE_CRITERIA");
			HashMap<String, Object> limit = new HashMap<>();
			limit.put("pageSize", String.valueOf(page.optLong("rangeValue", 25)));
			limit.put("rowNumber", String.valueOf(page.optLong("startValue", 1)));
			criteria.put("${LIMIT}", limit);
		}
		if (input.has("SEARCH_DATA")) {
			criteria.put("SEARCH_DATA", input.getJSONObject("SEARCH_DATA"));
		}
		return criteria;
	}

	protected HashMap<String, Object> constructCriteriaForTable(HashMap<String, Object> criteria) throws Exception {
		return criteria;
	}

	protected HashMap<String, Object> getReportData(HashMap<String, Object> criteria) throws Exception {
		return queryManager.getTableDataWithCount(criteria, FrameworkTableUtil.getColumeNameList(getColumnNameAsList(criteria)));
	}

	protected JSONObject constructEmberTableDetails(JSONObject jsonData, HashMap<String, Object> reportInfo) throws Exception {
		return new JSONObject().put("table_id", getTableID()).put("tableDataList", new JSONArray((List<?>) reportInfo.get("reportList")))
				.put("TotalCount", reportInfo.get("TotalCount"));
	}

	protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
		exportParamsMap.put("FILE_FORMAT", jsonData.opt("FILE_FORMAT") == null ? "csv" : jsonData.get("FILE_FORMAT").toString());
		exportParamsMap.put("VIEW_NAME", getViewName());
		return exportParamsMap;
	}

	protected void exportTableData(HttpServletResponse response, JSONObject jsonData) throws Exception {
		long user = userID == null ? 1L : userID;
		HashMap<String, Object> exportParamsMap = setExportParamsMap(constructCriteriaFromJSON(jsonData), jsonData, user);
		ExportParams exportParams = getExportParams(exportParamsMap, user);
		if (jsonData.has("STORAGE_PATH")) {
			exportParams.setExportAbsFilePath(jsonData.get("STORAGE_PATH").toString());
		}
		exportParams.setResponse(response);
		String format = exportParams.getExportFormat().toLowerCase();
		DspExportInterface exporter = format.contains("pdf") ? new DspPdfExporter(exportParams)
				: format.contains("xlsx") ? new DspXlsxExporter(exportParams)
				: format.contains("html") ? new DspHtmlExporter(exportParams) : new DspCsvExporter(exportParams);
		exportParamsMap.put("ExportInterface", exporter);
		queryManager.getExportData(exportParamsMap, exporter.getColumnList());
	}

	/** Keeps only a sort column the repository has, and a sane page. */
	protected void validateCriteria(HashMap<String, Object> criteria, long userID) throws Exception {
		Map<String, Integer> columns = DEStore.columns(queryManager.repository(criteria));
		Object orderBy = criteria.get("${ORDER_BY}");
		if (orderBy instanceof Map && !columns.containsKey(String.valueOf(((Map<?, ?>) orderBy).get("sortColumn")).toUpperCase())) {
			criteria.remove("${ORDER_BY}");
		}
	}

	/** The export's format, title, columns (${COLUMNS}) and return types (columnReturnTypeMap) from the export map. */
	@SuppressWarnings("unchecked")
	protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
		String columnText = (String) exportParamsMap.get("${COLUMNS}");
		ArrayList<String> columns = columnText == null || columnText.isBlank()
				? new ArrayList<>(DEStore.columns(queryManager.repository(exportParamsMap)).keySet())
				: FrameworkTableUtil.getColumeNameList(columnText.split(","));
		if (!uniqueIDVisible) {
			columns.removeIf(column -> column.equalsIgnoreCase("UNIQUE_ID"));
		}
		Object types = exportParamsMap.get("columnReturnTypeMap");
		HashMap<String, Object> returnTypes = types instanceof Map ? new HashMap<>((Map<String, Object>) types) : new HashMap<>();
		Object title = exportParamsMap.get("VIEW_NAME");
		Object annotation = exportParamsMap.get("ANNOTATION");
		ExportParams params = new ExportParams(String.valueOf(exportParamsMap.get("FILE_FORMAT")), title == null ? null : title.toString(),
				annotation == null ? null : annotation.toString(), columns, returnTypes);
		HashMap<String, String> headings = new HashMap<>();
		for (HashMap<String, Object> config : FrameworkTableUtil.getTableColumn(getTableID())) {
			headings.put(config.get("column_value").toString().toUpperCase(), I18NUtils.getInstance().getString(String.valueOf(config.get("column_name"))));
		}
		ArrayList<String> displayNames = new ArrayList<>();
		for (String column : columns) {
			displayNames.add(headings.getOrDefault(column.toUpperCase(), column));
		}
		params.setDisplayNames(displayNames);
		return params;
	}

	/** Column names of the criteria's ${COLUMNS}, or else of the view's repository. */
	protected String[] getColumnNameAsList(HashMap<String, Object> criteria) throws Exception {
		Object columns = criteria.get("${COLUMNS}");
		if (columns != null && !columns.toString().isBlank()) {
			return columns.toString().split(",");
		}
		return DEStore.columns(queryManager.repository(criteria)).keySet().toArray(new String[0]);
	}

	protected QueryManager getQueryManager() {
		return queryManager;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public Long getUserID() {
		return userID;
	}

	protected void setUniqueIDVisible(boolean uniqueIDVisible) {
		this.uniqueIDVisible = uniqueIDVisible;
	}

	public Long getViewID() {
		return longOf("REPORT_VIEW_ID");
	}

	public String getViewName() {
		return view.has("REPORT_VIEW_DISPLAY_NAME") ? view.getString("REPORT_VIEW_DISPLAY_NAME") : view.optString("REPORT_VIEW_NAME", null);
	}

	public String getViewDescription() {
		return view.optString("DESCRIPTION", null);
	}

	public Long getViewReturnType() {
		return longOf("RETURN_TYPE");
	}

	public Boolean getIsCustomView() {
		return view.has("IS_CUSTOM_VIEW") ? view.getBoolean("IS_CUSTOM_VIEW") : Boolean.FALSE;
	}

	public String getReportDisplayName() {
		return view.optString("REPORT_DISPLAY_NAME", null);
	}

	public Long getReportID() {
		return longOf("REPORT_ID");
	}

	public Long getTableID() {
		return longOf("TABLE_ID");
	}

	public Long getPopupViewID() {
		return longOf("POPUP_VIEW_ID");
	}

	public String getGroupBy() {
		String groupBy = view.optString("GROUP_BY", "");
		return groupBy.isBlank() ? null : groupBy;
	}

	public Object getReportInputList() {
		return view.opt("REPORT_INPUT_LIST");
	}

	/** Number of rows the view shows at a time: the page length of its table. */
	public Object getViewSize() {
		try {
			Object pageLength = FrameworkTableUtil.getTableInfo(getTableID()).get("PAGELENGTH");
			return pageLength == null ? 25L : pageLength;
		} catch (Exception e) {
			return 25L;
		}
	}

	private Long longOf(String key) {
		return view.has(key) && !view.isNull(key) ? view.getLong(key) : null;
	}

	/** Runs the view's queries on the event store; criteria keys as ReportView documents. */
	public class QueryManager {

		/** The repository: the criteria's TABLE_LIST, else the view's table's, else its report's. */
		String repository(HashMap<String, Object> criteria) throws Exception {
			Object tables = criteria == null ? null : criteria.get("TABLE_LIST");
			if (tables instanceof List && !((List<?>) tables).isEmpty()) {
				return ((List<?>) tables).get(0).toString();
			}
			String repository = FrameworkTableUtil.getTableRepository(getTableID());
			if (repository == null) {
				repository = FrameworkTableUtil.getReportRepository(getReportID());
			}
			if (repository == null) {
				throw new IllegalStateException("No event-store repository for report " + getReportID());
			}
			return repository;
		}

		/** "reportList" (rows of the page) and "TotalCount" (all matching rows). */
		public HashMap<String, Object> getTableDataWithCount(HashMap<String, Object> criteria, ArrayList<String> columnNames) throws Exception {
			String repository = repository(criteria);
			List<Object> params = new ArrayList<>();
			String where = where(repository, criteria, params);
			long total = DEStore.count("SELECT COUNT(*) FROM " + DEStore.ident(repository) + where, params);
			String sql = "SELECT " + select(repository, columnNames) + " FROM " + DEStore.ident(repository) + where + orderBy(repository, criteria) + limit(criteria);
			HashMap<String, Object> result = new HashMap<>();
			result.put("reportList", rows(DEStore.query(sql, params)));
			result.put("TotalCount", total);
			return result;
		}

		/** All matching rows to the exporter in the export map ("ExportInterface"). */
		public void getExportData(HashMap<String, Object> exportParamsMap, ArrayList<String> columnNames) throws Exception {
			DspExportInterface exporter = (DspExportInterface) exportParamsMap.get("ExportInterface");
			String repository = repository(exportParamsMap);
			List<Object> params = new ArrayList<>();
			String sql = "SELECT " + select(repository, columnNames) + " FROM " + DEStore.ident(repository) + where(repository, exportParamsMap, params)
					+ orderBy(repository, exportParamsMap);
			exporter.exportRows(rows(DEStore.query(sql, params)));
		}

		/** Counts by the view's GROUP_BY column, or by day of TIME_GENERATED: {"graphData": [{LABEL, COUNT}], "TotalCount"}. */
		JSONObject getGraphData(HashMap<String, Object> criteria) throws Exception {
			String repository = repository(criteria);
			Map<String, Integer> columns = DEStore.columns(repository);
			String group = getGroupBy() != null && columns.containsKey(getGroupBy().toUpperCase()) ? DEStore.ident(getGroupBy())
					: columns.containsKey("TIME_GENERATED") ? "CAST(TIME_GENERATED / 86400000 AS BIGINT) * 86400000" : "'ALL'";
			List<Object> params = new ArrayList<>();
			String sql = "SELECT " + group + " AS LABEL, COUNT(*) AS CNT FROM " + DEStore.ident(repository) + where(repository, criteria, params)
					+ " GROUP BY " + group + " ORDER BY LABEL";
			JSONArray data = new JSONArray();
			long total = 0;
			for (LinkedHashMap<String, Object> row : DEStore.query(sql, params)) {
				long count = ((Number) row.get("CNT")).longValue();
				total += count;
				data.put(new JSONObject().put("LABEL", row.get("LABEL")).put("COUNT", count));
			}
			return new JSONObject().put("graphData", data).put("TotalCount", total);
		}

		private ArrayList<HashMap<String, Object>> rows(List<LinkedHashMap<String, Object>> rows) {
			return new ArrayList<>(rows);
		}

		private String select(String repository, List<String> columnNames) throws Exception {
			Map<String, Integer> columns = DEStore.columns(repository);
			List<String> chosen = new ArrayList<>();
			if (columnNames != null) {
				for (String column : columnNames) {
					if (columns.containsKey(column.trim().toUpperCase()) && !chosen.contains(column.trim().toUpperCase())) {
						chosen.add(column.trim().toUpperCase());
					}
				}
			}
			return chosen.isEmpty() ? "*" : String.join(", ", chosen);
		}

		private String where(String repository, HashMap<String, Object> criteria, List<Object> params) throws Exception {
			Map<String, Integer> columns = DEStore.columns(repository);
			List<String> parts = new ArrayList<>();
			Object time = criteria.get("TIME_PERIOD_MAP");
			if (time instanceof Map && columns.containsKey("TIME_GENERATED")) {
				parts.add("TIME_GENERATED BETWEEN ? AND ?");
				params.add(((Map<?, ?>) time).get("FROM"));
				params.add(((Map<?, ?>) time).get("TO"));
			}
			Object endpoints = criteria.get("${ENDPOINT_ID}");
			List<Object> endpointIds = endpoints instanceof JSONArray ? ((JSONArray) endpoints).toList()
					: endpoints instanceof List ? new ArrayList<>((List<?>) endpoints) : null;
			if (endpointIds != null && !endpointIds.isEmpty() && columns.containsKey("ENDPOINT_ID")) {
				parts.add("ENDPOINT_ID IN (" + String.join(", ", java.util.Collections.nCopies(endpointIds.size(), "?")) + ")");
				params.addAll(endpointIds);
			}
			Object custom = criteria.get("${CUSTOM_CRITERIA}");
			if (custom instanceof List) {
				String expression = null;
				for (Object item : (List<?>) custom) {
					Map<?, ?> condition = (Map<?, ?>) item;
					String column = String.valueOf(condition.get("LHS")).toUpperCase();
					if (!columns.containsKey(column)) {
						continue;
					}
					String part = comparison(column, String.valueOf(condition.get("Operator")), condition.get("RHS"), params);
					expression = expression == null ? part : "(" + expression + ("OR".equals(condition.get("OR_CRIT")) ? " OR " : " AND ") + part + ")";
				}
				if (expression != null) {
					parts.add(expression);
				}
			}
			Object search = criteria.get("SEARCH_DATA");
			if (search instanceof JSONObject) {
				for (String key : ((JSONObject) search).keySet()) {
					if (columns.containsKey(key.toUpperCase())) {
						parts.add("LOWER(CAST(" + DEStore.ident(key) + " AS VARCHAR)) LIKE ?");
						params.add("%" + ((JSONObject) search).get(key).toString().toLowerCase() + "%");
					}
				}
			}
			return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
		}

		private String comparison(String column, String operator, Object value, List<Object> params) {
			String op = operator.toUpperCase();
			if (value == null) {
				return column + (op.contains("NOT") ? " IS NOT NULL" : " IS NULL");
			}
			if (op.contains("LIKE") || op.contains("CONTAINS")) {
				params.add("%" + value + "%");
				return column + (op.contains("NOT") ? " NOT LIKE ?" : " LIKE ?");
			}
			params.add(value);
			switch (op) {
			case "NOT_EQUAL":
				return column + " <> ?";
			case "GREATER_THAN":
				return column + " > ?";
			case "LESS_THAN":
				return column + " < ?";
			case "GREATER_EQUAL":
				return column + " >= ?";
			case "LESS_EQUAL":
				return column + " <= ?";
			default:
				return column + " = ?";
			}
		}

		private String orderBy(String repository, HashMap<String, Object> criteria) throws Exception {
			Object orderBy = criteria.get("${ORDER_BY}");
			if (!(orderBy instanceof Map)) {
				return "";
			}
			String column = String.valueOf(((Map<?, ?>) orderBy).get("sortColumn")).toUpperCase();
			if (!DEStore.columns(repository).containsKey(column)) {
				return "";
			}
			String order = String.valueOf(((Map<?, ?>) orderBy).get("sortOrder")).trim();
			boolean ascending = Arrays.asList("ASC", "TRUE", "1").contains(order.toUpperCase());
			return " ORDER BY " + column + (ascending ? " ASC" : " DESC");
		}

		private String limit(HashMap<String, Object> criteria) {
			Object limit = criteria.get("${LIMIT}");
			if (!(limit instanceof Map)) {
				return "";
			}
			long size = Long.parseLong(String.valueOf(((Map<?, ?>) limit).get("pageSize")).trim());
			long start = Long.parseLong(String.valueOf(((Map<?, ?>) limit).get("rowNumber")).trim());
			return " LIMIT " + Math.max(size, 1) + " OFFSET " + Math.max(start - 1, 0);
		}
	}
}
