/*
 * Sends three printer events (the third under profile 99), a USB block and a mail with one
 * attachment once, and polls until they are stored. Each test then reads them back through
 * EndpointReportViewManager. View 12 is the printer report, view 20 the USB response report, and
 * view 15 gives attachment details when ENP_REPORT_TYPE is AttachmentDetails. Other tests cover
 * report details and inputs, export in four formats, cloning, and click counting through
 * EndpointMETracker. Calls made through TestHost.call return text, and failures show up as text
 * containing the exception name.
 */
package com.zennera.datasecurityplus.endpoint.modules.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection.EndpointEventCollector;

import example.TestHost;

/** Report details and inputs, view data, export, clone, click counts; on events sent in. */
class ReportJobsTest {

	@BeforeAll
	static void sendEvents() throws Exception {
		TestHost.call("EndpointManager.configureEndpoint {\"OBJECT_GUID\":\"guid-ws-01\",\"ENDPOINT_NAME\":\"WS-01\",\"SOURCE_ID\":1}");
		long agent = TestHost.count("SELECT AGENT_ID FROM DspEndpointDetails WHERE OBJECT_GUID = 'guid-ws-01'");
		JSONArray printed = new JSONArray();
		for (int i = 1; i <= 3; i++) {
			// Events i = 1..3 are one second apart. Only the third uses profile 99, so a profile
			// filter can pick it out alone.
			printed.put(new JSONObject().put("OriginatingTime", 1760000000000L + i * 1000).put("ProfileID", i == 3 ? 99 : 2).put("ProfileName", "p")
					.put("UserName", "alice").put("PrinterName", "HP-" + i).put("DocumentName", "doc-" + i + ".pdf"));
		}
		JSONArray usb = new JSONArray().put(new JSONObject().put("OriginatingTime", 1760000009000L).put("IncidentId", 1).put("USBBlockStatus", "Blocked")
				.put("DeviceName", "Kingston"));
		// The USB block is sent as an IncidentEvent inside the same printer report.
		EndpointEventCollector.getInstance().processEvent(report(agent, "Printer", new JSONObject().put("ProfileEvent", printed).put("IncidentEvent", usb)));
		JSONObject mail = new JSONObject().put("OriginatingTime", 1760000010000L).put("ProfileID", 2).put("ProfileName", "p").put("MailUniqueId", 9001)
				.put("Attachments", new JSONArray().put(new JSONObject().put("AttachmentName", "q3.xlsx").put("AttachmentSize", 2048)));
		EndpointEventCollector.getInstance().processEvent(report(agent, "Classification", new JSONObject().put("ProfileEvent", new JSONArray().put(mail))));
		// The collector stores events after processEvent returns, so the loop polls every 100 ms
		// for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (TestHost.count("SELECT COUNT(*) FROM DspEndpointPrinterAuditReport") < 3 || TestHost.count("SELECT COUNT(*) FROM DSPEndpointIncidentResponseReport") < 1
				|| TestHost.count("SELECT COUNT(*) FROM DSPEmailAttachments") < 1) {
			assertTrue(System.currentTimeMillis() < end, "events not in the event store in 30 s");
			Thread.sleep(100);
		}
	}

	@Test
	void reportDetailsInputsAndProfileLists() throws Exception {
		EndpointReportViewManager manager = EndpointReportViewManager.getInstance();
		// The printer report's first table view is view 12, marked default. Its inputs are keyed
		// by view ID "12", and its time period uses SET_1.
		JSONObject details = manager.getReportDetails(new JSONObject().put("REPORT_ID", "DspReports:REPORT_ID:DEP_2"));
		JSONObject view = details.getJSONArray("TABLE_VIEW").getJSONObject(0);
		assertEquals(12L, view.getLong("OBJECT_ID"));
		assertTrue(view.getBoolean("IS_DEFAULT_VIEW"));
		assertEquals("dsp.endpoint.report.printer", view.getString("REPORT_DISPLAY_NAME"));
		assertEquals("SET_1", details.getJSONObject("REPORT_INPUT_MAP").getJSONObject("12").getJSONObject("TIME_PERIOD").getString("SET_ID"));
		// Unknown report IDs come back as error text: JSONException for 99, NullPointerException
		// for 98 with isAlert.
		assertTrue(TestHost.call("EndpointReportViewManager.getReportDetails {\"REPORT_ID\":99}").contains("JSONException"));
		assertTrue(TestHost.call("EndpointReportViewManager.getReportDetails {\"REPORT_ID\":98,\"isAlert\":true}").contains("NullPointerException"));

		// The host takes the arguments as a JSON array: the tab object and a null second argument.
		JSONObject inputs = new JSONObject(TestHost.call("EndpointReportViewManager.getViewInputData [{\"TAB_ID\":\"DspTotalTabs:TAB_ID:DEP_1\"}, null]"));
		assertEquals(10L, inputs.getLong("USB_RESPONSE_REPORT"));
		assertTrue(inputs.getJSONArray("PROFILE_TYPE_LIST").toString().contains("\"OBJECT_ID\":3"));

		EndpointReportViewUtil util = EndpointReportViewUtil.getInstance();
		// Report 2 maps to profile type 3, and only profile 2 is listed for it.
		assertEquals(3L, util.getProfileTypeIdFromJson(new JSONObject().put("REPORT_ID", 2)));
		var profiles = util.getProfilesBasedOnReportId(new JSONObject().put("REPORT_ID", 2), new JSONObject());
		assertEquals(1, profiles.size());
		assertEquals(2L, profiles.get(0).get("OBJECT_ID"));
	}

	@Test
	void viewDataShowsTheEventsSentIn() throws Exception {
		EndpointReportViewManager manager = EndpointReportViewManager.getInstance();
		JSONObject table = manager.getViewResult(new JSONObject().put("VIEW_ID", 12).put("USER_ID", 1).put("RETURN_TYPE", 2));
		// Rows come newest first by OriginatingTime, so doc-3 leads. It is included even though
		// its profile is 99.
		assertEquals("[doc-3.pdf, doc-2.pdf, doc-1.pdf]", column(table.getJSONArray("tableDataList"), "DOCUMENT_NAME"));

		// PROFILE_CRITERIA with OBJECT_ID 99 keeps only doc-3.
		JSONObject profileOnly = manager.getViewResult(new JSONObject().put("VIEW_ID", 12).put("USER_ID", 1).put("RETURN_TYPE", 3)
				.put("PROFILE_CRITERIA", new JSONObject().put("OBJECT_ID", 99)));
		assertEquals("[doc-3.pdf]", column(profileOnly.getJSONArray("reportList"), "DOCUMENT_NAME"));

		JSONObject usb = manager.getViewResult(new JSONObject().put("VIEW_ID", 20).put("USER_ID", 1).put("RETURN_TYPE", 3));
		assertTrue(manager.getReportview(new JSONObject().put("VIEW_ID", 20)) instanceof USBResponseReportView);
		assertEquals("[Kingston]", column(usb.getJSONArray("reportList"), "DEVICE_NAME"));
		// The blocked USB event is shown with RESPONSE_ACTION true.
		assertEquals("[true]", column(usb.getJSONArray("reportList"), "RESPONSE_ACTION"));

		// ATTACHMENT_ID takes the mail's MailUniqueId 9001. The size shows up as the 2048 that was
		// sent.
		JSONObject attachments = manager.getViewResult(new JSONObject().put("VIEW_ID", 15).put("USER_ID", 1).put("RETURN_TYPE", 2)
				.put("ENP_REPORT_TYPE", "AttachmentDetails").put("ATTACHMENT_ID", 9001).put("PROFILE_CRITERIA", new JSONObject().put("OBJECT_ID", 2)));
		assertEquals("[q3.xlsx]", column(attachments.getJSONArray("tableDataList"), "ATTACHMENT_NAME"));
		assertEquals("[2048]", column(attachments.getJSONArray("tableDataList"), "ATTACHMENT_SIZE"));
	}

	@Test
	void attachmentDetailsNeedNoProfile() throws Exception {
		// The same request without PROFILE_CRITERIA still returns the attachment.
		JSONObject attachments = EndpointReportViewManager.getInstance().getViewResult(new JSONObject().put("VIEW_ID", 15).put("USER_ID", 1).put("RETURN_TYPE", 2)
				.put("ENP_REPORT_TYPE", "AttachmentDetails").put("ATTACHMENT_ID", 9001));
		assertEquals("[q3.xlsx]", column(attachments.getJSONArray("tableDataList"), "ATTACHMENT_NAME"));
	}

	@Test
	void exportWritesTheEventsInEachFormat(@TempDir Path folder) throws Exception {
		for (String format : new String[] { "pdf", "csv", "xlsx", "html" }) {
			File file = folder.resolve("printer." + format).toFile();
			// exportView writes to STORAGE_PATH and returns "null" through the host on success.
			assertEquals("null", TestHost.call("EndpointReportViewManager.exportView [\"admin\", null, " + new JSONObject().put("VIEW_ID", 12).put("USER_ID", 1)
					.put("FILE_FORMAT", format).put("STORAGE_PATH", file.getPath()) + "]"));
			String text;
			if (format.equals("pdf")) {
				try (PDDocument document = Loader.loadPDF(file)) {
					text = new PDFTextStripper().getText(document);
				}
			} else if (format.equals("xlsx")) {
				try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
					Sheet sheet = workbook.getSheetAt(0);
					// Row 0 is skipped. Column 4 of rows 1 and 3 must hold doc-3 and doc-1 between
					// them.
					text = sheet.getRow(1).getCell(4).getStringCellValue() + sheet.getRow(3).getCell(4).getStringCellValue();
				}
			} else {
				text = Files.readString(file.toPath());
			}
			assertTrue(text.contains("doc-3.pdf") && text.contains("doc-1.pdf"), format + ": " + text);
		}
		// An unsupported format "doc" with no STORAGE_PATH ends in a NullPointerException.
		assertTrue(TestHost.call("EndpointReportViewManager.exportView [\"admin\", null, {\"VIEW_ID\":12,\"USER_ID\":1,\"FILE_FORMAT\":\"doc\"}]")
				.contains("NullPointerException"));
	}

	@Test
	void cloneCopiesTheReportWithItsView() throws Exception {
		// Cloning report 2 is expected to add one report named with the printer_report_ prefix,
		// whose first view keeps the printer view's object name.
		EndpointReportViewManager.getInstance().cloneReport(2L);
		long clone = TestHost.count("SELECT REPORT_ID FROM DspReports WHERE REPORT_NAME LIKE 'printer_report_%'");
		JSONObject details = EndpointReportViewManager.getInstance().getReportDetails(new JSONObject().put("REPORT_ID", clone));
		assertEquals("dsp.endpoint.report.view.printer", details.getJSONArray("TABLE_VIEW").getJSONObject(0).getString("OBJECT_NAME"));
	}

	@Test
	void reportAndExportClicksAreCounted() throws Exception {
		// DATA_OBJECT is sent as a JSON string inside the JSON parameters, so it is quoted and
		// escaped.
		String dataObject = JSONObject.quote("{\"VIEW_ID\":12,\"USER_ID\":1}");
		TestHost.call("EndpointMETracker.updateUrlsWithParams {\"uri\":\"/endpoint/reports/getReports\",\"parameters\":{\"DATA_OBJECT\":" + dataObject + "}}");
		// A DATA_OBJECT that is not JSON, and a URI that is not a report or export, add no clicks.
		// Four calls therefore give two counted features: 4002 for viewing reports and 4102 for
		// exporting.
		TestHost.call("EndpointMETracker.updateUrlsWithParams {\"uri\":\"/endpoint/reports/getReports\",\"parameters\":{\"DATA_OBJECT\":\"not json\"}}");
		TestHost.call("EndpointMETracker.updateUrlsWithParams {\"uri\":\"/endpoint/reports/exportEnpAuditReport\",\"parameters\":{\"DATA_OBJECT\":" + dataObject + "}}");
		TestHost.call("EndpointMETracker.updateUrlsWithParams {\"uri\":\"/endpoint/settings\",\"parameters\":{\"DATA_OBJECT\":" + dataObject + "}}");
		assertEquals(1, TestHost.count("SELECT CLICK_COUNT FROM DspMETrackerClicks WHERE FEATURE_ID = 4002"));
		assertEquals(1, TestHost.count("SELECT CLICK_COUNT FROM DspMETrackerClicks WHERE FEATURE_ID = 4102"));
		assertEquals(2, TestHost.count("SELECT COUNT(*) FROM DspMETrackerClicks WHERE CLICK_COUNT > 0"));
	}

	/**
	 * Collects one field from each row with opt and returns them as a list string such as
	 * "[doc-3.pdf]".
	 */
	private static String column(JSONArray rows, String name) {
		JSONArray values = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			values.put(rows.getJSONObject(i).opt(name));
		}
		return values.toList().toString();
	}

	/**
	 * Builds the report shape the collector takes: Meta_Data with SERVER_ID, ProfileType and
	 * Report_Data.
	 */
	private static HashMap<String, Object> report(long agentId, String profileType, JSONObject reportData) {
		HashMap<String, Object> report = new HashMap<>();
		report.put("Meta_Data", new JSONObject().put("SERVER_ID", agentId));
		report.put("ProfileType", profileType);
		report.put("Report_Data", reportData);
		return report;
	}
}
