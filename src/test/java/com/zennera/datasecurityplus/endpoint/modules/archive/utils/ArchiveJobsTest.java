/*
 * Sends printer, USB-block and mail events through the event collector once, then drives the
 * archive, restore and retention utilities against the rows they leave. The archive test is one
 * ordered chain where each step relies on the one before: read defaults, reject a bad save, save
 * valid settings, archive, list the archived block, reload it. The retention test reads and
 * changes the settings of the other repositories, then counts which seeded rows survive.
 * printerRows counts printer rows through report view 12 instead of SQL, so it sees what the
 * report shows.
 */
package com.zennera.datasecurityplus.endpoint.modules.archive.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection.EndpointEventCollector;
import com.zennera.datasecurityplus.endpoint.modules.reports.EndpointReportViewManager;

import example.TestHost;

/** Archive settings and run, restore of archived events, retention of the other repositories. */
class ArchiveJobsTest {

	/**
	 * Milliseconds in one day, 86,400,000; dates events 100 days back and checks the five-day span
	 * after a reload.
	 */
	private static final long DAY = 24L * 3600000L;

	@Test
	void archivedEventsCanBeRestoredIntoTheReport(@TempDir Path archive) throws Exception {
		JSONObject settings = EndpointDEArchiveUtil.getArchiveSettings();
		// Events were stored before any test runs, so the second repository is expected to report
		// a positive size.
		assertEquals(6, settings.getJSONArray("repositories").length());
		assertTrue(settings.getJSONArray("repositories").getJSONObject(1).getLong("size") > 0);

		// A path that cannot be created is refused with ERROR true, and the printer retention is
		// checked next to stay at its default of 90, so a refused save changes nothing.
		JSONObject refused = EndpointDEArchiveUtil.setArchiveSettings("/proc/no-such/archive", repos(30, 500), 1500);
		assertEquals(true, refused.getBoolean("ERROR"));
		assertEquals(90, TestHost.count("SELECT RETENTION_DAYS FROM DspEndpointArchiveRepos WHERE REPO_NAME = 'DspEndpointPrinterAuditReport'"));
		// A one-entry array instead of the full six is expected to throw, not to return an ERROR
		// flag.
		assertThrows(Exception.class, () -> EndpointDEArchiveUtil.setArchiveSettings(archive.toString(), new JSONArray().put(repos(30, 500).get(0)), 1500));

		JSONObject saved = EndpointDEArchiveUtil.setArchiveSettings(archive.toString(), repos(30, 500), 1500);
		assertEquals(false, saved.getBoolean("ERROR"));
		// With repos(30, 500) the printer entry is enabled with 30 days; the web entry asked for
		// 500 days, yet its retention is checked next to stay at 90.
		assertEquals(30, TestHost.count("SELECT RETENTION_DAYS FROM DspEndpointArchiveRepos WHERE REPO_NAME = 'DspEndpointPrinterAuditReport' AND IS_ENABLED = TRUE"));
		assertEquals(90, TestHost.count("SELECT RETENTION_DAYS FROM DspEndpointArchiveRepos WHERE REPO_NAME = 'DspEndpointWebAuditReport'"));
		assertEquals(1500L, EndpointDEArchiveUtil.getArchiveConfig().get("PURGE_DAYS"));
		// Both seeded printer events are 100 days old, older than the 30-day limit, so two rows
		// can be archived.
		assertEquals(2, EndpointDEArchiveUtil.getArchiveAbleCount(repos(30, 500).getJSONObject(1)).getJSONObject("countDetails").getLong("ARCHIVE_COUNT"));

		// Archiving removes both printer rows from the report and records a LAST_ARCHIVE time in
		// the status.
		assertEquals(false, EndpointDEArchiveUtil.runArchiveNow("start").getBoolean("ERROR"));
		assertEquals(0, printerRows());
		assertTrue(EndpointDEArchiveUtil.getArchiveSettings().getJSONObject("lastArchiveStatus").has("LAST_ARCHIVE"));

		JSONObject restore = EndpointDERestoreArchiveUtil.getRestoreArchiveSettings();
		assertEquals(6, restore.getJSONArray("repositories").length());
		// Called with 3 here and with 2 after the load; the COUNT object shows one unloaded block
		// now and one loaded block then. The block's FILE_NAME names the file to load.
		JSONObject blocks = EndpointDERestoreArchiveUtil.getTableBlocks(3, "DspEndpointPrinterAuditReport", new JSONObject(), new JSONObject());
		assertEquals(1, blocks.getJSONObject("COUNT").getInt("unLoadedCount"));
		String file = blocks.getJSONObject("tableMap").getJSONArray("tableData").getJSONObject(0).getString("FILE_NAME");

		// After this call the loaded block's UNLOAD_TIME is expected to be 5 days past its
		// LOADED_TIME, that is 5 × 86,400,000 = 432,000,000 ms.
		EndpointDEArchiveUtil.saveDays(5, -1);
		assertEquals(false, EndpointDERestoreArchiveUtil.loadUnloadData(file, "load").getBoolean("ERROR"));
		// The load puts both archived printer rows back into the report.
		assertEquals(2, printerRows());
		JSONObject loaded = EndpointDERestoreArchiveUtil.getLoadedTimeInfo(file);
		assertEquals(5 * DAY, loaded.getLong("UNLOAD_TIME") - loaded.getLong("LOADED_TIME"));
		assertEquals(1, EndpointDERestoreArchiveUtil.getTableBlocks(2, "DspEndpointPrinterAuditReport", new JSONObject(), new JSONObject())
				.getJSONObject("COUNT").getInt("loadedCount"));
		// An unknown file name returns ERROR true instead of throwing.
		assertEquals(true, EndpointDERestoreArchiveUtil.loadUnloadData("no-such-file.zip", "load").getBoolean("ERROR"));
	}

