/* Host stand-in: shared part of the host's exporters (columns, output file and response); not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/** Writes the file named by the ExportParams, then copies it to the response when there is one. */
public abstract class DspExporter implements DspExportInterface {

	private static final Logger LOGGER = Logger.getLogger(DspExporter.class.getName());

	protected final ExportParams params;
	protected ArrayList<String> columnList;
	protected ArrayList<String> columnDisplayName;
	protected HashMap<String, Object> columnReturnType;
	protected int columnCount;

	protected DspExporter(ExportParams params) {
		this.params = params;
		this.columnList = params.getColumns() == null ? new ArrayList<>() : new ArrayList<>(params.getColumns());
		this.columnDisplayName = params.getDisplayNames() == null ? new ArrayList<>(columnList) : new ArrayList<>(params.getDisplayNames());
		this.columnReturnType = params.getReturnTypes() == null ? new HashMap<>() : params.getReturnTypes();
		this.columnCount = columnList.size();
	}

	@Override
	public ArrayList<String> getColumnList() {
		return columnList;
	}

	@Override
	public HashMap<String, Object> getColumnReturnType() {
		return columnReturnType;
	}

	@Override
	public ArrayList<String> getColumnDisplayName() {
		return columnDisplayName;
	}

	@Override
	public void setColumnList(ArrayList<String> columnList) {
		this.columnList = columnList;
	}

	@Override
	public void setColumnDisplayName(ArrayList<String> columnDisplayName) {
		this.columnDisplayName = columnDisplayName;
	}

	@Override
	public void setColumnReturnType(HashMap<String, Object> columnReturnType) {
		this.columnReturnType = columnReturnType;
	}

	@Override
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	@Override
	public void exportRows(ArrayList<HashMap<String, Object>> rows) throws Exception {
		File file = new File(params.getExportAbsFilePath());
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		write(file, rows);
		LOGGER.log(Level.INFO, "Exported {0} rows to {1}", new Object[] { rows.size(), file });
		HttpServletResponse response = params.getResponse();
		if (response != null) {
			response.setContentType(contentType());
			response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			Files.copy(file.toPath(), response.getOutputStream());
			response.getOutputStream().flush();
		}
	}

	protected abstract void write(File file, ArrayList<HashMap<String, Object>> rows) throws Exception;

	protected abstract String contentType();

	protected String header(int index) {
		return index < columnDisplayName.size() ? columnDisplayName.get(index) : columnList.get(index);
	}

	/** The shown text of a value: times (return type TIME or Timestamp, epoch ms) as ISO date-time. */
	protected String text(String column, Object value) {
		if (value == null) {
			return "";
		}
		Object type = columnReturnType.get(column);
		if (value instanceof Number && type != null && (type.toString().equalsIgnoreCase("TIME") || type.toString().equalsIgnoreCase("Timestamp"))) {
			return java.time.Instant.ofEpochMilli(((Number) value).longValue()).toString();
		}
		return value.toString();
	}
}
