/*
 * Calls EndpointFoldersHandler and DefaultFoldersEmberTable directly to check the folders table
 * and look-ups, per-endpoint custom folders, the validation done on add and edit, and enable,
 * disable and delete. Each change is also checked for its effect on DevicesCacheHandler's folders
 * map and on the configurations pushed to agents. The @BeforeAll step starts TestHost, captures
 * AgentObject log records and configures WS-01 and WS-03, whose agent ids fill AGENTS. Tests
 * insert their own folder rows straight into DspEndpointDefaultFolders with folderRow and check
 * the table directly. Pushes are detected by awaitPushes, which polls the captured log until every
 * agent has been sent a matching configuration.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.folders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.LogRecord;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.object.embertable.DefaultFoldersEmberTable;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Default folders table and look-ups, add/edit, enable/disable/delete (with the push to the agents). */
class FoldersJobsTest {

	/** What the host's agent stand-in logged. */
	private static Queue<LogRecord> agentLog;
	private static final List<Long> AGENTS = new ArrayList<>();
	private static final EndpointFoldersHandler HANDLER = EndpointFoldersHandler.getInstance();

	@BeforeAll
	static void endpoints() throws Exception {
		TestHost.start();
		// pushes() re-reads this queue on every poll, so records logged after this call must keep
		// arriving in it.
		agentLog = TestHost.logRecords(AgentObject.class);
		for (String name : new String[]{"WS-01", "WS-03"}) {
			JSONObject details = new JSONObject().put("OBJECT_GUID", "guid-" + name.toLowerCase()).put("ENDPOINT_NAME", name).put("SOURCE_ID", 1L);
			// configureEndpoint returns JSON whose ROW entry is the endpoint row; its AGENT_ID is
			// the id that pushes are logged under.
			Row row = (Row) EndpointManager.getInstance().configureEndpoint(details).get("ROW");
			AGENTS.add(row.getLong("AGENT_ID"));
		}
	}

	@Test
	void tableAndLookups() throws Exception {
		// Archive is a disabled, non-default row at level 5, used to check the state shown for a
		// disabled custom folder.
		folderRow("E:\\Archive", 5L, false);
		EmberTable all = new EmberTable(37L, new JSONObject().put("showDefaultFolders", true)
				.put("SORT_DATA", new JSONObject().put("column_value", "ARCHIVE_STATE").put("isAscending", true)));
		ArrayList<HashMap<String, Object>> rows = DefaultFoldersEmberTable.getInstance().getData(all);
		HashMap<String, Object> archive = rows.stream().filter(r -> "E:\\Archive".equals(r.get("FOLDER_PATH"))).findFirst().orElseThrow();
		// A disabled custom row is shown as DISABLED, while the default Users row is shown as
		// DEFAULT.
		assertEquals("DISABLED", archive.get("ARCHIVE_STATE"));
		assertEquals("DEFAULT", rows.stream().filter(r -> "*OSDIR*\\Users".equals(r.get("FOLDER_PATH"))).findFirst().orElseThrow().get("ARCHIVE_STATE"));
		assertEquals(rows.size(), DefaultFoldersEmberTable.getInstance().getCount(all));
		EmberTable custom = new EmberTable(37L, new JSONObject().put("showDefaultFolders", false));
		assertTrue(DefaultFoldersEmberTable.getInstance().getData(custom).stream().noneMatch(r -> Boolean.TRUE.equals(r.get("ENP_IS_DEFAULT"))));
		// Hiding default folders drops exactly two rows, which is how many default rows the full
		// listing holds.
		assertEquals(rows.size() - 2, DefaultFoldersEmberTable.getInstance().getCount(custom));

		assertEquals("*OSDIR*\\Users", HANDLER.getFolderData(1L).get("FOLDER_PATH"));
		// An unknown id does not fail: the reply carries only IS_DEFAULT true.
		assertEquals(Map.of("IS_DEFAULT", true), HANDLER.getFolderData(424242L));
		// Keys are lower-cased paths, so lookups must lower-case too. E:\Archive, which is neither
		// default nor enabled, is absent.
		assertFalse(HANDLER.getDefaultFolders().containsKey("e:\\archive"));
		assertTrue(HANDLER.getDefaultFolders().containsKey("*osdir*\\users"));

		// endpointAgentMap is keyed by agent id and gives the endpoint id that the custom-folder
		// calls expect.
		Long endpointId = EndpointManager.endpointAgentMap.get(AGENTS.get(0));
		// F:\Secret and f:\secret differ only in case. The map keeps F:\Secret at level 2, so the
		// first spelling and level win. G:\Lab has currentLevel -1, so its customLevel of 42 is
		// stored instead.
		JSONArray objects = new JSONArray().put(new JSONObject().put("Local_Path", "F:\\Secret").put("currentLevel", new JSONObject().put("OBJECT_ID", 2)))
				.put(new JSONObject().put("Local_Path", "f:\\secret").put("currentLevel", new JSONObject().put("OBJECT_ID", 3)))
				.put(new JSONObject().put("Local_Path", "G:\\Lab").put("currentLevel", new JSONObject().put("OBJECT_ID", -1)).put("customLevel", 42));
		HANDLER.updateCustomRows(new HashSet<>(List.of(endpointId)), true, objects);
		assertTrue(HANDLER.getCustomStatus(endpointId));
		assertEquals(Map.of("F:\\Secret", 2L, "G:\\Lab", 42L), new HashMap<>(HANDLER.getCustomFoldersMap(endpointId)));
		HashMap<String, Object> lab = HANDLER.getObjects(endpointId).stream().filter(o -> "G:\\Lab".equals(o.get("LOCAL_PATH"))).findFirst().orElseThrow();
		// SHARE_NAME is the last path component, "Lab". LEVEL is reported as the custom-level key
		// together with the numeric level.
		assertEquals("Lab", lab.get("SHARE_NAME"));
		assertEquals(Map.of("OBJECT_NAME", "dsp.File_Audit.server_config.level.Custom", "OBJECT_ID", 42), lab.get("LEVEL"));
	}

