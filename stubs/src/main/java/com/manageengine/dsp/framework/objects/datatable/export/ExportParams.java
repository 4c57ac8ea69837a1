/* Host stand-in: minimal replacement for the host's export parameters; not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

/** What to export (format, title, columns) and where to (a file; also the response when there is one). */
public class ExportParams {

	private final String exportFormat;
	private final String title;
	private final String annotation;
	private final ArrayList<String> columns;
	private final HashMap<String, Object> returnTypes;
	private ArrayList<String> displayNames;
	private String exportAbsFilePath;
	private HttpServletResponse response;

	public ExportParams(String exportFormat, String title, String annotation, ArrayList<String> columns, HashMap<String, Object> returnTypes) {
		this.exportFormat = exportFormat == null ? "csv" : exportFormat;
		this.title = title == null ? "report" : title;
		this.annotation = annotation;
		this.columns = columns;
		this.returnTypes = returnTypes;
		String safeName = this.title.replaceAll("[^A-Za-z0-9._-]", "_");
		File folder = new File(System.getProperty("server.home", "."), "Exports");
		this.exportAbsFilePath = new File(folder, safeName + "-" + System.currentTimeMillis() + "." + getExtension()).getAbsolutePath();
	}

	public String getExportFormat() {
		return exportFormat;
	}

	public void setExportAbsFilePath(String exportAbsFilePath) {
		this.exportAbsFilePath = exportAbsFilePath;
	}

	public String getExportAbsFilePath() {
		return exportAbsFilePath;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/** Host side: the column headings (default: the column names). */
	public void setDisplayNames(ArrayList<String> displayNames) {
		this.displayNames = displayNames;
	}

	public ArrayList<String> getDisplayNames() {
		return displayNames;
	}

	public String getTitle() {
		return title;
	}

	public String getAnnotation() {
		return annotation;
	}

	public ArrayList<String> getColumns() {
		return columns;
	}

	public HashMap<String, Object> getReturnTypes() {
		return returnTypes;
	}

	/** pdf, csv, xlsx or html, from the format text. */
	public String getExtension() {
		String format = exportFormat.toLowerCase();
		for (String extension : new String[] { "pdf", "xlsx", "html", "csv" }) {
			if (format.contains(extension)) {
				return extension;
			}
		}
		return "csv";
	}
}
