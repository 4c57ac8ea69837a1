/* Host stand-in: minimal replacement for the host's HTML exporter; not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

public class DspHtmlExporter extends DspExporter {

	public DspHtmlExporter(ExportParams params) {
		super(params);
	}

	@Override
	protected void write(File file, ArrayList<HashMap<String, Object>> rows) throws Exception {
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
			out.println("<!DOCTYPE html>");
			out.println("<html><head><meta charset=\"UTF-8\"><title>" + escape(params.getTitle()) + "</title></head><body>");
			out.println("<h1>" + escape(params.getTitle()) + "</h1>");
			if (params.getAnnotation() != null) {
				out.println("<p>" + escape(params.getAnnotation()) + "</p>");
			}
			out.println("<table border=\"1\">");
			StringBuilder line = new StringBuilder("<tr>");
			for (int i = 0; i < columnList.size(); i++) {
				line.append("<th>").append(escape(header(i))).append("</th>");
			}
			out.println(line.append("</tr>"));
			for (HashMap<String, Object> row : rows) {
				line.setLength(0);
				line.append("<tr>");
				for (String column : columnList) {
					line.append("<td>").append(escape(text(column, row.get(column)))).append("</td>");
				}
				out.println(line.append("</tr>"));
			}
			out.println("</table></body></html>");
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	protected String contentType() {
		return "text/html";
	}
}
