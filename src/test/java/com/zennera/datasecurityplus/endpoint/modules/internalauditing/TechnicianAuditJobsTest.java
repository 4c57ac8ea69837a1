package com.zennera.datasecurityplus.endpoint.modules.internalauditing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.manageengine.fileauditplus.constants.TechnicianActionsConstants;
import com.manageengine.fileauditplus.objects.internalauditing.InternalAuditing;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import example.TestHost;
import org.junit.jupiter.api.Test;

/** J54: the technician audit entries the module builds reach the host's internal auditing. */
class TechnicianAuditJobsTest {

	/** Each entry as handed to InternalAuditing: severity, action type, message, technician. */
	private final List<List<Object>> entries = new ArrayList<>();

	private void record() {
		Logger.getLogger(InternalAuditing.class.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord logRecord) {
				Object[] p = logRecord.getParameters();
				entries.add(List.of(p[1], p[2], p[6], p[4]));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Test
	void j54OperationsWithAndWithoutSuccessAreAudited() throws Exception {
		assertTrue(TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-01\"],"
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}").contains("\"SUCCESS\":true"));
		record();

		assertEquals("{\"endpointIDList\":[],\"status\":\"default\"}", TestHost.call("EndpointPolicyHandler.OperateOnPolicies {\"operation\":\"delete\",\"selectionList\":[1],\"HTTP_REQUEST\":\"admin\"}"));
		TestHost.call("EndpointDevicesHandler.operateOnDevices {\"operation\":\"disable\",\"selectionList\":[" + EndpointManager.guidToId.get("guid-ws-01") + "],\"HTTP_REQUEST\":\"admin\"}");
		TestHost.call("EndpointReportViewManager.getViewResult {\"VIEW_ID\":11,\"USER_ID\":1,\"RETURN_TYPE\":2,\"HTTP_REQUEST\":\"admin\"}");
		TestHost.call("EndpointReportViewManager.getViewResult {\"VIEW_ID\":11,\"USER_ID\":1,\"RETURN_TYPE\":2}");

		assertEquals(List.of(
				List.of(String.valueOf(InternalAuditing.SEVERITY_CRITICAL), String.valueOf(TechnicianActionsConstants.DELETE_FAIL), "Default 'dsp.endpoint.policy.default.name1' cannot be deleted: Policy", "admin"),
				List.of(String.valueOf(InternalAuditing.SEVERITY_ATTENTION), String.valueOf(TechnicianActionsConstants.UPDATE), "Workstation 'WS-01' disabled successfully", "admin"),
				List.of(String.valueOf(InternalAuditing.SEVERITY_CRITICAL), String.valueOf(TechnicianActionsConstants.READ), "Viewed the report 'dsp.endpoint.report.file_audit'", "admin")), entries);
	}
}