	@Test
	void retentionClearsOldRowsOfTheOtherRepositories() throws Exception {
		// Defaults are 90 days with the policy off.
		JSONObject before = EndpointDERetentionUtil.getGenericDetails();
		assertEquals(90, before.getLong("retentionPolicyDays"));
		assertEquals(false, before.getBoolean("status"));

		// Setting 30 days and enabling the policy updates both rows of DspEndpointArchiveOthers.
		// Of the two seeded USB rows, the 100-day-old one is cleared and the current one stays.
		// The mail attachment, dated now, also stays.
		EndpointDERetentionUtil.setGenericDetails(30, true);
		assertEquals(2, TestHost.count("SELECT COUNT(*) FROM DspEndpointArchiveOthers WHERE RETENTION_POLICY_DAYS = 30 AND IS_ENABLED = TRUE"));
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DSPEndpointIncidentResponseReport"));
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DSPEmailAttachments"));
		JSONObject after = EndpointDERetentionUtil.getGenericDetails();
		assertEquals(30, after.getLong("retentionPolicyDays"));
		assertEquals(true, after.getBoolean("status"));
	}

	/** Two printer events 100 days old, a mail with an attachment now, a USB block 100 days old and one now; waits until stored. */
	@BeforeAll
	static void sendEvents() throws Exception {
		// The agent ID looked up next is what the collector expects as SERVER_ID in each report.
		TestHost.call("EndpointManager.configureEndpoint {\"OBJECT_GUID\":\"guid-ws-01\",\"ENDPOINT_NAME\":\"WS-01\",\"SOURCE_ID\":1}");
		long agent = TestHost.count("SELECT AGENT_ID FROM DspEndpointDetails WHERE OBJECT_GUID = 'guid-ws-01'");
		long old = System.currentTimeMillis() - 100 * DAY;
		// Two printer events one second apart, both 100 days old.
		JSONArray printed = new JSONArray().put(event(old).put("DocumentName", "a.pdf")).put(event(old + 1000).put("DocumentName", "b.pdf"));
		// USB blocks go under IncidentEvent: one 100 days old for retention to clear, one current
		// that must survive.
		JSONArray usb = new JSONArray().put(event(old).put("USBBlockStatus", "Blocked")).put(event(System.currentTimeMillis()).put("USBBlockStatus", "Blocked"));
		send(agent, "Printer", new JSONObject().put("ProfileEvent", printed).put("IncidentEvent", usb));
		JSONObject mail = event(System.currentTimeMillis()).put("MailUniqueId", 9001).put("Attachments", new JSONArray().put(new JSONObject().put("AttachmentName", "a.xlsx")));
		send(agent, "Classification", new JSONObject().put("ProfileEvent", new JSONArray().put(mail)));
		// processEvent returns before all rows are stored, so the loop polls every 100 ms for up
		// to 30 s, until two printer rows, two incident rows and one attachment are present.
		long end = System.currentTimeMillis() + 30000;
		while (printerRows() < 2 || TestHost.count("SELECT COUNT(*) FROM DSPEndpointIncidentResponseReport") < 2 || TestHost.count("SELECT COUNT(*) FROM DSPEmailAttachments") < 1) {
			assertTrue(System.currentTimeMillis() < end, "events not in the event store in 30 s");
			Thread.sleep(100);
		}
	}

	/**
	 * Builds the report shape the collector takes: Meta_Data carrying SERVER_ID, ProfileType, and
	 * Report_Data with the event arrays.
	 */
	private static void send(long agent, String profileType, JSONObject reportData) {
		HashMap<String, Object> report = new HashMap<>();
		report.put("Meta_Data", new JSONObject().put("SERVER_ID", agent));
		report.put("ProfileType", profileType);
		report.put("Report_Data", reportData);
		EndpointEventCollector.getInstance().processEvent(report);
	}

	private static JSONObject event(long time) {
		// Fields every seeded event shares; each carries IncidentId 1.
		return new JSONObject().put("OriginatingTime", time).put("ProfileID", 2).put("ProfileName", "p").put("IncidentId", 1);
	}

	/** The settings screen's array: printer with its own days, web with days out of range, the rest on their defaults. */
	private static JSONArray repos(long printerDays, long webDays) {
		JSONArray repos = new JSONArray();
		for (String repo : new String[] { "DSPEndpointAuditReport", "DspEndpointPrinterAuditReport", "DspEndpointWebAuditReport",
				"DSPEndpointClassificationReport", "DSPEmailAuditReport", "DspEndpointIncidentReport" }) {
			// Printer gets printerDays and web gets webDays; every other repository stays at 90.
			// isEnabled is true only when days differ from 90, so repos(30, 500) enables only
			// printer and web.
			long days = repo.equals("DspEndpointPrinterAuditReport") ? printerDays : repo.equals("DspEndpointWebAuditReport") ? webDays : 90;
			repos.put(new JSONObject().put("repoOriginal", repo).put("isEnabled", days != 90).put("days", days).put("defaultDays", 90));
		}
		return repos;
	}

	private static long printerRows() throws Exception {
		// View 12 with RETURN_TYPE 3 yields TotalCount, the number of printer rows the report
		// shows.
		return EndpointReportViewManager.getInstance().getViewResult(new JSONObject().put("VIEW_ID", 12).put("USER_ID", 1).put("RETURN_TYPE", 3))
				.getLong("TotalCount");
	}
}