	@Test
	void addAndEditFolderPushesToAgents() throws Exception {
		// The padded path is stored trimmed. FOLDER_PATH_ID -1 requests a new row, and that is
		// answered with folder_new rather than folder_success.
		JSONObject added = HANDLER.setUpdateFolderData(new JSONObject().put("FOLDER_PATH", " C:\\Data\\Reports ").put("LEVEL", 3).put("FOLDER_PATH_ID", -1), null);
		assertEquals("false dsp.endpoint.configuration.folder_new", result(added));
		Row row = folder("C:\\Data\\Reports");
		assertTrue(row.getBoolean("ENP_STATE"));
		assertFalse(row.getBoolean("IS_DEFAULT"));
		// The cache already holds the new path at level 3 without an explicit refresh, so the add
		// updates it itself.
		assertEquals(3L, DevicesCacheHandler.getFoldersMap().get("C:\\Data\\Reports"));
		awaitPushes("C:\\Data\\Reports", 3L, null);

		// Saving under the row's own id edits it in place. Agents must then receive the folder at
		// the new level, 1.
		JSONObject edited = HANDLER.setUpdateFolderData(new JSONObject().put("FOLDER_PATH", "C:\\Data\\Reports").put("LEVEL", 1).put("FOLDER_PATH_ID", row.getLong("FOLDER_PATH_ID")), null);
		assertEquals("false dsp.endpoint.configuration.folder_success", result(edited));
		assertEquals(1L, folder("C:\\Data\\Reports").getLong("LEVEL"));
		awaitPushes("C:\\Data\\Reports", 1L, null);
	}

