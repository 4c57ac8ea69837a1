/* Host stand-in: minimal replacement for the host's XLSX exporter (hands the rows to Apache POI); not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DspXlsxExporter extends DspExporter {

	public DspXlsxExporter(ExportParams params) {
		super(params);
	}

	@Override
	protected void write(File file, ArrayList<HashMap<String, Object>> rows) throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
			String name = params.getTitle().replaceAll("[\\\\/?*\\[\\]:]", "_");
			Sheet sheet = workbook.createSheet(name.length() > 31 ? name.substring(0, 31) : name);
			Row header = sheet.createRow(0);
			for (int i = 0; i < columnList.size(); i++) {
				header.createCell(i).setCellValue(header(i));
			}
			int rowIndex = 1;
			for (HashMap<String, Object> values : rows) {
				Row row = sheet.createRow(rowIndex++);
				for (int i = 0; i < columnList.size(); i++) {
					Object value = values.get(columnList.get(i));
					Cell cell = row.createCell(i);
					String shown = text(columnList.get(i), value);
					if (value instanceof Number && shown.equals(value.toString())) {
						// a plain number (times are shown as text, as in the other formats)
						cell.setCellValue(((Number) value).doubleValue());
					} else if (value instanceof Boolean) {
						cell.setCellValue((Boolean) value);
					} else {
						cell.setCellValue(shown);
					}
				}
			}
			workbook.write(out);
		}
	}

	@Override
	protected String contentType() {
		return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	}
}
