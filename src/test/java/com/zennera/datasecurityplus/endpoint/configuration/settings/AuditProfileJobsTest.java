/*
 * Exercises audit profiles the way the web layer calls them. A save with the id null creates a
 * profile, a save with a number edits one, and listing goes through the profile table's getCount
 * then getData pair. Helpers wrap these calls: table also asserts that the two table calls agree,
 * and idOf finds a row by its displayed name. All tests share one database, so every test uses its
 * own profile names and types, and default profiles show by their message keys.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Audit profiles as the web layer calls them. */
class AuditProfileJobsTest {

	/**
	 * The id goes unquoted into the JSON array text, so "null" creates and a digit string edits;
	 * the reply is returned as text, "true" or "false" in these tests.
	 */
	private static String save(String id, String fields) throws Exception {
		return TestHost.call("EndpointAuditConfigurationHandler.saveAuditConfiguration [" + id + ", {" + fields + "}]");
	}

	/**
	 * getData is sent an empty input and lists the rows chosen by the getCount just before it, so
	 * the calls must stay in this order. Equal sizes show that the count and the listing agree.
	 */
	private static JSONArray table(String clientInput) throws Exception {
		int count = Integer.parseInt(TestHost.call("AuditProfilesEmberTable.getCount " + clientInput));
		JSONArray rows = new JSONArray(TestHost.call("AuditProfilesEmberTable.getData {}"));
		assertEquals(count, rows.length());
		return rows;
	}

	/**
	 * Matches the exact PROFILE_NAME and fails the test when it is absent, so a bare call serves
	 * as an assertion that the name is listed.
	 */
	private static long idOf(JSONArray rows, String name) {
		for (Object row : rows) {
			if (((JSONObject) row).getString("PROFILE_NAME").equals(name)) {
				return ((JSONObject) row).getLong("PROFILE_ID");
			}
		}
		throw new AssertionError("no profile " + name);
	}

	@Test
	void listAndViewProfilesOfAType() throws Exception {
		// Two profiles of different types: Finance of type 1 with one include path, and Web watch
		// of type 6, which must stay out of the type 1 table.
		save("null", "\"ProfileName\":\"Finance\",\"ProfileDescription\":\"f\",\"ProfileTypeId\":1,\"IncludeRuleList\":[{\"path\":\"C:\\\\Finance\"}]");
		save("null", "\"ProfileName\":\"Web watch\",\"ProfileDescription\":\"w\",\"ProfileTypeId\":6");
		JSONArray fileAudit = table("{\"ProfileTypeId\":1}");
		long id = idOf(fileAudit, "Finance");
		idOf(fileAudit, "dsp.endpoint.profile.default.name1");
		assertFalse(fileAudit.toString().contains("Web watch"));

		// The view must give the include rule set a positive id and return the saved path
		// unchanged under PROF_TYPE_MAP for type 1.
		JSONObject view = new JSONObject(TestHost.call("EndpointAuditConfigurationHandler.getAuditConfiguration [" + id + ", null]"));
		long includeSet = view.getJSONArray("profileList").getJSONObject(0).getLong("INCLUDE_RULE_SET_ID");
		assertEquals("[{\"path\":\"C:\\\\Finance\"}]", view.getJSONObject("PROF_TYPE_MAP").getJSONObject("1").getJSONArray("IncludeRuleList").toString());
		assertTrue(includeSet > 0);
	}

