/*
 * Walks endpoints through configuration, editing, enabling and disabling, deletion, the
 * workstation picker, agent auto-install and the seat limit. The tests run in a fixed order, each
 * building on the rows the earlier ones left. Commands go to the handlers as JSON text through
 * TestHost.call, and results are checked against DspEndpointDetails rows, the EndpointManager
 * maps, the device cache and the agent manager. Configuration pushes to agents are seen only in
 * the AgentObject log, which is captured at start and polled until the expected GUIDs appear. The
 * seat test runs last because it uses up every remaining seat.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Queue;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointAutoInstallManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Endpoints configured, edited, switched, deleted, listed and picked, from the start. Runs in order: seats last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EndpointDevicesJobsTest {

	/** What the host's agent stand-in logged. */
	private static Queue<LogRecord> agentLog;

	/**
	 * Starts the host before any test and keeps the queue of AgentObject log records, which fills
	 * as configurations go out.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
		agentLog = TestHost.logRecords(AgentObject.class);
	}

	private static JSONObject call(String line) throws Exception {
		return new JSONObject(TestHost.call(line));
	}

	/**
	 * Reads the GUID-to-id map, so a GUID never configured gives null.
	 */
	private static Long id(String guid) {
		return EndpointManager.guidToId.get(guid);
	}

	/**
	 * Builds a new-endpoint save for one domain with policy 1 checked and no custom folders; guids
	 * is a ready list of quoted GUIDs.
	 */
	private static String configure(int domainId, String guids) {
		return "EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":" + domainId + ",\"selectedWorkstations\":[" + guids
				+ "],\"policies\":[{\"policyId\":1,\"isChecked\":true}],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}";
	}

	/**
	 * Returns null when no endpoint row holds the GUID.
	 */
	private static Row endpointRow(String guid) throws Exception {
		return CommonUtil.getPersistence().get("DspEndpointDetails", new Criteria(Column.getColumn("DspEndpointDetails", "OBJECT_GUID"), guid, 0)).getFirstRow("DspEndpointDetails");
	}

	/** GUIDs of the agents a configuration was pushed to so far. */
	private static Set<String> pushed() {
		// The second log parameter of a push record is taken as the agent GUID, and the set counts
		// repeated pushes to one agent once.
		return agentLog.stream().filter(record -> record.getMessage().startsWith("Configuration sent"))
				.map(record -> String.valueOf(record.getParameters()[1])).collect(Collectors.toSet());
	}

	/**
	 * Polls every 20 ms for up to 10 seconds until every given GUID was pushed. It then asserts,
	 * so a push that never comes fails and lists the GUIDs seen.
	 */
	private static void awaitPushed(String... guids) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!pushed().containsAll(List.of(guids)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(pushed().containsAll(List.of(guids)), "pushed to " + pushed());
	}

	@Test
	@Order(1)
	void configureNewEndpointsThenEditOne() throws Exception {
		// Three GUIDs yield SuccessCount 2: guid-old-01 is a deleted computer, gets no endpoint
		// and stays out of the id map.
		JSONObject result = call(configure(1, "\"guid-ws-01\",\"guid-ws-02\",\"guid-old-01\""));
		assertEquals(new JSONObject("{\"SUCCESS\":true,\"SuccessCount\":2}").toMap(), result.toMap());
		assertNull(id("guid-old-01"), "a deleted computer is not configured");
		assertEquals(Set.of(1L), EndpointDevicesHandler.getInstance().getPoliciesForEndpoint(id("guid-ws-01")));
		assertTrue(endpointRow("guid-ws-02").getBoolean("IS_WORKSTATION"));
		assertTrue(AgentManager.getInstance().getAgentObject(endpointRow("guid-ws-02").getLong("AGENT_ID")) != null);
		awaitPushed("guid-ws-01", "guid-ws-02");

		// The edit unchecks policy 1 and adds one custom folder. The endpoint then has no policy
		// in the handler or the device cache, HAS_CUSTOM_OBJECTS is set and a
		// DspEndpointCustomFolders row exists.
		result = call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":false,\"endpointId\":" + id("guid-ws-01") + ",\"endpointName\":\"WS-01\","
				+ "\"policies\":[{\"policyId\":1,\"isChecked\":false}],\"HAS_CUSTOM_OBJECTS\":true,"
				+ "\"allObjectsList\":[{\"Local_Path\":\"C:\\\\Data\",\"currentLevel\":{\"OBJECT_ID\":-1},\"customLevel\":2}],\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(new JSONObject("{\"SUCCESS\":true,\"SuccessCount\":1}").toMap(), result.toMap());
		assertEquals(Set.of(), EndpointDevicesHandler.getInstance().getPoliciesForEndpoint(id("guid-ws-01")));
		assertTrue(endpointRow("guid-ws-01").getBoolean("HAS_CUSTOM_OBJECTS"));
		assertFalse(CommonUtil.getPersistence().get("DspEndpointCustomFolders", new Criteria(Column.getColumn("DspEndpointCustomFolders", "ENDPOINT_ID"), id("guid-ws-01"), 0)).isEmpty());
		assertEquals(Set.of(), DevicesCacheHandler.getPoliciesListForDevice(id("guid-ws-01")), "the device cache drops the policy taken away");
	}

	@Test
	@Order(2)
	void emptySelectionSeatLimitAndMissingKey() throws Exception {
		// An empty selection still succeeds, counting 0.
		assertEquals(new JSONObject("{\"SUCCESS\":true,\"SuccessCount\":0}").toMap(), call(configure(1, "")).toMap());
		int remaining = EndpointManager.getInstance().getRemainingEndpoints();
		int licenseCount = EndpointLicenseNotifier.getInstance().getLicenseCount();
		assertTrue(licenseCount < 55, "fewer seats than the 55 LAB computers");
		// isAllWorkstations on domain 2 asks for all 55 LAB computers, more than the seats. The
		// reply refuses with the totals and configures none, so lab-1 still has no id.
		JSONObject refused = call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":2,\"isAllWorkstations\":true,\"policies\":[],"
				+ "\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(new JSONObject().put("SUCCESS", false).put("canConfigure", false).put("totalCount", 55).put("licenseCount", licenseCount).put("remainingCount", remaining).toMap(), refused.toMap());
		assertNull(id("guid-lab-1"));
		// An edit sent without endpointId fails.
		assertFalse(call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":false,\"endpointName\":\"WS-01\",\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}").getBoolean("SUCCESS"));
	}

	@Test
	@Order(3)
	void configuredEndpointsTable() throws Exception {
		// Only WS-01 and WS-02 are configured by now, listed in that order. WS-02 is in no group,
		// runs policy 1 and its agent is running.
		assertEquals("2", TestHost.call("ConfiguredEndpointsEmberTable.getCount {\"TABLE_ID\":51}"));
		JSONArray rows = new JSONArray(TestHost.call("ConfiguredEndpointsEmberTable.getData {\"TABLE_ID\":51}"));
		assertEquals(2, rows.length());
		JSONObject second = rows.getJSONObject(1);
		assertEquals(List.of("WS-01", "WS-02"), List.of(rows.getJSONObject(0).getString("ENDPOINT_NAME"), second.getString("ENDPOINT_NAME")));
		assertEquals("-", second.getString("MEMBER_OF"));
		assertEquals(1, second.getInt("POLICIES_APPLIED"));
		assertEquals("RUNNING", second.getString("AGENT_STATUS"));
		assertTrue(second.getBoolean("IS_ENABLED"));
	}

	/**
	 * Collects the NAME of each picker row in the order returned.
	 */
	private static List<String> names(String clientInput) throws Exception {
		List<String> names = new ArrayList<>();
		new JSONArray(TestHost.call("WorkStationPopUpEmberTable.getData " + clientInput)).forEach(row -> names.add(((JSONObject) row).getString("NAME")));
		return names;
	}

	@Test
	@Order(4)
	void workstationPickerForEachPopupType() throws Exception {
		// The type key picks the list. With none, only unconfigured live computers appear; all
		// with SHOWDELETED adds the deleted one, and Configured shows the configured ones. Both
		// searches either set by any part of the name, whatever its case, and group shows all
		// three live computers.
		assertEquals(List.of("WS-03"), names("{\"TABLE_ID\":53,\"SOURCE_ID\":1}"));
		assertEquals(List.of("OLD-01", "WS-03"), names("{\"TABLE_ID\":53,\"SOURCE_ID\":1,\"type\":\"all\",\"SHOWDELETED\":true}"));
		assertEquals(List.of("WS-01", "WS-02"), names("{\"TABLE_ID\":53,\"SOURCE_ID\":1,\"type\":\"Configured\"}"));
		assertEquals(List.of("WS-02"), names("{\"TABLE_ID\":53,\"SOURCE_ID\":1,\"type\":\"Both\",\"SEARCH_DATA\":{\"NAME\":\"ws-02\"}}"));
		assertEquals(List.of("WS-02"), names("{\"TABLE_ID\":53,\"SOURCE_ID\":1,\"type\":\"Both\",\"SEARCH_DATA\":{\"NAME\":\"02\"}}"), "part of the name");
		assertEquals(List.of(), names("{\"TABLE_ID\":53,\"SOURCE_ID\":2,\"type\":\"other\"}"));
		assertEquals(List.of("WS-01", "WS-02", "WS-03"), names("{\"TABLE_ID\":53,\"SOURCE_ID\":1,\"type\":\"group\"}"));
		assertTrue(names("{\"TABLE_ID\":53,\"SOURCE_ID\":1,\"type\":\"edit_group77\"}").contains("WS-03"));
		// Source 2 counts all 55 LAB computers, although type other lists none.
		assertEquals("55", TestHost.call("WorkStationPopUpEmberTable.getCount {\"TABLE_ID\":53,\"SOURCE_ID\":2}"));
		// The text after edit_group must be a number: X makes the reply carry a
		// NumberFormatException.
		assertTrue(TestHost.call("WorkStationPopUpEmberTable.getData {\"TABLE_ID\":53,\"SOURCE_ID\":1,\"type\":\"edit_groupX\"}").contains("NumberFormatException"));
	}

	@Test
	@Order(5)
	void enableDisableDelete() throws Exception {
		// Two LAB computers are configured to enable, disable and delete; lab-2's agent id is kept
		// before its row goes.
		call(configure(2, "\"guid-lab-1\",\"guid-lab-2\""));
		Long lab1 = id("guid-lab-1");
		Long lab2 = id("guid-lab-2");
		Long agent2 = endpointRow("guid-lab-2").getLong("AGENT_ID");
		assertEquals(new JSONObject("{\"STATUS\":\"true\",\"containsIsDelete\":false,\"operateOnCount\":1}").toMap(),
				call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + lab1 + "],\"operation\":\"disable\",\"HTTP_REQUEST\":\"admin\"}").toMap());
		assertFalse(endpointRow("guid-lab-1").getBoolean("IS_ENABLED"));
		assertFalse(EndpointManager.configuredComputersList.get(lab1).getBoolean("IS_ENABLED"));
		// Id 999 is ignored, so operateOnCount stays 1.
		assertEquals(new JSONObject("{\"STATUS\":\"true\",\"containsIsDelete\":false,\"operateOnCount\":1}").toMap(),
				call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + lab1 + ",999],\"operation\":\"enable\",\"HTTP_REQUEST\":\"admin\"}").toMap());
		assertTrue(endpointRow("guid-lab-1").getBoolean("IS_ENABLED"));

		// Deleting lab-2 removes its row and, with no module left on it, its agent.
		assertEquals(new JSONObject("{\"STATUS\":\"true\",\"containsIsDelete\":false,\"operateOnCount\":1}").toMap(),
				call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + lab2 + "],\"operation\":\"delete\",\"HTTP_REQUEST\":\"admin\"}").toMap());
		assertNull(endpointRow("guid-lab-2"));
		assertNull(AgentManager.getInstance().getAgentObject(agent2), "agent left with no module is removed");

		// With only the unknown id the status is false, and an unknown operation counts nothing.
		assertEquals("false", call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[999],\"operation\":\"disable\"}").getString("STATUS"));
		assertEquals(0, call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + lab1 + "],\"operation\":\"pause\"}").getInt("operateOnCount"));
		assertEquals(Set.of(), DevicesCacheHandler.getPoliciesListForDevice(lab2), "the deleted endpoint leaves the device cache");
	}

	@Test
	@Order(6)
	void agentAutoInstall() throws Exception {
		// The agent is registered for the module first. configureEndpoint then creates the ws-03
		// endpoint with that agent and the checked policies, here policy 1.
		Long agentId = AgentManager.getInstance().configureAgent("guid-ws-03", EndpointConstants.MODULE_ID, true);
		EndpointAutoInstallManager.getInstance().configureEndpoint(AgentManager.getInstance().getAgentObject(agentId), "guid-ws-03", "EXAMPLE", null);
		Long ws03 = id("guid-ws-03");
		assertEquals(agentId, endpointRow("guid-ws-03").getLong("AGENT_ID"));
		assertEquals(Set.of(1L), EndpointDevicesHandler.getInstance().getPoliciesForEndpoint(ws03), "every policy the list checks");

		// A pending auto-install GUID is kept both in memory and as one DspEndpointAutoInstallInfo
		// row, and deleting its endpoint clears both.
		EndpointAutoInstallManager.getInstance().addAutoInstallEndpoint(ws03, "WS-03", "guid-ws-03");
		assertTrue(EndpointAutoInstallManager.isGuidExists("guid-ws-03"));
		assertEquals(1, CommonUtil.getPersistence().get("DspEndpointAutoInstallInfo", (Criteria) null).size("DspEndpointAutoInstallInfo"));
		call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + ws03 + "],\"operation\":\"delete\",\"HTTP_REQUEST\":\"admin\"}");
		assertFalse(EndpointAutoInstallManager.isGuidExists("guid-ws-03"));
		assertTrue(CommonUtil.getPersistence().get("DspEndpointAutoInstallInfo", (Criteria) null).isEmpty());

		// another endpoint's delete keeps a pending GUID whose row stays, found again after the set is loaded from the table
		EndpointAutoInstallManager.getInstance().addAutoInstallEndpoint(9004L, "WS-04", "guid-ws-04");
		// The lab-1 delete must leave the entry for guid-ws-04 in place.
		call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + id("guid-lab-1") + "],\"operation\":\"delete\",\"HTTP_REQUEST\":\"admin\"}");
		assertTrue(EndpointAutoInstallManager.isGuidExists("guid-ws-04"));
	}

	@Test
	@Order(7)
	void seatsRunOut() throws Exception {
		StringBuilder guids = new StringBuilder();
		// Configures exactly the remaining seats from lab-6 upwards, so 3 remaining gives lab-6,
		// lab-7 and lab-8. Afterwards lab-5 asks for one seat and is refused with totalCount 1 and
		// remainingCount 0.
		int remaining = EndpointManager.getInstance().getRemainingEndpoints();
		for (int i = 6; i < 6 + remaining; i++) {
			guids.append(guids.length() > 0 ? "," : "").append("\"guid-lab-").append(i).append('"');
		}
		call(configure(2, guids.toString()));
		assertEquals(0, EndpointManager.getInstance().getRemainingEndpoints());
		JSONObject full = call(configure(2, "\"guid-lab-5\""));
		assertEquals(List.of(false, 1, 0), List.of(full.getBoolean("SUCCESS"), full.getInt("totalCount"), full.getInt("remainingCount")));

		// Disabling three endpoints frees three seats, and lab-5 takes one. Enabling the three
		// again fits only two, reported with the partial-limit key and a count of 2; a repeat
		// finds none free, so lab-8 stays disabled.
		String three = id("guid-lab-6") + "," + id("guid-lab-7") + "," + id("guid-lab-8");
		call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + three + "],\"operation\":\"disable\",\"HTTP_REQUEST\":\"admin\"}");
		assertTrue(call(configure(2, "\"guid-lab-5\"")).getBoolean("SUCCESS"));
		JSONObject partial = call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + three + "],\"operation\":\"enable\",\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(List.of("dsp.config.endpoint.endpoint_auditing_enable_failure_license_limit", 2), List.of(partial.getString("STATUS"), partial.getInt("operateOnCount")));
		JSONObject none = call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + three + "],\"operation\":\"enable\",\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(List.of("dsp.endpoint.license.license_limit_exceeded", 0), List.of(none.getString("STATUS"), none.getInt("operateOnCount")));
		assertFalse(endpointRow("guid-lab-8").getBoolean("IS_ENABLED"));

		// the device cache as the start loads it, with guid-lab-8 disabled
		DevicesCacheHandler.deviceIdToPoliciesIdListMap.clear();
		// Clearing the map and loading with null rebuilds the cache as at start-up. Its total must
		// equal the configured table count, disabled lab-8 included.
		DevicesCacheHandler.updateDevicesCache(null);
		assertEquals(TestHost.call("ConfiguredEndpointsEmberTable.getCount {\"TABLE_ID\":51}"), String.valueOf(DevicesCacheHandler.getTotalDevicesCount()), "every configured endpoint is counted");
	}
}
