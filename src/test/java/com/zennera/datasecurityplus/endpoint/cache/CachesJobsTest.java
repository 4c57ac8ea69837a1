/*
 * Checks that the in-memory device and policy caches and the configured-computer rows follow
 * changes made through the module's handlers and to directory rows. Each test configures endpoints
 * with commands through TestHost.call, then edits the computer table directly in SQL. It triggers
 * a directory update with updateADObjects so the module picks the edits up. The second test checks
 * that two computers trading names each keep their own share rows.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Set;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import example.TestHost;
import org.junit.jupiter.api.Test;

/** The caches loaded at start-up follow the changes made through the module's handlers and the directory. */
class CachesJobsTest {

	@Test
	void cachesFollowPolicyAndDirectoryChanges() throws Exception {
		assertTrue(TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-01\",\"guid-ws-03\"],"
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}").contains("\"SUCCESS\":true"));
		Long ws01 = EndpointManager.guidToId.get("guid-ws-01");
		Long ws03 = EndpointManager.guidToId.get("guid-ws-03");
		assertTrue(TestHost.call("EndpointPolicyHandler.savePolicyConfiguration {\"isNew\":true,\"policyName\":\"Sales policy\",\"policyDescription\":\"-\","
				+ "\"endpointsList\":[\"guid-ws-01\"],\"selectedAuditProfileList\":[],\"selectedIncidentProfileList\":[],\"selectedPreventionPoliciesList\":[]}").contains("\"status\":true"));
		// The save replies with a status only, so the new policy's id is read back from
		// DspEndpointPolicies by its name.
		Long policyId = CommonUtil.getPersistence().get("DspEndpointPolicies",
				new Criteria(Column.getColumn("DspEndpointPolicies", "POLICY_NAME"), "Sales policy", 0)).getFirstRow("DspEndpointPolicies").getLong("POLICY_ID");

		// Only ws-01 was put in the policy, so both directions hold just that pair: ws01 maps to
		// the one policy, and the policy maps back to ws01 alone, without ws-03.
		assertEquals(Set.of(policyId), DevicesCacheHandler.getPoliciesListForDevice(ws01));
		assertEquals(Set.of(ws01), PolicyCacheHandler.getAllEndpointsLinkedToPolicies(new java.util.HashSet<>(Set.of(policyId))));

		// The rename and the soft delete go straight into the computer table, so the endpoint rows
		// only change through the directory update that follows.
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("UPDATE DspComputerGeneralDetails SET NAME = 'WS-01A' WHERE OBJECT_GUID = 'guid-ws-01'");
			statement.execute("UPDATE DspComputerGeneralDetails SET IS_DELETED = TRUE WHERE OBJECT_GUID = 'guid-ws-03'");
		}
		// The first argument matches the domainId the computers were configured under. Afterwards
		// the endpoint row of ws01 carries the new name and the deleted computer's endpoint is
		// disabled.
		TestHost.call("EndpointADObjectsUpdateNotifier.updateADObjects [1, [{\"report_id\":210}]]");
		assertEquals("WS-01A", EndpointManager.getInstance().getConfiguredComputerRow(ws01).getString("ENDPOINT_NAME"));
		assertFalse(EndpointManager.getInstance().getConfiguredComputerRow(ws03).getBoolean("IS_ENABLED"));

		// Disabling the policy must empty both directions of the cache for it.
		TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"operation\":\"disable\",\"selectionList\":[" + policyId + "],\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(Set.of(), DevicesCacheHandler.getPoliciesListForDevice(ws01));
		assertEquals(Set.of(), PolicyCacheHandler.getAllEndpointsLinkedToPolicies(new java.util.HashSet<>(Set.of(policyId))));
	}

	@Test
	void swappedComputerNamesKeepEachOnesShareRows() throws Exception {
		assertTrue(TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":2,\"selectedWorkstations\":[\"guid-lab-1\",\"guid-lab-2\"],"
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}").contains("\"SUCCESS\":true"));
		TestHost.finish();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			// Each share is tied to its host by name, both under source 2: C:\One to LAB-1 and
			// C:\Two to LAB-2.
			statement.execute("INSERT INTO DspShareGeneralDetails (HOST_COMPUTER, SOURCE_ID, LOCAL_PATH) VALUES ('LAB-1', 2, 'C:\\One'), ('LAB-2', 2, 'C:\\Two')");
			// The CASE swaps both names in one statement: LAB-1 becomes LAB-2 and LAB-2 becomes
			// LAB-1.
			statement.execute("UPDATE DspComputerGeneralDetails SET NAME = CASE NAME WHEN 'LAB-1' THEN 'LAB-2' ELSE 'LAB-1' END WHERE NAME IN ('LAB-1', 'LAB-2')");
		}
		// After the update, the endpoint of guid-lab-1 bears the name LAB-2.
		TestHost.call("EndpointADObjectsUpdateNotifier.updateADObjects [2, [{\"report_id\":210}]]");
		assertEquals("LAB-2", EndpointManager.getInstance().getConfiguredComputerRow(EndpointManager.guidToId.get("guid-lab-1")).getString("ENDPOINT_NAME"));
		// Each share must have followed its own computer, with exactly one row each: C:\One now
		// under LAB-2 and C:\Two under LAB-1, neither merged nor duplicated.
		String shares = "SELECT COUNT(*) FROM DspShareGeneralDetails WHERE HOST_COMPUTER = '%s' AND LOCAL_PATH = '%s'";
		assertEquals(1, TestHost.count(String.format(shares, "LAB-2", "C:\\One")));
		assertEquals(1, TestHost.count(String.format(shares, "LAB-1", "C:\\Two")));
	}
}
