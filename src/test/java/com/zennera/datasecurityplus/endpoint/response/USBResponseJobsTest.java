/*
 * Drives the endpoint module's USB response commands through TestHost.call, which starts the
 * shared in-memory host once and passes each text command on. Before any test runs, workstation
 * WS-02 is configured and two BLOCKED USB incident rows are loaded for it. The tests then unblock
 * one row and read the report back, hold the agent to force late replies, send requests with no
 * agent or no response id, and read the one-shot block flag. All tests share endpointId and the
 * response manager's unblock table, so each test uses its own response id (501, 505, 503).
 */
package com.zennera.datasecurityplus.endpoint.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;


import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointSyncManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** USB unblock with the agent's callback, the USB block flag and the USB response report. */
class USBResponseJobsTest {

	private static Long endpointId;

	@BeforeAll
	static void endpointAndBlockEvents(@TempDir Path dir) throws Exception {
		// Configures the directory workstation guid-ws-02, so WS-02 has an endpoint id to look up
		// on the next line.
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"HTTP_REQUEST\":\"admin\",\"isNew\":true,\"domainId\":1,"
				+ "\"selectedWorkstations\":[\"guid-ws-02\"],\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}");
		endpointId = EndpointManager.getEndpointID("WS-02");
		// @TempDir gives a folder for the whole class; the host's "sql" command is handed the
		// script by its path.
		Path sql = dir.resolve("events.sql");
		String insert = "INSERT INTO DSPEndpointIncidentResponseReport (RESPONSE_ID, TIME_GENERATED, ENDPOINT_ID, ENDPOINT_NAME, INCIDENT_ID, INCIDENT_NAME, USB_BLOCK_STATUS, DEVICE_NAME) VALUES ";
		// Two rows for the same endpoint, response ids 501 and 504 at times 1000 and 2000, both
		// BLOCKED; the report test expects exactly these two rows back.
		Files.writeString(sql, insert + "(501, 1000, " + endpointId + ", 'WS-02', 1, 'usb', 'BLOCKED', 'Kingston');\n"
				+ insert + "(504, 2000, " + endpointId + ", 'WS-02', 1, 'usb', 'BLOCKED', 'SanDisk');\n");
		TestHost.call("sql " + sql);
	}

	/**
	 * Wraps the fields in one JSON object, sends it with user "tech1" as a two-element array
	 * argument, and parses the reply.
	 */
	private static JSONObject unblock(String fields) throws Exception {
		return new JSONObject(TestHost.call("USBResponseManager.sendUSBUnBlockResponse [{" + fields + "}, \"tech1\"]"));
	}

	@Test
	void unblockIsConfirmedByTheAgentAndShownInTheReport() throws Exception {
		// The Java literal holds two backslashes, which the JSON parser reads as one, so the
		// device instance is USBSTOR, one backslash, then the device name. Value 2 is the case
		// whose report status key is checked below.
		JSONObject done = unblock("\"responseId\":501,\"ENDPOINT_ID\":" + endpointId + ",\"usbUnBlockValue\":2,\"DeviceInstance\":\"USBSTOR\\\\KINGSTON\"");
		assertEquals("Success", done.getString("status"));
		// The table holds only 501, because the other tests assert that their ids (505, 503) never
		// enter it.
		assertEquals(1, USBResponseManager.getInstance().getUSBUnblockResponseTableInfo().size());

		JSONArray rows = new JSONObject(TestHost.call("EndpointReportViewManager.getViewResult {\"VIEW_ID\":20,\"USER_ID\":1,\"RETURN_TYPE\":2}")).getJSONArray("tableDataList");
		for (Object item : rows) {
			JSONObject row = (JSONObject) item;
			// Row 501 must show action "false", unblocker tech1 and a status key. Row 504 keeps
			// action "true" and has neither, and optString with a null default gives null when the
			// key is absent.
			boolean unblocked = row.getLong("RESPONSE_ID") == 501;
			assertEquals(unblocked ? "false" : "true", row.getString("RESPONSE_ACTION"));
			assertEquals(unblocked, row.has("UNBLOCKED_BY") && row.getString("UNBLOCKED_BY").equals("tech1"));
			assertEquals(unblocked ? "dsp.endpoint.response.usb_unblocked_via_only_connected_usb" : null, row.optString("USB_UNBLOCK_RESPONSE_STATUS", null));
		}
		// Checked after the loop so that an empty list fails here instead of passing the loop with
		// no checks.
		assertEquals(2, rows.length());
	}

	@Test
	void aReplyAfterTheWaitDoesNotConfirmTheNextUnblock() throws Exception {
		// The agent object found through WS-02's AGENT_ID; the test locks on this same object.
		AgentObject agent = AgentManager.getInstance().getAgentObject(EndpointManager.getInstance().getConfiguredComputerRow(endpointId).getLong("AGENT_ID"));
		String fields = "\"responseId\":505,\"ENDPOINT_ID\":" + endpointId + ",\"usbUnBlockValue\":1";
		// the agent takes one sync at a time, so while it is held each push, and the reply to it, comes after the five-second wait
		synchronized (agent) {
			// The request for 505 is sent while the lock is held, so it waits out the limit and
			// answers Failure.
			assertEquals("Failure", unblock(fields).getString("status"));
		}
		// Lets the held push and its late reply run before the second request for the same id.
		TestHost.finish();
		synchronized (agent) {
			assertEquals("Failure", unblock(fields).getString("status"), "the first request's late reply confirms no later one");
		}
		TestHost.finish();
		// Neither failed attempt leaves an entry for 505.
		assertFalse(USBResponseManager.getInstance().getUSBUnblockResponseTableInfo().containsKey("505"));
	}

	@Test
	void unblockFailsWithoutAnAgentOrAResponseId() throws Exception {
		// Endpoint 999 has no agent, so the answer is Rpcfail. The values are sent as strings
		// here, where the other tests send numbers.
		assertEquals("Rpcfail", unblock("\"responseId\":\"503\",\"ENDPOINT_ID\":\"999\",\"usbUnBlockValue\":\"1\"").getString("status"));
		// Without responseId the reply is an empty object.
		assertEquals("{}", unblock("\"ENDPOINT_ID\":\"" + endpointId + "\",\"usbUnBlockValue\":\"1\"").toString());
		assertFalse(USBResponseManager.getInstance().getUSBUnblockResponseTableInfo().containsKey("503"));
		Long agentId = EndpointManager.getInstance().getConfiguredComputerRow(endpointId).getLong("AGENT_ID");
		// Reading WS-02's sync details shows that the failed request for 999 queued nothing on
		// this agent.
		assertFalse(EndpointSyncManager.getInstance().getSyncDetails(agentId).has("usbUnBlockStatus"), "the Rpcfail unblock reaches no other endpoint");
	}

	@Test
	void blockFlagIsSentOnceWithTheNextConfiguration() throws Exception {
		Long agentId = EndpointManager.getInstance().getConfiguredComputerRow(endpointId).getLong("AGENT_ID");
		// Setting the flag queues usbBlockStatus for the configured agent.
		TestHost.call("EndpointConfigurationHandler.setBlockUSBResponse true");
		// optBoolean gives false when the key is absent, so this passes only if the flag is
		// present and true.
		assertTrue(EndpointSyncManager.getInstance().getSyncDetails(agentId).optBoolean("usbBlockStatus"));
		// The second read no longer has the key, so the first read used the flag up.
		assertFalse(EndpointSyncManager.getInstance().getSyncDetails(agentId).has("usbBlockStatus"));
	}
}
