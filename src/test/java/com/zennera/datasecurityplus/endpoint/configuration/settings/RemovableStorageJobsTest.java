/*
 * Checks removable-storage profiles and blacklisted USB devices through TestHost.call. Setup
 * registers guid-ws-02, whose agent's storageControl array the helpers read. save returns only the
 * status text ("true" or "DUPLICATE"), table reads either listing by its handler name, and
 * sentProfile picks one sent profile by name. The tests cover saving, editing and viewing
 * profiles, and how blacklisted devices and profile enable, disable and delete reach the agent.
 * They end with a bulk delete in which one of the ids fails.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointSyncManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Removable-storage profiles and blacklisted devices as the web layer calls them. */
class RemovableStorageJobsTest {

	@BeforeAll
	static void endpoint() throws Exception {
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"HTTP_REQUEST\":\"admin\",\"isNew\":true,\"domainId\":1,"
				+ "\"selectedWorkstations\":[\"guid-ws-02\"],\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}");
	}

	/**
	 * Without profileId the call creates a profile, and with one it edits that profile. Only the
	 * status string of the reply is returned.
	 */
	private static String save(String fields) throws Exception {
		return new JSONObject(TestHost.call("EndpointRSProfileManager.saveRemovableStorageConfiguration {" + fields + "}")).getString("status");
	}

	/**
	 * name is the table handler prefix, such as RemovableStorageProfilesTable or
	 * RemovableStorageDevicesTable. As elsewhere, count and rows must agree.
	 */
	private static JSONArray table(String name) throws Exception {
		int count = Integer.parseInt(TestHost.call(name + ".getCount {}"));
		JSONArray rows = new JSONArray(TestHost.call(name + ".getData {}"));
		assertEquals(count, rows.length());
		return rows;
	}

	private static long idOf(String name) throws Exception {
		for (Object row : table("RemovableStorageProfilesTable")) {
			if (((JSONObject) row).getString("PROFILE_NAME").equals(name)) {
				return ((JSONObject) row).getLong("PROFILE_ID");
			}
		}
		throw new AssertionError("no profile " + name);
	}

	private static JSONArray storageControlSent() {
		return EndpointSyncManager.getInstance().getSyncDetails(
				EndpointManager.getInstance().getConfiguredComputerRow(EndpointManager.getEndpointID("WS-02")).getLong("AGENT_ID")).getJSONArray("storageControl");
	}

	/**
	 * Scans the storageControl array sent to WS-02 for an exact profileName and fails the test if
	 * that profile was not sent.
	 */
	private static JSONObject sentProfile(String name) {
		for (Object profile : storageControlSent()) {
			if (((JSONObject) profile).getString("profileName").equals(name)) {
				return (JSONObject) profile;
			}
		}
		throw new AssertionError("not sent: " + name);
	}

	@Test
	void saveListAndViewProfiles() throws Exception {
		assertEquals("true", save("\"profileName\":\"Read only\",\"profileDescription\":\"r\",\"regPoliciesToBlock\":[2],\"peripheralDevices\":[1,2]"));
		assertEquals("true", save("\"profileName\":\"No exec\",\"profileDescription\":\"n\",\"regPoliciesToBlock\":[3],\"peripheralDevices\":[]"));
		// A new profile reusing "Read only" is refused with DUPLICATE. The edit two lines down
		// gets the same reply when it renames "No exec" to that name.
		assertEquals("DUPLICATE", save("\"profileName\":\"Read only\",\"profileDescription\":\"d\",\"regPoliciesToBlock\":[],\"peripheralDevices\":[]"));
		long id = idOf("No exec");
		assertEquals("DUPLICATE", save("\"profileId\":" + id + ",\"profileName\":\"Read only\",\"profileDescription\":\"d\",\"regPoliciesToBlock\":[],\"peripheralDevices\":[]"));
		// An edit that keeps the profile's own name is accepted. It sets two registry policies and
		// one peripheral device, which the view then reports.
		assertEquals("true", save("\"profileId\":" + id + ",\"profileName\":\"No exec\",\"profileDescription\":\"edited\",\"regPoliciesToBlock\":[3,1],\"peripheralDevices\":[4]"));

		JSONObject view = new JSONObject(TestHost.call("EndpointRSProfileManager.getRemovableStorageConfiguration " + id));
		assertEquals("edited", view.getString("profileDescription"));
		assertEquals("[4]", view.getJSONArray("PeripheralDevicesList").toString());
		assertEquals(2, view.getJSONArray("regPoliciesToBlock").length());
		// The view carries REG_POLICY_LIST with five entries next to the two selected ones. The
		// last test checks that this list never reaches the agent.
		assertEquals(5, view.getJSONArray("REG_POLICY_LIST").length());
	}

	@Test
	void blacklistedDevicesReachProfilesThatBlockThemAndDeleteRemovesAProfile() throws Exception {
		save("\"profileName\":\"Blacklist\",\"profileDescription\":\"b\",\"regPoliciesToBlock\":[5],\"peripheralDevices\":[]");
		save("\"profileName\":\"Temp\",\"profileDescription\":\"t\",\"regPoliciesToBlock\":[1],\"peripheralDevices\":[]");
		long id = idOf("Blacklist");
		long temp = idOf("Temp");
		// Both profiles go into one policy on guid-ws-02, written as
		// "DspRemovableStorageProfiles:<id>", so WS-02's agent is sent both.
		TestHost.call("EndpointPolicyHandler.savePolicyConfiguration {\"isNew\":true,\"policyName\":\"USB\",\"policyDescription\":\"u\",\"endpointsList\":[\"guid-ws-02\"],"
				+ "\"selectedAuditProfileList\":[],\"selectedIncidentProfileList\":[],\"selectedPreventionPoliciesList\":[\"DspRemovableStorageProfiles:" + id + "\",\"DspRemovableStorageProfiles:" + temp + "\"]}");
		// The argument is a JSON string whose doubled backslashes decode to single ones, giving
		// USBSTOR\KINGSTON\001. The reply is itself a JSON string, hence the quotes around true.
		assertEquals("\"true\"", TestHost.call("EndpointRSProfileManager.addBlackListedDevices \"USBSTOR\\\\KINGSTON\\\\001\""));
		assertEquals("\"true\"", TestHost.call("EndpointRSProfileManager.addBlackListedDevices \"USBSTOR\\\\SANDISK\\\\002\""));
		assertEquals("\"DUPLICATE\"", TestHost.call("EndpointRSProfileManager.addBlackListedDevices \"USBSTOR\\\\KINGSTON\\\\001\""));
		JSONArray devices = table("RemovableStorageDevicesTable");
		assertEquals(2, devices.length());
		// Both device paths, in the order they were added, reach the Blacklist profile sent to the
		// agent.
		assertTrue(storageControlSent().toString().contains("\"BlockSelectedUSBList\":[\"USBSTOR\\\\KINGSTON\\\\001\",\"USBSTOR\\\\SANDISK\\\\002\"]"));

		// Rows may come back in any order, so the KINGSTON row's DEVICE_ID is chosen by checking
		// its instance path.
		long first = devices.getJSONObject(0).getString("DEVICE_INSTANCE_PATH").contains("KINGSTON") ? devices.getJSONObject(0).getLong("DEVICE_ID") : devices.getJSONObject(1).getLong("DEVICE_ID");
		// Removing the KINGSTON device leaves only SANDISK in the list sent to the agent.
		assertEquals("\"true\"", TestHost.call("EndpointRSProfileManager.operateOnRemovableStorageDevices {\"HTTP_REQUEST\":\"admin\",\"selectionList\":[" + first + "]}"));
		assertTrue(storageControlSent().toString().contains("\"BlockSelectedUSBList\":[\"USBSTOR\\\\SANDISK\\\\002\"]"));

		String operate = "EndpointRSProfileManager.operateOnRemovableStorageProfiles {\"HTTP_REQUEST\":\"admin\",\"operation\":\"%s\",\"selectionList\":[" + temp + "]}";
		assertEquals("\"true\"", TestHost.call(String.format(operate, "disable")));
		// The IS_ENABLED flag the agent receives follows each disable and enable of Temp.
		assertFalse(sentProfile("Temp").getBoolean("IS_ENABLED"));
		assertEquals("\"true\"", TestHost.call(String.format(operate, "enable")));
		assertTrue(sentProfile("Temp").getBoolean("IS_ENABLED"));
		assertEquals("\"true\"", TestHost.call(String.format(operate, "delete")));
		assertFalse(table("RemovableStorageProfilesTable").toString().contains("\"Temp\""));

		// Calling the editor view first means a REG_POLICY_LIST built for the editor would show up
		// in the check below if it leaked into the sync data.
		TestHost.call("EndpointRSProfileManager.getRemovableStorageConfiguration " + id);
		assertFalse(sentProfile("Blacklist").has("REG_POLICY_LIST"), "the editor's list stays out of the agent's configuration");
	}

	@Test
	void aDeleteThatFailsForOneOfTheProfilesIsReported() throws Exception {
		save("\"profileName\":\"Spare\",\"profileDescription\":\"s\",\"regPoliciesToBlock\":[1],\"peripheralDevices\":[]");
		long id = idOf("Spare");
		// 1048576: a profile already deleted elsewhere, tried first
		assertEquals("\"false\"", TestHost.call("EndpointRSProfileManager.operateOnRemovableStorageProfiles {\"HTTP_REQUEST\":\"admin\",\"operation\":\"delete\",\"selectionList\":[1048576," + id + "]}"));
		// The reply is "false", yet Spare is gone, so the delete still handles the remaining ids
		// after the first one fails.
		assertFalse(table("RemovableStorageProfilesTable").toString().contains("\"Spare\""));
	}
}
