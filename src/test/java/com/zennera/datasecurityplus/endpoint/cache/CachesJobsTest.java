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

/** J55: the caches loaded at start-up follow the changes made through the module's handlers and the directory. */
class CachesJobsTest {

	@Test
	void j55CachesFollowPolicyAndDirectoryChanges() throws Exception {
		assertTrue(TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-01\",\"guid-ws-03\"],"
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}").contains("\"SUCCESS\":true"));
		Long ws01 = EndpointManager.guidToId.get("guid-ws-01");
		Long ws03 = EndpointManager.guidToId.get("guid-ws-03");
		assertTrue(TestHost.call("EndpointPolicyHandler.savePolicyConfiguration {\"isNew\":true,\"policyName\":\"Sales policy\",\"policyDescription\":\"-\","
				+ "\"endpointsList\":[\"guid-ws-01\"],\"selectedAuditProfileList\":[],\"selectedIncidentProfileList\":[],\"selectedPreventionPoliciesList\":[]}").contains("\"status\":true"));
		Long policyId = CommonUtil.getPersistence().get("DspEndpointPolicies",
				new Criteria(Column.getColumn("DspEndpointPolicies", "POLICY_NAME"), "Sales policy", 0)).getFirstRow("DspEndpointPolicies").getLong("POLICY_ID");

		assertEquals(Set.of(policyId), DevicesCacheHandler.getPoliciesListForDevice(ws01));
		assertEquals(Set.of(ws01), PolicyCacheHandler.getAllEndpointsLinkedToPolicies(new java.util.HashSet<>(Set.of(policyId))));

		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("UPDATE DspComputerGeneralDetails SET NAME = 'WS-01A' WHERE OBJECT_GUID = 'guid-ws-01'");
			statement.execute("UPDATE DspComputerGeneralDetails SET IS_DELETED = TRUE WHERE OBJECT_GUID = 'guid-ws-03'");
		}
		TestHost.call("EndpointADObjectsUpdateNotifier.updateADObjects [1, [{\"report_id\":210}]]");
		assertEquals("WS-01A", EndpointManager.getInstance().getConfiguredComputerRow(ws01).getString("ENDPOINT_NAME"));
		assertFalse(EndpointManager.getInstance().getConfiguredComputerRow(ws03).getBoolean("IS_ENABLED"));

		TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"operation\":\"disable\",\"selectionList\":[" + policyId + "],\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(Set.of(), DevicesCacheHandler.getPoliciesListForDevice(ws01));
		assertEquals(Set.of(), PolicyCacheHandler.getAllEndpointsLinkedToPolicies(new java.util.HashSet<>(Set.of(policyId))));
	}
}