	@Test
	void mistakesAreRefusedAndWriteNothing() throws Exception {
		// Two enabled rows give the duplicate checks an existing path and an id to move.
		Long otherId = folderRow("H:\\Taken", 4L, true);
		Long mineId = folderRow("H:\\Mine", 4L, true);
		int before = CommonUtil.getPersistence().get("DspEndpointDefaultFolders", (Criteria) null).size("DspEndpointDefaultFolders");
		String format = "dsp.endpoint.enter_the_path_correct_format";
		// Each of these is refused as a format error: forward slashes, a trailing backslash, a
		// path without a drive, level 1000 and level -1.
		assertEquals(format, save("C:/Data", 3, -1));
		assertEquals(format, save("C:\\Data\\", 3, -1));
		assertEquals(format, save("Data\\Reports", 3, -1));
		assertEquals(format, save("C:\\Data", 1000, -1));
		assertEquals(format, save("C:\\Data", -1, -1));
		// A path already used by a custom row or by a default row counts as a duplicate, and so
		// does moving H:\Mine's id onto H:\Taken.
		assertEquals("dsp.endpoint.configuration.folder_dup", save("H:\\Taken", 2, -1));
		assertEquals("dsp.endpoint.configuration.folder_dup", save("*OSDIR*\\Users", 2, -1));
		assertEquals("dsp.endpoint.configuration.folder_dup", save("H:\\Taken", 2, mineId));
		// An id absent from the table gets folder_inv_id. Id 1, a default row, exists but cannot
		// be edited here and gets folder_fail.
		assertEquals("dsp.endpoint.configuration.folder_inv_id", save("H:\\New", 2, 424242L));
		assertEquals("dsp.endpoint.configuration.folder_fail", save("H:\\New", 2, 1L));
		// The row count and the checked rows are compared against the earlier reading, proving
		// none of the refused saves wrote anything.
		assertEquals(before, CommonUtil.getPersistence().get("DspEndpointDefaultFolders", (Criteria) null).size("DspEndpointDefaultFolders"));
		assertEquals("*OSDIR*\\Users", folderById(1L).getString("FOLDER_PATH"));
		assertEquals("H:\\Mine", folderById(mineId).getString("FOLDER_PATH"));
		assertEquals(4L, folderById(otherId).getLong("LEVEL"));
		// saving a folder under its own path is no duplicate
		assertEquals("dsp.endpoint.configuration.folder_success", save("H:\\Mine", 7, mineId));
	}

	@Test
	void enableDisableDelete() throws Exception {
		Long first = folderRow("K:\\One", 2L, true);
		Long second = folderRow("K:\\Two", 2L, true);
		// Loading the two new rows into the cache first means their later absence really shows
		// that disabling removed them.
		DevicesCacheHandler.updateFoldersMap();

		// Disabling one custom row and default row 2 counts 2 successes. The cache then drops both
		// K:\One and *OSDIR*\ProgramData.
		assertEquals("false dsp.endpoint.configuration.folder_success 2", result(HANDLER.operateOnFolders(ids(first, 2L), "disable", null)));
		assertFalse(folderById(first).getBoolean("ENP_STATE"));
		assertFalse(folderById(2L).getBoolean("ENP_STATE"));
		assertFalse(DevicesCacheHandler.getFoldersMap().containsKey("K:\\One"));
		assertFalse(DevicesCacheHandler.getFoldersMap().containsKey("*OSDIR*\\ProgramData"));
		// Each agent must get a push listing K:\Two at level 2 that does not list the disabled
		// K:\One.
		awaitPushes("K:\\Two", 2L, "K:\\One");

		assertEquals(2, HANDLER.operateOnFolders(ids(first, 2L), "enable", null).getInt("SuccessCount"));
		assertTrue(DevicesCacheHandler.getFoldersMap().containsKey("*OSDIR*\\ProgramData"));

		// Deleting row 1 and second counts only 1 success: the default row 1 survives and second
		// is gone.
		assertEquals("false dsp.endpoint.configuration.folder_success 1", result(HANDLER.operateOnFolders(ids(1L, second), "delete", null)));
		assertNull(folderById(second));
		assertNotNull(folderById(1L));

		// unknown id alone fails; next to a good one it does not; default only / unknown action change nothing
		assertEquals("true dsp.endpoint.configuration.folder_fail", result(HANDLER.operateOnFolders(ids(424242L), "enable", null)));
		// The unknown id is skipped when a good id comes with it, and first ends up disabled
		// again.
		assertEquals(1, HANDLER.operateOnFolders(ids(424242L, first), "disable", null).getInt("SuccessCount"));
		assertEquals("true dsp.endpoint.configuration.folder_fail", result(HANDLER.operateOnFolders(ids(1L), "delete", null)));
		// An unknown action returns a result without SuccessCount and changes no row.
		assertFalse(HANDLER.operateOnFolders(ids(first), "rename", null).has("SuccessCount"));
		assertNotNull(folderById(1L));
		assertFalse(folderById(first).getBoolean("ENP_STATE"));
	}

