/* Host stand-in: minimal replacement for the host's CSV exporter; not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

public class DspCsvExporter extends DspExporter {

	public DspCsvExporter(ExportParams params) {
		super(params);
	}

	@Override
	protected void write(File file, ArrayList<HashMap<String, Object>> rows) throws Exception {
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < columnList.size(); i++) {
				line.append(i > 0 ? "," : "").append(quote(header(i)));
			}
			out.println(line);
			for (HashMap<String, Object> row : rows) {
				line.setLength(0);
				for (int i = 0; i < columnList.size(); i++) {
					line.append(i > 0 ? "," : "").append(quote(text(columnList.get(i), row.get(columnList.get(i)))));
				}
				out.println(line);
			}
		}
	}

	private static String quote(String value) {
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	@Override
	protected String contentType() {
		return "text/csv";
	}
}
