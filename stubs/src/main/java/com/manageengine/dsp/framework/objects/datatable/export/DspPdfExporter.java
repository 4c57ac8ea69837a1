/* Host stand-in: minimal replacement for the host's PDF exporter (hands the rows to PDFBox); not the module's code. */
package com.manageengine.dsp.framework.objects.datatable.export;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** One text line per row (columns separated by " | "), on landscape A4 pages. */
public class DspPdfExporter extends DspExporter {

	private static final float MARGIN = 36;
	private static final float LEADING = 11;
	private static final int MAX_CHARS = 160;

	public DspPdfExporter(ExportParams params) {
		super(params);
	}

	@Override
	protected void write(File file, ArrayList<HashMap<String, Object>> rows) throws Exception {
		ArrayList<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < columnList.size(); i++) {
			line.append(i > 0 ? " | " : "").append(header(i));
		}
		lines.add(line.toString());
		for (HashMap<String, Object> row : rows) {
			line.setLength(0);
			for (int i = 0; i < columnList.size(); i++) {
				line.append(i > 0 ? " | " : "").append(text(columnList.get(i), row.get(columnList.get(i))));
			}
			lines.add(line.toString());
		}
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
		PDRectangle size = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
		try (PDDocument document = new PDDocument()) {
			int index = 0;
			boolean first = true;
			while (first || index < lines.size()) {
				PDPage page = new PDPage(size);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					float y = size.getHeight() - MARGIN;
					content.beginText();
					content.newLineAtOffset(MARGIN, y);
					if (first) {
						content.setFont(bold, 12);
						content.showText(plain(params.getTitle()));
						content.newLineAtOffset(0, -2 * LEADING);
						y -= 2 * LEADING;
						first = false;
					}
					content.setFont(font, 8);
					while (index < lines.size() && y > MARGIN) {
						content.showText(plain(lines.get(index++)));
						content.newLineAtOffset(0, -LEADING);
						y -= LEADING;
					}
					content.endText();
				}
			}
			document.save(file);
		}
	}

	/** Text the standard font can show: printable ASCII, cut to one line. */
	private static String plain(String value) {
		String text = value.replaceAll("[^\\x20-\\x7E]", "?");
		return text.length() > MAX_CHARS ? text.substring(0, MAX_CHARS - 3) + "..." : text;
	}

	@Override
	protected String contentType() {
		return "application/pdf";
	}
}