	/**
	 * save() checks that ERROR is true exactly when MESSAGE does not end in "success". A
	 * successful add answers folder_new, which would break that check, so save() is used only for
	 * refusals and edits.
	 */
	private static String save(String path, long level, long id) throws Exception {
		JSONObject result = HANDLER.setUpdateFolderData(new JSONObject().put("FOLDER_PATH", path).put("LEVEL", level).put("FOLDER_PATH_ID", id), null);
		assertEquals(!result.getString("MESSAGE").endsWith("success"), result.getBoolean("ERROR"));
		return result.getString("MESSAGE");
	}

	private static JSONArray ids(Long... ids) {
		JSONArray array = new JSONArray();
		for (Long id : ids) {
			array.put(new JSONObject().put("FOLDER_PATH_ID", id));
		}
		return array;
	}

	/** "ERROR MESSAGE [SuccessCount]" of a handler result. */
	private static String result(JSONObject object) {
		// For example, a disable of two rows gives "false
		// dsp.endpoint.configuration.folder_success 2". The count is appended only when present.
		return object.getBoolean("ERROR") + " " + object.getString("MESSAGE") + (object.has("SuccessCount") ? " " + object.get("SuccessCount") : "");
	}

	private static Long folderRow(String path, long level, boolean enabled) throws Exception {
		Row row = new Row("DspEndpointDefaultFolders");
		row.set("FOLDER_PATH", path);
		row.set("LEVEL", level);
		row.set("ENP_STATE", enabled);
		row.set("IS_DEFAULT", false);
		DataObject dataObject = new com.adventnet.persistence.WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		// FOLDER_PATH_ID is read after the add, because the persistence layer fills it in on
		// insert.
		return row.getLong("FOLDER_PATH_ID");
	}

	private static Row folder(String path) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointDefaultFolders", new Criteria(Column.getColumn("DspEndpointDefaultFolders", "FOLDER_PATH"), path, 0));
		// Returns null when no row matches, which the delete test relies on.
		return dataObject.isEmpty() ? null : dataObject.getFirstRow("DspEndpointDefaultFolders");
	}

	private static Row folderById(Long id) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointDefaultFolders", new Criteria(Column.getColumn("DspEndpointDefaultFolders", "FOLDER_PATH_ID"), id, 0));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow("DspEndpointDefaultFolders");
	}

	/** Waits (bounded) until every configured agent was sent a configuration listing the folder at that level (and not the absent one). */
	private static void awaitPushes(String path, long level, String absent) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			List<Object[]> pushes = pushes();
			if (AGENTS.stream().allMatch(agent -> pushes.stream().anyMatch(push -> push[0].equals(agent) && lists(push, path, level) && (absent == null || !lists(push, absent, 2L))))) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no push of " + path + " at level " + level + " to every agent " + AGENTS + "; pushes: " + pushes().size());
	}

	/** Configurations the host stand-in sent so far: [agent id, JSON]. */
	private static List<Object[]> pushes() {
		List<Object[]> pushes = new ArrayList<>();
		// Parameter 0 of a "Configuration sent" record is the agent id and parameter 3 is the
		// configuration JSON text.
		agentLog.stream().filter(record -> record.getMessage().startsWith("Configuration sent"))
				.forEach(record -> pushes.add(new Object[]{Long.valueOf(record.getParameters()[0].toString()), new JSONObject(record.getParameters()[3].toString())}));
		return pushes;
	}

	private static boolean lists(Object[] push, String path, long level) {
		JSONArray shares = ((JSONObject) push[1]).getJSONArray("sharesList");
		for (int i = 0; i < shares.length(); i++) {
			JSONObject share = shares.getJSONObject(i);
			// The path comparison is exact and case-sensitive. A share without LEVEL reads as 0
			// through optLong.
			if (path.equals(share.getString("LOCAL_PATH")) && share.optLong("LEVEL") == level) {
				return true;
			}
		}
		return false;
	}
}
