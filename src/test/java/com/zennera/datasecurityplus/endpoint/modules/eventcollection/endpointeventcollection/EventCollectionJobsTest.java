/*
 * Checks the two ways reports come in and where they end up. processEvent takes a report directly,
 * and dumpEventToFile spools it to a file that is later loaded into the event store.
 * EndpointProcessTask is run in the test's own thread for the USB-incident and rejected-report
 * cases, and a malformed spool file must be moved aside. AttachmentCountProcessor is checked
 * directly on a Row. Endpoints WS-01 and WS-02 are configured once; their agent IDs sit in static
 * fields shared by all tests, so stored counts can build up across tests.
 */
package com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;
import com.zennera.datasecurityplus.endpoint.dumptode.EndpointDumpFileToDE;
import com.zennera.datasecurityplus.endpoint.object.eventvariables.AttachmentCountProcessor;

import example.TestHost;

/** Events in (pool and spool), spooled rows into the event store, attachment count. */
class EventCollectionJobsTest {

	/**
	 * Agent IDs of WS-01 and WS-02, sent as SERVER_ID to tie each report to its endpoint.
	 */
	private static long agentWs01;
	private static long agentWs02;

	@BeforeAll
	static void configureEndpoints() throws Exception {
		TestHost.call("EndpointManager.configureEndpoint {\"OBJECT_GUID\":\"guid-ws-01\",\"ENDPOINT_NAME\":\"WS-01\",\"SOURCE_ID\":1}");
		TestHost.call("EndpointManager.configureEndpoint {\"OBJECT_GUID\":\"guid-ws-02\",\"ENDPOINT_NAME\":\"WS-02\",\"SOURCE_ID\":1}");
		agentWs01 = TestHost.count("SELECT AGENT_ID FROM DspEndpointDetails WHERE OBJECT_GUID = 'guid-ws-01'");
		agentWs02 = TestHost.count("SELECT AGENT_ID FROM DspEndpointDetails WHERE OBJECT_GUID = 'guid-ws-02'");
	}

	@Test
	void eventsSentInAndSpooledReachTheEventStore() throws Exception {
		EndpointEventCollector collector = EndpointEventCollector.getInstance();
		// Two printer events for WS-01 go straight to the collector.
		collector.processEvent(report(agentWs01, "Printer", events(event(1, "PrinterName", "HP-1"), event(2, "PrinterName", "HP-2")), null));
		JSONObject mail = event(3, "MailUniqueId", 9001).put("Subject", "Q3")
				.put("Attachments", new JSONArray().put(new JSONObject().put("AttachmentName", "a.xlsx")).put(new JSONObject().put("AttachmentName", "b.pdf")));
		// The classification report is written to a spool file whose path is returned. It must lie
		// under server.home/Tmp and be gone once its rows are stored.
		String spooled = collector.dumpEventToFile(report(agentWs02, "Classification", events(mail, event(4, "ClassificationRule", "SSN")), null));
		assertTrue(spooled.startsWith(new File(System.getProperty("server.home"), "Tmp").getPath()));

		// Event index 4 has OriginatingTime 1760000000000 + 4 × 1000 = 1760000004000. It is the
		// latest event of the spooled report, so WS-02 reaching that LAST_EVENT_TIME shows the
		// spool file was processed.
		waitFor(() -> TestHost.count("SELECT COUNT(*) FROM DspEndpointPrinterAuditReport") == 2 && TestHost.count("SELECT COUNT(*) FROM DSPEmailAttachments") == 2
				&& TestHost.count("SELECT LAST_EVENT_TIME FROM DspEndpointDetails WHERE OBJECT_GUID = 'guid-ws-02'") == 1760000004000L);
		assertEquals(2, TestHost.count("SELECT COUNT(*) FROM DspEndpointPrinterAuditReport WHERE ENDPOINT_NAME = 'WS-01' AND PROFILE_ID = 2"));
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DSPEndpointClassificationReport WHERE ENDPOINT_NAME = 'WS-02'"));
		// The mail's two attachments are counted into NO_OF_ATTACHMENTS as the string "2".
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DSPEmailAuditReport WHERE MAIL_UNIQUE_ID = 9001 AND NO_OF_ATTACHMENTS = '2'"));
		assertFalse(new File(spooled).exists());
	}

