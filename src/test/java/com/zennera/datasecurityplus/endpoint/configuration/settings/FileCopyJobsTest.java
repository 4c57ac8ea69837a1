/*
 * Checks file-copy profile handling by driving handler methods through TestHost.call, which takes
 * a method name plus JSON arguments and returns the reply as text. A one-time setup registers
 * guid-ws-01 so policies can target WS-01. The helpers save profiles, find their ids by name
 * through the table listing, put a profile in a policy for WS-01, and read the fileCopy array sent
 * to that agent. Each test uses its own profile names, so the first-match lookup in idOf cannot
 * pick another test's profile even if that one is still listed.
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

/** File-copy profiles as the web layer calls them. */
class FileCopyJobsTest {

	/**
	 * Runs once before any test; it adds guid-ws-01 to domain 1 with no policies or custom
	 * objects, and every later lookup of WS-01 depends on it.
	 */
	@BeforeAll
	static void endpoint() throws Exception {
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"HTTP_REQUEST\":\"admin\",\"isNew\":true,\"domainId\":1,"
				+ "\"selectedWorkstations\":[\"guid-ws-01\"],\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}");
	}

	/**
	 * id is spliced in as raw text: "null" creates a profile and a numeric id edits that one.
	 * fields are the JSON members without braces. The reply is parsed so tests can read status or
	 * ERROR_MESSAGE.
	 */
	private static JSONObject save(String id, String fields) throws Exception {
		return new JSONObject(TestHost.call("FileCopyProtectionHandler.saveFileCopyPolicyConfiguration [" + id + ", {" + fields + "}]"));
	}

	/** A policy holding the profile, applied to WS-01. */
	private static void policyForWs01(String policyName, long id) throws Exception {
		// The profile goes in as a prevention policy written "DspEndpointProfiles:<id>".
		// policyName is not escaped, so it must not contain quotes.
		TestHost.call("EndpointPolicyHandler.savePolicyConfiguration {\"isNew\":true,\"policyName\":\"" + policyName + "\",\"policyDescription\":\"p\",\"endpointsList\":[\"guid-ws-01\"],"
				+ "\"selectedAuditProfileList\":[],\"selectedIncidentProfileList\":[],\"selectedPreventionPoliciesList\":[\"DspEndpointProfiles:" + id + "\"]}");
	}

	/** The file-copy profiles WS-01's agent is sent. */
	private static String fileCopySentToWs01() throws Exception {
		// Follows WS-01 to its endpoint id, then its configured row, then AGENT_ID, then that
		// agent's sync details. It returns fileCopy as text so tests can match substrings.
		return EndpointSyncManager.getInstance().getSyncDetails(
				EndpointManager.getInstance().getConfiguredComputerRow(EndpointManager.getEndpointID("WS-01")).getLong("AGENT_ID")).getJSONArray("fileCopy").toString();
	}

	private static JSONArray table(String clientInput) throws Exception {
		// The count and the rows come from the same client input, so every table read also checks
		// that the two calls agree.
		int count = Integer.parseInt(TestHost.call("FileCopyProfilesEmberTable.getCount " + clientInput));
		JSONArray rows = new JSONArray(TestHost.call("FileCopyProfilesEmberTable.getData " + clientInput));
		assertEquals(count, rows.length());
		return rows;
	}

	private static long idOf(String name) throws Exception {
		// "{}" applies no search, so every profile is scanned. The first exact PROFILE_NAME match
		// wins, and no match fails the test with an AssertionError.
		for (Object row : table("{}")) {
			if (((JSONObject) row).getString("PROFILE_NAME").equals(name)) {
				return ((JSONObject) row).getLong("FILE_COPY_PROFILE_ID");
			}
		}
		throw new AssertionError("no profile " + name);
	}

	@Test
	void listAndViewFileCopyProfiles() throws Exception {
		// This profile has a docx include rule, response 2 and a custom message. The next one has
		// no rules and response 1, so the search below has a row it must leave out.
		save("null", "\"isNew\":true,\"ProfileName\":\"Block docs\",\"ProfileDescription\":\"b\",\"IncludeRuleList\":[{\"ext\":\"docx\"}],\"FILE_COPY_RESPONSE\":2,\"FILE_COPY_RESPONSE_MSG\":\"Copy blocked\"");
		save("null", "\"isNew\":true,\"ProfileName\":\"Audit copies\",\"ProfileDescription\":\"a\",\"FILE_COPY_RESPONSE\":1");
		// Searching PROFILE_NAME for "docs" matches "Block docs" but not "Audit copies", so
		// exactly one row comes back.
		JSONArray found = table("{\"SEARCH_DATA\":{\"PROFILE_NAME\":\"docs\"}}");
		assertEquals(1, found.length());
		assertEquals("Copy blocked", found.getJSONObject(0).getString("FILE_COPY_RESPONSE_MSG"));

		JSONObject view = new JSONObject(TestHost.call("FileCopyProtectionHandler.getFileCopyProfileConfiguration " + idOf("Block docs")));
		assertEquals("Block docs", view.getString("ProfileName"));
		assertEquals(2, view.getInt("FILE_COPY_RESPONSE"));
		assertTrue(view.getJSONArray("FileCopyProfRulesList").toString().contains("\"IncludeRuleList\":[{\"ext\":\"docx\"}]"));
		// A null id asks for the template of a new profile, which must carry PROFILE_TYPE_ID 14.
		assertEquals(14, new JSONObject(TestHost.call("FileCopyProtectionHandler.getFileCopyProfileConfiguration null")).getInt("PROFILE_TYPE_ID"));
	}

	@Test
	void editIsPushedAndADuplicateNameIsRefused() throws Exception {
		save("null", "\"isNew\":true,\"ProfileName\":\"USB copy\",\"ProfileDescription\":\"u\",\"IncludeRuleList\":[{\"ext\":\"pdf\"}],\"FILE_COPY_RESPONSE\":2");
		save("null", "\"isNew\":true,\"ProfileName\":\"Other\",\"ProfileDescription\":\"o\",\"FILE_COPY_RESPONSE\":1");
		// A new profile reusing the name "USB copy" gets ERROR_MESSAGE 1. The next line gets the
		// same refusal when an edit renames "Other" to that name.
		assertEquals(1, save("null", "\"isNew\":true,\"ProfileName\":\"USB copy\",\"ProfileDescription\":\"d\",\"FILE_COPY_RESPONSE\":1").getInt("ERROR_MESSAGE"));
		long id = idOf("USB copy");
		assertEquals(1, save(String.valueOf(idOf("Other")), "\"isNew\":false,\"ProfileName\":\"USB copy\",\"ProfileDescription\":\"d\",\"FILE_COPY_RESPONSE\":1").getInt("ERROR_MESSAGE"));

		// The profile is put in a policy for WS-01 before the edit, so the rename has an agent to
		// reach.
		policyForWs01("Copy", id);
		assertTrue(save(String.valueOf(id), "\"isNew\":false,\"ProfileName\":\"USB copy 2\",\"ProfileDescription\":\"e\",\"FILE_COPY_RESPONSE\":1").getBoolean("status"));
		assertTrue(fileCopySentToWs01().contains("\"ProfileName\":\"USB copy 2\""));
	}

	@Test
	void rulesAddedOnEditReachTheAgent() throws Exception {
		save("null", "\"isNew\":true,\"ProfileName\":\"Rules later\",\"ProfileDescription\":\"r\",\"FILE_COPY_RESPONSE\":1");
		long id = idOf("Rules later");
		policyForWs01("Later", id);
		// the editor hands the profile's rule set ids back as null: it has none yet
		assertTrue(save(String.valueOf(id), "\"isNew\":false,\"ProfileName\":\"Rules later\",\"ProfileDescription\":\"r\",\"IncludeRuleSetId\":null,"
				+ "\"IncludeRuleList\":[{\"ext\":\"xlsx\"}],\"ExcludeRuleSetId\":null,\"ExcludeRuleList\":[{\"ext\":\"tmp\"}],\"FILE_COPY_RESPONSE\":1").getBoolean("status"));
		// The agent receives the rules under includeRuleSet and excludeRuleSet, not the editor's
		// IncludeRuleList and ExcludeRuleList. The whole payload is passed as the assertion
		// message so a failure shows it.
		String sent = fileCopySentToWs01();
		assertTrue(sent.contains("\"includeRuleSet\":[{\"ext\":\"xlsx\"}]"), sent);
		assertTrue(sent.contains("\"excludeRuleSet\":[{\"ext\":\"tmp\"}]"), sent);
	}

	@Test
	void disableAndDelete() throws Exception {
		save("null", "\"isNew\":true,\"ProfileName\":\"Gone\",\"ProfileDescription\":\"g\",\"FILE_COPY_RESPONSE\":1");
		long id = idOf("Gone");
		// %s takes the operation name, so disable and delete act on the same selection holding
		// only this profile.
		String operate = "FileCopyProtectionHandler.operateOnFileCopyProfiles {\"HTTP_REQUEST\":\"admin\",\"operation\":\"%s\",\"selectionList\":[" + id + "]}";
		assertEquals("true", new JSONObject(TestHost.call(String.format(operate, "disable"))).getString("status"));
		for (Object row : table("{}")) {
			// Each row's IS_ENABLED must be false only for the disabled profile and true for every
			// other listed profile.
			assertEquals(((JSONObject) row).getLong("FILE_COPY_PROFILE_ID") != id, ((JSONObject) row).getBoolean("IS_ENABLED"));
		}
		assertEquals("true", new JSONObject(TestHost.call(String.format(operate, "delete"))).getString("status"));
		// Matching the quoted "Gone" checks for that exact name value, not for names that merely
		// contain it.
		assertFalse(table("{}").toString().contains("\"Gone\""));
	}
}
