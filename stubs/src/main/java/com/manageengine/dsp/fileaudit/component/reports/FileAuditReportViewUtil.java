/* Host stand-in: minimal replacement for the host's report cloning helper; not the module's code. */
package com.manageengine.dsp.fileaudit.component.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dataengine.controller.DEStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * cloneDspReports copies a report: its DspReports row, its DspReportViews rows with their table, graph,
 * popup and input rows, under new ids from DSP_ID_SEQ (the copy's views read the same tables).
 */
public class FileAuditReportViewUtil {

	private static final String[] VIEW_CHILDREN = { "DspReportViewsTable", "DspReportViewsGraph", "DspReportViewsPopupView", "DspReportViewInputMapping" };

	public static DataObject cloneDspReports(Long reportId) throws Exception {
		DataObject clone = new WritableDataObject();
		List<LinkedHashMap<String, Object>> reports = select("DspReports", "REPORT_ID", reportId);
		if (reports.isEmpty()) {
			throw new IllegalArgumentException("No report " + reportId);
		}
		long newReportId = nextId();
		LinkedHashMap<String, Object> report = reports.get(0);
		report.put("REPORT_ID", newReportId);
		if (report.get("REPORT_NAME") != null) {
			report.put("REPORT_NAME", report.get("REPORT_NAME") + "_" + newReportId);
		}
		clone.addRow(row("DspReports", report));
		for (LinkedHashMap<String, Object> view : select("DspReportViews", "REPORT_ID", reportId)) {
			Object oldViewId = view.get("REPORT_VIEW_ID");
			long newViewId = nextId();
			view.put("REPORT_VIEW_ID", newViewId);
			view.put("REPORT_ID", newReportId);
			clone.addRow(row("DspReportViews", view));
			for (String child : VIEW_CHILDREN) {
				for (LinkedHashMap<String, Object> values : select(child, "REPORT_VIEW_ID", oldViewId)) {
					values.put("REPORT_VIEW_ID", newViewId);
					clone.addRow(row(child, values));
				}
			}
		}
		return clone;
	}

	private static List<LinkedHashMap<String, Object>> select(String table, String column, Object value) throws Exception {
		List<Object> params = new ArrayList<>();
		params.add(value);
		return DEStore.query("SELECT * FROM " + DEStore.ident(table) + " WHERE " + DEStore.ident(column) + " = ?", params);
	}

	private static Row row(String table, Map<String, Object> values) {
		Row row = new Row(table);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			row.set(entry.getKey(), entry.getValue());
		}
		return row;
	}

	private static long nextId() throws Exception {
		return DEStore.count("SELECT NEXT VALUE FOR DSP_ID_SEQ", null);
	}
}
