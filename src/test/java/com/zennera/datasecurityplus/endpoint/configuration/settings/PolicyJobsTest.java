/*
 * Checks policy create, edit, list, view and bulk operations through TestHost.call. Setup
 * registers guid-ws-01 and guid-ws-02 in domain 1, and the tests move policies between them. save
 * adds empty incident and prevention lists, so callers supply only names, endpoints and audit
 * profiles. policyId reads the pick-list, and auditProfilesSentTo reads the profiles array in an
 * agent's sync details. Together the tests cover name normalising, duplicate refusal, endpoint
 * moves, how the default policy 1 is treated, and what a delete cleans up.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointSyncManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Policies as the web layer calls them. */
class PolicyJobsTest {

	/**
	 * Runs once before any test; both workstations go into domain 1 with no policies so each test
	 * can assign them itself.
	 */
	@BeforeAll
	static void endpoints() throws Exception {
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"HTTP_REQUEST\":\"admin\",\"isNew\":true,\"domainId\":1,"
				+ "\"selectedWorkstations\":[\"guid-ws-01\",\"guid-ws-02\"],\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}");
	}

	/**
	 * fields must not end with a comma, because the incident and prevention lists are appended
	 * after a comma of their own.
	 */
	private static JSONObject save(String fields) throws Exception {
		return new JSONObject(TestHost.call("EndpointPolicyHandler.savePolicyConfiguration {" + fields
				+ ",\"selectedIncidentProfileList\":[],\"selectedPreventionPoliciesList\":[]}"));
	}

	private static long policyId(String name) throws Exception {
		// Scans the pick-list and returns the first policy whose policyName matches exactly; no
		// match fails the test.
		for (Object policy : new JSONArray(TestHost.call("EndpointPolicyHandler.getPolicyListForList [0, false]"))) {
			if (((JSONObject) policy).getString("policyName").equals(name)) {
				return ((JSONObject) policy).getLong("policyId");
			}
		}
		throw new AssertionError("no policy " + name);
	}

	private static JSONArray auditProfilesSentTo(String endpointName) {
		// Resolves the endpoint name to its agent id and returns the audit profiles that agent is
		// sent.
		Long agentId = EndpointManager.getInstance().getConfiguredComputerRow(EndpointManager.getEndpointID(endpointName)).getLong("AGENT_ID");
		return EndpointSyncManager.getInstance().getSyncDetails(agentId).getJSONArray("profiles");
	}

	@Test
	void createAndEditPolicyReachesItsEndpoints() throws Exception {
		// "  Sales   Policy " is stored as "Sales Policy": the next line finds it only if the
		// outer spaces are trimmed and the inner run is collapsed to one. Audit profiles 1 and 3
		// are selected.
		assertTrue(save("\"isNew\":true,\"policyName\":\"  Sales   Policy \",\"policyDescription\":\"sales\",\"endpointsList\":[\"guid-ws-01\"],"
				+ "\"selectedAuditProfileList\":[1,3]").getBoolean("status"));
		long id = policyId("Sales Policy");
		assertTrue(auditProfilesSentTo("WS-01").toString().contains("\"profileId\":3"));

		// The edit moves the policy from guid-ws-01 to guid-ws-02 and replaces its audit profiles
		// with 4. The checks below expect WS-02 to get 4 and WS-01 to lose both 3 and 4.
		assertTrue(save("\"isNew\":false,\"policyId\":" + id + ",\"policyName\":\"Sales 2\",\"policyDescription\":\"moved\","
				+ "\"endpointsList\":[\"guid-ws-02\"],\"selectedAuditProfileList\":[4]").getBoolean("status"));
		JSONObject config = new JSONObject(TestHost.call("EndpointPolicyHandler.getPolicyConfiguration " + id));
		assertEquals("Sales 2", config.getString("policyName"));
		assertEquals("[\"guid-ws-02\"]", config.getJSONArray("endpointsList").toString());
		assertTrue(auditProfilesSentTo("WS-02").toString().contains("\"profileId\":4"));
		assertFalse(auditProfilesSentTo("WS-01").toString().contains("\"profileId\":3"));
		assertFalse(auditProfilesSentTo("WS-01").toString().contains("\"profileId\":4"), "WS-01, taken out of the policy, is not sent its profiles");
	}

	@Test
	void duplicateNamesAreRefusedAndTheDefaultPolicyKeepsItsName() throws Exception {
		save("\"isNew\":true,\"policyName\":\"Eng\",\"policyDescription\":\"e\",\"selectedAuditProfileList\":[]");
		save("\"isNew\":true,\"policyName\":\"Ops\",\"policyDescription\":\"o\",\"selectedAuditProfileList\":[]");
		// " eng " is refused with ERROR_MESSAGE 1 because of "Eng", so the name is trimmed and
		// compared without regard to case.
		assertEquals(1, save("\"isNew\":true,\"policyName\":\" eng \",\"policyDescription\":\"d\",\"selectedAuditProfileList\":[]").getInt("ERROR_MESSAGE"));
		// Renaming Ops to an existing name is refused on edit too, with ERROR_MESSAGE 1 and status
		// false.
		JSONObject rename = save("\"isNew\":false,\"policyId\":" + policyId("Ops") + ",\"policyName\":\"Eng\",\"policyDescription\":\"d\",\"selectedAuditProfileList\":[]");
		assertEquals(1, rename.getInt("ERROR_MESSAGE"));
		assertFalse(rename.getBoolean("status"));

		// Policy 1 is the default: the save reports success, but the next line shows its name
		// stays the stored key.
		assertTrue(save("\"isNew\":false,\"policyId\":1,\"policyName\":\"Mine\",\"policyDescription\":\"x\",\"selectedAuditProfileList\":[]").getBoolean("status"));
		assertEquals("dsp.endpoint.policy.default.name1", new JSONObject(TestHost.call("EndpointPolicyHandler.getPolicyConfiguration 1")).getString("policyName"));
	}

	@Test
	void disableEnableAndDeleteSkipTheDefault() throws Exception {
		save("\"isNew\":true,\"policyName\":\"Temp\",\"policyDescription\":\"t\",\"endpointsList\":[\"guid-ws-01\"],\"selectedAuditProfileList\":[]");
		long id = policyId("Temp");
		// A disable reply lists the endpoint ids it affects; only WS-01 is assigned to Temp, so
		// the list holds just that id.
		JSONObject disabled = new JSONObject(TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"HTTP_REQUEST\":\"admin\",\"operation\":\"disable\",\"selectionList\":[" + id + "]}"));
		assertEquals("true", disabled.getString("status"));
		assertEquals("[" + EndpointManager.getEndpointID("WS-01") + "]", disabled.getJSONArray("endpointIDList").toString());
		// Exactly one policy, the one just disabled, must come back with isDefault true.
		for (Object policy : new JSONArray(TestHost.call("EndpointPolicyHandler.getPolicyListForList [0, false]"))) {
			// a disabled policy is shown as isDefault in the pick-list
			assertEquals(((JSONObject) policy).getLong("policyId") == id, ((JSONObject) policy).getBoolean("isDefault"));
		}
		// Temp is enabled again before the delete below.
		assertEquals("true", new JSONObject(TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"HTTP_REQUEST\":\"admin\",\"operation\":\"enable\",\"selectionList\":[" + id + "]}")).getString("status"));

		// Selecting the default policy 1 with Temp makes the reply "default". The list check then
		// shows policy 1 kept and Temp deleted anyway.
		assertEquals("default", new JSONObject(TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"HTTP_REQUEST\":\"admin\",\"operation\":\"delete\",\"selectionList\":[1," + id + "]}")).getString("status"));
		String list = TestHost.call("EndpointPolicyHandler.getPolicyListForList [0, false]");
		// The comma after 1 stops ids such as 10 or 12 from satisfying the check.
		assertTrue(list.contains("\"policyId\":1,"));
		assertFalse(list.contains("\"policyName\":\"Temp\""));
	}

	@Test
	void aDeletedPolicyLeavesNoMappingBehind() throws Exception {
		// Group Lab in domain 2 holds guid-lab-1 and has policy 1 checked, so after the delete it
		// should still map to exactly that policy.
		TestHost.call("CustomGroupsHandler.saveGroupConfiguration {\"isOUCheck\":false,\"isNew\":true,\"domainId\":2,\"selectedWorkstations\":[\"guid-lab-1\"],\"groupName\":\"Lab\","
				+ "\"policies\":[{\"policyId\":1,\"isChecked\":true}],\"HTTP_REQUEST\":\"admin\"}");
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Lab");
		// Gone is mapped to an endpoint, to the group and to audit profile 2, so deleting it has
		// rows to clear in each place.
		save("\"isNew\":true,\"policyName\":\"Gone\",\"policyDescription\":\"g\",\"endpointsList\":[\"guid-ws-02\"],\"groupsList\":[" + groupId + "],\"selectedAuditProfileList\":[2]");
		long id = policyId("Gone");
		TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"HTTP_REQUEST\":\"admin\",\"operation\":\"delete\",\"selectionList\":[" + id + "]}");
		assertEquals(Set.of(1L), CustomGroupsHandler.getPolicyIdListForGroup(groupId));
		// The first row of the configured-groups table must report one applied policy, so the
		// deleted policy no longer counts.
		assertEquals(1, new JSONArray(TestHost.call("ConfiguredGroupsTable.getData {\"TABLE_ID\":52}")).getJSONObject(0).getInt("POLICIES_APPLIED"));
		// The sum is zero only if neither the endpoint mapping nor the profile mapping still has a
		// row for the deleted id.
		assertEquals(0, TestHost.count("SELECT COUNT(*) FROM DspEndpointPolicyMapping WHERE POLICY_ID = " + id) + TestHost.count("SELECT COUNT(*) FROM DspPolicyProfileMapping WHERE POLICY_ID = " + id));
	}

	@Test
	void policyTableAndEditorData() throws Exception {
		save("\"isNew\":true,\"policyName\":\"Table\",\"policyDescription\":\"t\",\"endpointsList\":[\"guid-ws-01\",\"guid-ws-02\"],\"selectedAuditProfileList\":[2]");
		int count = Integer.parseInt(TestHost.call("EndpointPolicyEmberTable.getCount {}"));
		JSONArray rows = new JSONArray(TestHost.call("EndpointPolicyEmberTable.getData {}"));
		assertEquals(count, rows.length());
		// The loop keeps the last row named Table. If there is none, row stays null and the device
		// count check throws a NullPointerException.
		JSONObject row = null;
		for (Object r : rows) {
			row = ((JSONObject) r).getString("POLICY_NAME").equals("Table") ? (JSONObject) r : row;
		}
		// Both workstations were assigned, so the table counts two configured devices.
		assertEquals(2, row.getInt("CONFIGURED_DEVICES"));

		JSONObject config = new JSONObject(TestHost.call("EndpointPolicyHandler.getPolicyConfiguration " + row.getLong("POLICY_ID")));
		// The first entry under key "3" of profileListMap must be audit profile 2, written with
		// its table prefix and marked checked because the policy selected it.
		JSONObject printerProfile = config.getJSONObject("profileListMap").getJSONObject("3").getJSONArray("profileList").getJSONObject(0);
		assertEquals("DspEndpointProfiles:2", printerProfile.getString("profileId"));
		assertTrue(printerProfile.getBoolean("isChecked"));
		assertEquals(2, config.getInt("endpointsListSize"));
		// Every policy in the pick-list is expected with isChecked true.
		for (Object policy : new JSONArray(TestHost.call("EndpointPolicyHandler.getPolicyListForList [0, false]"))) {
			assertTrue(((JSONObject) policy).getBoolean("isChecked"));
		}
	}
}
