/*
 * Drives the application-control profile commands through TestHost command lines, in the same JSON
 * shape the web layer sends, and checks the replies and the stored result. The @BeforeAll step
 * configures endpoint guid-ws-01 and saves three profiles, Chat, Games and Torrent, each blocking
 * one path-based executable. Every test looks profiles up by name through idOf, because the host
 * assigns the ids. The paging test counts exactly three profiles, and each other test leaves that
 * count unchanged: the edit test only renames Games, and the tests that add Lost or Temp delete
 * them before ending.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.applicationcontrol;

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

/** Application control as the web layer calls it. */
class BlockExecutableJobsTest {

	/**
	 * The first %s is the application name and the second is the file under C:\apps. The Java
	 * literal "\\\\" becomes a JSON "\\", which decodes to one backslash, so "Chat.exe" is stored
	 * with PATH C:\apps\Chat.exe, as asserted later.
	 */
	private static final String PATH_EXE = "{\"BLOCK_TYPE\":\"PATH\",\"APPLICATION_NAME\":\"%s\",\"PATH\":\"C:\\\\apps\\\\%s\"}";

	@BeforeAll
	static void profiles() throws Exception {
		// Configuring guid-ws-01 gives the Games policy in the edit test an endpoint to reach, so
		// its sync details can be read back as WS-01.
		TestHost.call("EndpointDevicesHandler.saveEndpointConfiguration {\"HTTP_REQUEST\":\"admin\",\"isNew\":true,\"domainId\":1,"
				+ "\"selectedWorkstations\":[\"guid-ws-01\"],\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[]}");
		for (String name : new String[] {"Chat", "Games", "Torrent"}) {
			// The reply is JSON text, so a successful save comes back as the quoted string "true",
			// not as a bare boolean.
			assertEquals("\"true\"", save("new", name, String.format(PATH_EXE, name + ".exe", name + ".exe")));
		}
	}

	/**
	 * The id "new" creates a profile and a numeric id edits that profile. The exes argument is
	 * pasted unescaped as the body of EXES_TO_ADD, so an empty string sends an empty list. Names
	 * are concatenated raw and must not contain quotes.
	 */
	private static String save(String id, String name, String exes) throws Exception {
		return TestHost.call("BlockExecutableDBHandler.saveBlockExeProfile {\"PROFILE_NAME\":\"" + name + "\",\"profile_Id\":\"" + id + "\",\"EXES_TO_ADD\":[" + exes + "]}");
	}

	/**
	 * startValue counts from 1, so page(1, 2, …) covers rows 1–2 and page(3, 2, …) covers rows 3–4
	 * of the whole sorted list.
	 */
	private static JSONArray page(int start, int size, boolean ascending) throws Exception {
		return rows("{\"TABLE_ID\":23,\"PAGE_CRITERIA\":{\"startValue\":" + start + ",\"rangeValue\":" + size + "},\"SORT_DATA\":{\"column_value\":\"PROFILE_NAME\",\"isAscending\":" + ascending + "}}");
	}

	private static JSONArray rows(String input) throws Exception {
		// The count command goes first with the same criteria and its reply is discarded; only the
		// getData reply is parsed and returned.
		TestHost.call("BlockExecutableProfilesTable.getCount " + input);
		return new JSONArray(TestHost.call("BlockExecutableProfilesTable.getData " + input));
	}

	/**
	 * Scans the first 100 rows in ascending order. A name that was never saved raises
	 * AssertionError at once, instead of passing a bogus id on to later commands.
	 */
	private static long idOf(String name) throws Exception {
		for (Object row : page(1, 100, true)) {
			if (((JSONObject) row).getString("PROFILE_NAME").equals(name)) {
				return ((JSONObject) row).getLong("BLOCK_EXE_PROFILE_ID");
			}
		}
		throw new AssertionError("no profile " + name);
	}

	@Test
	void everyPageOfTheTableIsSortedAndSearchedOverAllRows() throws Exception {
		// The sort is descending over three rows: Torrent, then Games (or Games 2), then Chat.
		// Torrent leading page 1 and Chat alone on page 3 shows the sort runs over all rows before
		// paging.
		JSONArray first = page(1, 2, false);
		JSONArray second = page(3, 2, false);
		assertEquals(2, first.length());
		assertEquals("Torrent", first.getJSONObject(0).getString("PROFILE_NAME"));
		assertEquals(1, second.length());
		assertEquals("Chat", second.getJSONObject(0).getString("PROFILE_NAME"));
		// Chat was seeded with one path entry, so its EXECUTABLES_BLOCKED count is 1.
		assertEquals(1, second.getJSONObject(0).getLong("EXECUTABLES_BLOCKED"));
		// The search term "orr" matches only the inside of "Torrent", so the search is a substring
		// match, not a prefix match.
		JSONArray found = rows("{\"TABLE_ID\":23,\"PAGE_CRITERIA\":{\"startValue\":1,\"rangeValue\":2},\"SEARCH_DATA\":{\"PROFILE_NAME\":\"orr\"}}");
		assertEquals("Torrent", found.getJSONObject(0).getString("PROFILE_NAME"));

		JSONArray apps = new JSONArray(TestHost.call("ApplicationListForProfileTable.getData {\"TABLE_ID\":24,\"profile_Id\":\"" + idOf("Chat") + "\"}"));
		assertEquals("C:\\apps\\Chat.exe", apps.getJSONObject(0).getString("PATH"));
		// The count reply is a plain number, and it must agree with the length of the data reply
		// for the same profile.
		assertEquals(apps.length(), Integer.parseInt(TestHost.call("ApplicationListForProfileTable.getCount {\"TABLE_ID\":24,\"profile_Id\":\"" + idOf("Chat") + "\"}")));
	}

