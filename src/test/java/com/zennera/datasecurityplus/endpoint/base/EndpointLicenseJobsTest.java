/*
 * Drives the licence notifier through a full seat cycle on the running test host. Every
 * complementary seat is filled with LAB computers. A direct SQL update then enables one endpoint
 * too many, and reading the licence details is expected to disable the surplus one and report it
 * to the host. Handlers are reached by text commands through TestHost.call, while counts and
 * statuses are read from the EndpointManager and notifier singletons, so each assertion depends on
 * the steps before it.
 */
package com.zennera.datasecurityplus.endpoint.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.dsp.framework.constants.ConfigurationStatus;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The complementary seat count, surplus endpoints disabled, and the disabled ones reported to the host. */
class EndpointLicenseJobsTest {

	@Test
	void surplusEndpointsAreDisabledAndReported() throws Exception {
		TestHost.start();
		EndpointLicenseNotifier notifier = EndpointLicenseNotifier.getInstance();
		// no licence property in the host: the module's complementary count, fewer than the 55 LAB computers
		int seats = notifier.getLicenseCount();
		// Both bounds are needed: at least one seat makes guid-lab-1 exist for the later steps,
		// and fewer than 55 lets the LAB computers fill every seat.
		assertTrue(seats > 0 && seats < 55, "complementary count " + seats);
		StringBuilder guids = new StringBuilder();
		// Builds the quoted GUID list with a comma before every entry but the first; for seats = 3
		// it gives "guid-lab-1","guid-lab-2","guid-lab-3".
		for (int i = 1; i <= seats; i++) {
			guids.append(i > 1 ? "," : "").append("\"guid-lab-").append(i).append('"');
		}
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":2,\"selectedWorkstations\":[" + guids
				+ "],\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(seats, EndpointManager.getInstance().noOfLicensedEndpoints());
		// With every seat taken, nothing is left and nothing has been disabled yet, so the host's
		// disabled-server list is empty.
		assertEquals(0, EndpointManager.getInstance().getRemainingEndpoints());
		assertEquals("{\"SERVER_LIST\":[]}", TestHost.call("EndpointProductNotification.getDisbaledServerDetails"));

		// one more endpoint, enabled in the database as an earlier licence left it
		Long lab1 = EndpointManager.guidToId.get("guid-lab-1");
		// Disabling lab-1 frees the one seat the domain 1 workstation then takes. The SQL update
		// re-enables every row behind the handlers' back, leaving seats + 1 enabled endpoints.
		TestHost.call("EndpointDevicesHandler.operateOnDevices {\"selectionList\":[" + lab1 + "],\"operation\":\"disable\",\"HTTP_REQUEST\":\"admin\"}");
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-01\"],\"policies\":[],"
				+ "\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}");
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("UPDATE DspEndpointDetails SET IS_ENABLED = TRUE");
		}
		// Reloading the cached list is what makes the SQL change visible here: the licensed count
		// then reads seats + 1.
		EndpointManager.getInstance().updateConfiguredComputersList(false);
		assertEquals(seats + 1, EndpointManager.getInstance().noOfLicensedEndpoints());

		// Fetching the licence details is the step expected to disable the surplus endpoint.
		// Afterwards the free and in-use values both equal seats, the licensed count falls back to
		// seats, and no seat is left to hand out.
		String details = notifier.getLicenseDetial().toString();
		assertTrue(details.contains("\"freeOrTrialValue\":" + seats) && details.contains("\"inUseValue\":" + seats), details);
		assertEquals(seats, EndpointManager.getInstance().noOfLicensedEndpoints(), "the surplus endpoint is disabled");
		assertFalse(notifier.checkEndpointLicense(), "at the limit");
		assertTrue(notifier.updateLicense());

		// Exactly one server is reported as disabled, but which of ws-01 and lab-1 it is isn't
		// fixed. The next check therefore takes whichever of the two was not disabled and expects
		// it ENABLED.
		JSONArray disabled = new JSONObject(TestHost.call("EndpointProductNotification.getDisbaledServerDetails")).getJSONArray("SERVER_LIST");
		assertEquals(1, disabled.length());
		Long disabledId = disabled.getJSONObject(0).getLong("agentID");
		assertEquals(ConfigurationStatus.DISABLED, notifier.getServerStatus(disabledId));
		assertEquals(ConfigurationStatus.ENABLED, notifier.getServerStatus(EndpointManager.guidToId.get("guid-ws-01").equals(disabledId) ? lab1 : EndpointManager.guidToId.get("guid-ws-01")));
		List<ConfigurationStatus> notConfigured = new ArrayList<>();
		// A null id and an id with no endpoint, 999, both read NOT_CONFIGURED.
		notConfigured.add(notifier.getServerStatus(null));
		notConfigured.add(notifier.getServerStatus(999L));
		assertEquals(List.of(ConfigurationStatus.NOT_CONFIGURED, ConfigurationStatus.NOT_CONFIGURED), notConfigured);
		assertEquals(List.of(4L, "fap.FAPTotalTabs.Endpoint"), List.of(EndpointProductNotification.getInstance().getModuleId(), EndpointProductNotification.getInstance().getModuleName()));
	}
}