	@Test
	void anEditThatKeepsItsRuleSetKeepsOneMapping() throws Exception {
		save("null", "\"ProfileName\":\"Legal\",\"ProfileDescription\":\"l\",\"ProfileTypeId\":1,\"IncludeRuleList\":[{\"path\":\"C:\\\\Legal\"}]");
		long id = idOf(table("{\"ProfileTypeId\":1}"), "Legal");
		long includeSet = new JSONObject(TestHost.call("EndpointAuditConfigurationHandler.getAuditConfiguration [" + id + ", null]")).getJSONArray("profileList").getJSONObject(0).getLong("INCLUDE_RULE_SET_ID");
		// Sending the existing IncludeRuleSetId with a changed path reuses that rule set, so the
		// profile keeps exactly one DspProfileRuleSetMapping row instead of gaining a second.
		assertEquals("true", save(String.valueOf(id), "\"ProfileName\":\"Legal\",\"ProfileDescription\":\"l\",\"ProfileTypeId\":1,\"IncludeRuleSetId\":" + includeSet
				+ ",\"IncludeRuleList\":[{\"path\":\"C:\\\\Legal2\"}]"));
		assertEquals(1, TestHost.count("SELECT COUNT(*) FROM DspProfileRuleSetMapping WHERE PROFILE_ID = " + id));
	}

	@Test
	void tableShowsNoneWhenNothingMatches() throws Exception {
		// A search that matches nothing and a type with no profiles at all both give an empty
		// table.
		assertEquals(0, table("{\"ProfileTypeId\":1,\"SEARCH_DATA\":{\"PROFILE_NAME\":\"no such profile\"}}").length());
		assertEquals(0, table("{\"ProfileTypeId\":2}").length());
	}

	@Test
	void saveRefusesADuplicateAndKeepsTheDefaultName() throws Exception {
		assertEquals("true", save("null", "\"ProfileName\":\"HR\",\"ProfileDescription\":\"hr\",\"ProfileTypeId\":3"));
		// A second HR of the same type is refused, while renaming the first to HR 2 succeeds.
		assertEquals("false", save("null", "\"ProfileName\":\"HR\",\"ProfileDescription\":\"again\",\"ProfileTypeId\":3"));
		long id = idOf(table("{\"ProfileTypeId\":3}"), "HR");
		assertEquals("true", save(String.valueOf(id), "\"ProfileName\":\"HR 2\",\"ProfileDescription\":\"edited\",\"ProfileTypeId\":3"));
		idOf(table("{\"ProfileTypeId\":3}"), "HR 2");

		// Profile 2 is the default of type 3. Saving it with a new name returns true, yet the
		// table still shows its message key, so the default's name is kept.
		assertEquals("true", save("2", "\"ProfileName\":\"Renamed\",\"ProfileDescription\":\"x\",\"ProfileTypeId\":3,\"isDefault\":true"));
		idOf(table("{\"ProfileTypeId\":3}"), "dsp.endpoint.profile.default.name2");
	}

	@Test
	void disableEnableAndDeleteSkipTheDefault() throws Exception {
		save("null", "\"ProfileName\":\"Mail\",\"ProfileDescription\":\"m\",\"ProfileTypeId\":5");
		long id = idOf(table("{\"ProfileTypeId\":5}"), "Mail");
		String operate = "EndpointAuditConfigurationHandler.OperateOnProfiles {\"HTTP_REQUEST\":\"admin\",\"operation\":\"%s\",\"selectionList\":[%s]}";
		// After the disable, each type 5 row is enabled exactly when it is not Mail.
		assertEquals("true", new JSONObject(TestHost.call(String.format(operate, "disable", id))).getString("status"));
		for (Object row : table("{\"ProfileTypeId\":5}")) {
			assertEquals(((JSONObject) row).getLong("PROFILE_ID") != id, ((JSONObject) row).getBoolean("IS_ENABLED"));
		}
		assertEquals("true", new JSONObject(TestHost.call(String.format(operate, "enable", id))).getString("status"));
		// Deleting 4 together with Mail reports status default. Id 4, the default of type 5, is
		// skipped while Mail goes, so 4 is the only row left.
		assertEquals("default", new JSONObject(TestHost.call(String.format(operate, "delete", "4," + id))).getString("status"));
		JSONArray left = table("{\"ProfileTypeId\":5}");
		assertEquals(1, left.length());
		assertEquals(4, left.getJSONObject(0).getLong("PROFILE_ID"));
	}
}
