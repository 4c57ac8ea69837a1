/*
 * Saves an endpoint configuration for WS-01, then captures the records sent to InternalAuditing's
 * logger while four operations run through the host. Each record's parameters are reduced to
 * severity, action type, message and technician, and compared in order. Only three entries are
 * expected, since the report view requested without HTTP_REQUEST adds none.
 */
package com.zennera.datasecurityplus.endpoint.modules.internalauditing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Queue;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import com.manageengine.fileauditplus.constants.TechnicianActionsConstants;
import com.manageengine.fileauditplus.objects.internalauditing.InternalAuditing;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import example.TestHost;
import org.junit.jupiter.api.Test;

/** The technician audit entries the module builds reach the host's internal auditing. */
class TechnicianAuditJobsTest {

	@Test
	void operationsWithAndWithoutSuccessAreAudited() throws Exception {
		assertTrue(TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-01\"],"
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}").contains("\"SUCCESS\":true"));
		// The record queue is taken after the configuration save, and the expected list holds no
		// entry for that save.
		Queue<LogRecord> audited = TestHost.logRecords(InternalAuditing.class);

		// Deleting default policy 1 is refused, with status "default" and no endpoints, and is
		// audited as a critical DELETE_FAIL.
		assertEquals("{\"endpointIDList\":[],\"status\":\"default\"}", TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"operation\":\"delete\",\"selectionList\":[1],\"HTTP_REQUEST\":\"admin\"}"));
		// guidToId supplies the device ID of WS-01 for the disable operation.
		TestHost.call("EndpointDevicesHandler.operateOnDevices {\"operation\":\"disable\",\"selectionList\":[" + EndpointManager.guidToId.get("guid-ws-01") + "],\"HTTP_REQUEST\":\"admin\"}");
		TestHost.call("EndpointReportViewManager.getViewResult {\"VIEW_ID\":11,\"USER_ID\":1,\"RETURN_TYPE\":2,\"HTTP_REQUEST\":\"admin\"}");
		// The same view request without HTTP_REQUEST adds no audit entry.
		TestHost.call("EndpointReportViewManager.getViewResult {\"VIEW_ID\":11,\"USER_ID\":1,\"RETURN_TYPE\":2}");

		// each entry as handed to InternalAuditing: severity, action type, message, technician
		List<List<Object>> entries = audited.stream().map(LogRecord::getParameters).map(p -> List.of(p[1], p[2], p[6], p[4])).collect(Collectors.toList());
		assertEquals(List.of(
				List.of(String.valueOf(InternalAuditing.SEVERITY_CRITICAL), String.valueOf(TechnicianActionsConstants.DELETE_FAIL), "Default 'dsp.endpoint.policy.default.name1' cannot be deleted: Policy", "admin"),
				List.of(String.valueOf(InternalAuditing.SEVERITY_ATTENTION), String.valueOf(TechnicianActionsConstants.UPDATE), "Workstation 'WS-01' disabled successfully", "admin"),
				List.of(String.valueOf(InternalAuditing.SEVERITY_CRITICAL), String.valueOf(TechnicianActionsConstants.READ), "Viewed the report 'dsp.endpoint.report.file_audit'", "admin")), entries);
	}
}