	@Test
	void usbBlockIncidentIsStoredOnceWhicheverWayItArrives() throws Exception {
		// A USB block in ProfileEvent marked IsIncident produces one incident response row.
		JSONObject inProfileEvent = event(10, "USBBlockStatus", "Blocked").put("IsIncident", true).put("IncidentId", 1).put("DeviceName", "Kingston");
		runTask(report(agentWs01, "FileAudit", events(inProfileEvent), null));
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DSPEndpointIncidentResponseReport WHERE DEVICE_NAME = 'Kingston'"));
		JSONObject inIncidentEvent = event(11, "USBBlockStatus", "Blocked").put("IncidentId", 1).put("DeviceName", "SanDisk");
		JSONObject fileIncident = event(12, "IsIncident", true).put("IncidentId", 7).put("TUID", "555");
		// The second report puts a USB block under IncidentEvent and a file incident under
		// ProfileEvent.
		runTask(report(agentWs01, "FileAudit", events(fileIncident), events(inIncidentEvent)));

		// Each USB block is stored once, giving two Blocked rows. Only the file incident reaches
		// DspEndpointIncidentReport, and its TUID "555" is stored as the number 555.
		assertEquals(2, TestHost.count("SELECT COUNT(*) FROM DSPEndpointIncidentResponseReport WHERE USB_BLOCK_STATUS = 'Blocked'"));
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DspEndpointIncidentReport"));
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DspEndpointIncidentReport WHERE INCIDENT_ID = 7 AND TUID = 555"));
	}

	@Test
	void reportsTheCollectorCannotPlaceAreDropped() throws Exception {
		long before = TestHost.count("SELECT COUNT(*) FROM DspEndpointPrinterAuditReport");
		// An unknown agent ID and an unknown profile type are both dropped without adding printer
		// rows.
		runTask(report(99999L, "Printer", events(event(20, "PrinterName", "ghost")), null));
		runTask(report(agentWs01, "Bogus", events(event(21, "PrinterName", "ghost")), null));
		assertEquals(before, TestHost.count("SELECT COUNT(*) FROM DspEndpointPrinterAuditReport"));
		assertEquals(0, TestHost.count("SELECT COUNT(*) FROM DspEndpointPrinterAuditReport WHERE PRINTER_NAME = 'ghost'"));

		File spoolFolder = new File(System.getProperty("server.home"), "Tmp/endpoint_event_temp");
		// A spool file written by hand: metadata line, profile type line, then a line that is not
		// JSON. The collector is expected to move it into old_data with _Old appended.
		Files.writeString(new File(spoolFolder, "1size1temp.txt").toPath(), "{\"SERVER_ID\":1}\nPrinter\nnot json\n");
		File kept = new File(spoolFolder, "old_data/1size1temp.txt_Old");
		waitFor(kept::exists);
	}

	@Test
	void attachmentCountWithoutAttachmentsLeavesTheColumnAlone() {
		Row row = new Row("DSPEmailAuditReport");
		AttachmentCountProcessor processor = new AttachmentCountProcessor(row);
		// Without an Attachments key the processor returns false and leaves the column null. An
		// empty array returns true and writes "0".
		assertFalse(processor.processEventVariables(row, new JSONObject().put("MailUniqueId", 1)));
		assertEquals(null, row.get("NO_OF_ATTACHMENTS"));
		assertTrue(processor.processEventVariables(row, new JSONObject().put("Attachments", new JSONArray())));
		assertEquals("0", row.get("NO_OF_ATTACHMENTS"));
	}

	/** Runs one report in this thread, then waits until its rows are in the event store. */
	private static void runTask(HashMap<String, Object> report) throws Exception {
		// run() is called directly so the report is processed in this thread. awaitIdle then waits
		// for the dump into the event store to finish.
		new EndpointProcessTask(report, EndpointEventCollector.getInstance()).run();
		EndpointDumpFileToDE.getInstance().awaitIdle();
	}

	private static HashMap<String, Object> report(long agentId, String profileType, JSONArray profileEvents, JSONArray incidentEvents) {
		JSONObject reportData = new JSONObject();
		// Null arrays leave their key out of Report_Data entirely.
		if (profileEvents != null) {
			reportData.put("ProfileEvent", profileEvents);
		}
		if (incidentEvents != null) {
			reportData.put("IncidentEvent", incidentEvents);
		}
		HashMap<String, Object> report = new HashMap<>();
		report.put("Meta_Data", new JSONObject().put("SERVER_ID", agentId));
		report.put("ProfileType", profileType);
		report.put("Report_Data", reportData);
		return report;
	}

	private static JSONArray events(JSONObject... events) {
		return new JSONArray(events);
	}

	private static JSONObject event(int index, String key, Object value) {
		// OriginatingTime is 1760000000000 plus index seconds, for example index 4 gives
		// 1760000004000. UserName is alice for every event.
		return new JSONObject().put("OriginatingTime", 1760000000000L + index * 1000L).put("ProfileID", 2).put("ProfileName", "p")
				.put("UserName", "alice").put(key, value);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and fails the test if the condition is still false after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "condition not reached in 30 s");
			Thread.sleep(100);
		}
	}
}