	@Test
	void editReplacesTheApplicationsAndIsPushedAndADuplicateIsRefused() throws Exception {
		long id = idOf("Games");
		// "games" clashes with the existing "Games", so a new name is refused whatever its letter
		// case.
		assertEquals("\"DUPLICATE\"", save("new", "games", ""));
		// Renaming Games to an existing profile's name is refused as well.
		assertEquals("\"DUPLICATE\"", save(String.valueOf(id), "Torrent", ""));
		// Assigning the Games profile as a prevention policy for guid-ws-01 makes the later edit
		// visible in WS-01's blockexecutablerules.
		TestHost.call("EndpointPolicyHandler.savePolicyConfiguration {\"isNew\":true,\"policyName\":\"Apps\",\"policyDescription\":\"a\",\"endpointsList\":[\"guid-ws-01\"],"
				+ "\"selectedAuditProfileList\":[],\"selectedIncidentProfileList\":[],\"selectedPreventionPoliciesList\":[\"DspBlockExeProfile:" + id + "\"]}");
		String hash = "{\"BLOCK_TYPE\":\"HASH\",\"APPLICATION_NAME\":\"mine.exe\",\"MD5_HASH_STRING\":\"0123\",\"SHA_HASH_STRING\":\"aa11\",\"SIZE\":\"12345\"}";
		// The edit sends only a HASH entry. The list afterwards holds one row, and SIZE, sent as
		// the string "12345", reads back as a long.
		assertEquals("\"true\"", save(String.valueOf(id), "Games 2", hash));
		JSONArray apps = new JSONArray(TestHost.call("ApplicationListForProfileTable.getData {\"TABLE_ID\":24,\"profile_Id\":\"" + id + "\"}"));
		assertEquals(1, apps.length());
		assertEquals(12345, apps.getJSONObject(0).getLong("SIZE"));
		String sent = EndpointSyncManager.getInstance().getSyncDetails(
				EndpointManager.getInstance().getConfiguredComputerRow(EndpointManager.getEndpointID("WS-01")).getLong("AGENT_ID")).getJSONArray("blockexecutablerules").toString();
		// Finding the new mine.exe and no Games.exe in the rules sent shows the edit replaced the
		// old application list rather than adding to it.
		assertTrue(sent.contains("mine.exe"));
		assertFalse(sent.contains("Games.exe"));
	}

	@Test
	void anApplicationOrProfileThatCannotBeStoredFailsTheSave() throws Exception {
		assertEquals("\"true\"", save("new", "Lost", ""));
		long id = idOf("Lost");
		// A 4000-character path, a 65-character MD5 string and a 256-character name are each too
		// long to store, and each save replies "false".
		assertEquals("\"false\"", save(String.valueOf(id), "Lost", String.format(PATH_EXE, "long.exe", "d".repeat(4000))));
		assertEquals("\"false\"", save(String.valueOf(id), "Lost", "{\"BLOCK_TYPE\":\"HASH\",\"APPLICATION_NAME\":\"h.exe\",\"MD5_HASH_STRING\":\"" + "a".repeat(65)
				+ "\",\"SHA_HASH_STRING\":\"aa11\",\"SIZE\":\"1\"}"));
		assertEquals("\"false\"", save("new", "N".repeat(256), ""));
		// Deleting Lost restores the three-profile count that the paging test expects.
		TestHost.call("BlockExecutableDBHandler.operateOnBlockExeProfiles {\"HTTP_REQUEST\":\"admin\",\"operation\":\"delete\",\"selectionList\":[" + id + "]}");
	}

	@Test
	void disableAndDelete() throws Exception {
		assertEquals("\"true\"", save("new", "Temp", String.format(PATH_EXE, "t.exe", "t.exe")));
		long id = idOf("Temp");
		String operate = "BlockExecutableDBHandler.operateOnBlockExeProfiles {\"HTTP_REQUEST\":\"admin\",\"operation\":\"%s\",\"selectionList\":[" + id + "]}";
		assertEquals("\"true\"", TestHost.call(String.format(operate, "disable")));
		for (Object row : page(1, 100, true)) {
			// After disabling Temp alone, a row must report IS_ENABLED false exactly when its id
			// is Temp's, so no other profile changes.
			assertEquals(((JSONObject) row).getLong("BLOCK_EXE_PROFILE_ID") != id, ((JSONObject) row).getBoolean("IS_ENABLED"));
		}
		assertEquals("\"true\"", TestHost.call(String.format(operate, "delete")));
		// Searching the table's JSON for the quoted name "Temp" proves the deleted row is gone
		// from every page position.
		assertFalse(page(1, 100, true).toString().contains("\"Temp\""));
	}
}
