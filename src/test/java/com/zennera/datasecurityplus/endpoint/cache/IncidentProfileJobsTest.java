/*
 * Seeds incident profiles from an SQL script once before the tests, then checks how the module
 * lists them, caches them and sends them to a configured endpoint. The script writes one rule set
 * with one rule and two profiles of type 1, of which only 101 is enabled. A mapping includes the
 * rule set in profile 101. The tests reach the table and cache handlers through TestHost.call and
 * read the payload for the endpoint's agent back from EndpointSyncManager.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointSyncManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Incident profiles: rows the host incident framework keeps, shown and cached by the module. */
class IncidentProfileJobsTest {

	@BeforeAll
	static void incidents(@TempDir Path dir) throws Exception {
		Path sql = dir.resolve("incidents.sql");
		// Profile 101 is enabled and includes rule set 301 with its single delete rule, while 102
		// is disabled; the empty last element ends the script with a newline.
		Files.writeString(sql, String.join("\n",
				"INSERT INTO DspRuleSets (RULE_SET_ID, RULE_SET_NAME, MODIFICATION_TIME) VALUES (301, 'mass delete', 0);",
				"INSERT INTO DspRules (RULE_ID, RULE_SET_ID, RULE_VALUE) VALUES (302, 301, '{\"operation\":\"delete\"}');",
				"INSERT INTO DspIncidentProfiles (INCIDENT_ID, INCIDENT_NAME, INCIDENT_DESCRIPTION, PROFILE_TYPE_ID, SEVERITY_ID, SOURCE_ID, IS_ENABLED, IS_DEFAULT, MODIFICATION_TIME) VALUES (101, 'Mass delete', 'd', 1, 3, 1, TRUE, FALSE, 0);",
				"INSERT INTO DspIncidentProfiles (INCIDENT_ID, INCIDENT_NAME, INCIDENT_DESCRIPTION, PROFILE_TYPE_ID, SEVERITY_ID, SOURCE_ID, IS_ENABLED, IS_DEFAULT, MODIFICATION_TIME) VALUES (102, 'Print burst', 'p', 1, 1, 1, FALSE, FALSE, 0);",
				"INSERT INTO DspIncidentRuleSetMapping (INCIDENT_ID, RULE_SET_ID, IS_INCLUDE) VALUES (101, 301, TRUE);",
				""));
		// The sql command runs the script file. The workstation configured after it is the
		// endpoint the second test links its policy to.
		TestHost.call("sql " + sql);
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"HTTP_REQUEST\":\"admin\",\"isNew\":true,\"domainId\":1,"
				+ "\"selectedWorkstations\":[\"guid-ws-01\"],\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}");
	}

	@Test
	void incidentTableListsTheProfilesOfATypeWithoutTheFileCopyTab() throws Exception {
		// getData receives an empty input yet lists the type given to the getCount just before it,
		// so the two calls must keep this order. Type 1 lists both seeded profiles.
		int count = Integer.parseInt(TestHost.call("IncidentProfilesEmberTable.getCount {\"ProfileTypeId\":1}"));
		JSONArray rows = new JSONArray(TestHost.call("IncidentProfilesEmberTable.getData {}"));
		assertEquals(2, count);
		assertEquals(count, rows.length());
		assertTrue(rows.toString().contains("Mass delete"));
		// Type 2 also lists two rows, among them a default profile shown by its message key rather
		// than a plain name.
		assertEquals(2, Integer.parseInt(TestHost.call("IncidentProfilesEmberTable.getCount {\"ProfileTypeId\":2}")));
		assertTrue(new JSONArray(TestHost.call("IncidentProfilesEmberTable.getData {}")).toString().contains("dsp.endpoint.incident.default.usb_file_copy"));
	}

	@Test
	void linkedIncidentsAreCachedAndSentToTheEndpoint() throws Exception {
		// After the refresh, the incident map is keyed by the profile id as a string.
		TestHost.call("IncidentProfileCacheHandler.updateIncidentProfileCache null");
		assertEquals("Mass delete", new JSONObject(TestHost.call("IncidentProfileCacheHandler.getIncidentMap")).getString("101"));
		// The response type name USB_BLOCK is expected to resolve to id 3.
		assertEquals("3", TestHost.call("IncidentProfileCacheHandler.getResponseTypeId \"USB_BLOCK\""));
		// The policy selects ids 1, 101 and 102 for WS-01. Only the enabled 101 is expected to map
		// back to that endpoint, and the disabled 102 has no cached object.
		TestHost.call("EndpointPolicyHandler.savePolicyConfiguration {\"isNew\":true,\"policyName\":\"Alerts\",\"policyDescription\":\"a\",\"endpointsList\":[\"guid-ws-01\"],"
				+ "\"selectedAuditProfileList\":[],\"selectedIncidentProfileList\":[1,101,102],\"selectedPreventionPoliciesList\":[]}");
		Long endpointId = EndpointManager.getEndpointID("WS-01");
		assertEquals("[" + endpointId + "]", TestHost.call("IncidentProfileCacheHandler.getEndpointsForIncidentProfilesList [[101]]"));
		assertNull(IncidentProfileCacheHandler.getIncidentProfileObject(102L));

		// Rebuilding this map fills the details synced to the endpoint's agent. The type map holds
		// 101, its incidents carry the seeded rule JSON, and the disabled profile's name never
		// appears.
		TestHost.call("EndpointCacheHandler.updateIncidentToProfileTypeObjectMap");
		JSONObject sent = EndpointSyncManager.getInstance().getSyncDetails(EndpointManager.getInstance().getConfiguredComputerRow(endpointId).getLong("AGENT_ID"));
		assertTrue(sent.getJSONObject("incidentTypeMap").has("101"));
		String incidents = sent.getJSONArray("incidents").toString();
		assertTrue(incidents.contains("\"rules\":[{\"operation\":\"delete\"}]"));
		assertFalse(incidents.contains("Print burst"));

		// Once 101 is removed, the lookup returns null, which the host prints as the text null.
		TestHost.call("IncidentProfileCacheHandler.removeProfileIdFromCache [[101]]");
		assertEquals("null", TestHost.call("IncidentProfileCacheHandler.getIncidentProfileObject 101"));
	}
}
