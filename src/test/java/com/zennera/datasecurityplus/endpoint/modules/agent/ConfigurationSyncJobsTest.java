/*
 * Checks the configuration an agent pulls through EndpointSyncManager.getSyncDetails, that
 * repeated pulls leave folder rows and the DevicesCacheHandler folders map unchanged, and that
 * updateConfigurationInEndpoint pushes to each configured agent. The @BeforeAll step starts
 * TestHost, captures AgentObject log records and configures WS-01 and WS-02. It then gives WS-01
 * the custom folder F:\Secret at level 2 and records the share C:\Public on WS-02 in
 * DspShareGeneralDetails. Pushes are read back from the "Configuration sent" log records, with the
 * agent id and the configuration JSON as parameters.
 */
package com.zennera.datasecurityplus.endpoint.modules.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.LogRecord;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointSyncManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An agent pulls its configuration (folder and share rows refreshed), and a change is pushed to the agents. */
class ConfigurationSyncJobsTest {

	/** What the host's agent stand-in logged. */
	private static Queue<LogRecord> agentLog;
	/**
	 * The endpoint rows returned when configuring. Tests read ENDPOINT_ID for folder and push
	 * calls and AGENT_ID for pulls.
	 */
	private static Row ws01;
	private static Row ws02;

	@BeforeAll
	static void endpoints() throws Exception {
		TestHost.start();
		agentLog = TestHost.logRecords(AgentObject.class);
		ws01 = configure("WS-01");
		ws02 = configure("WS-02");
		// WS-01 has a custom folder; the host's share poll knows one share on WS-02
		EndpointFoldersHandler.getInstance().updateCustomRows(new HashSet<>(List.of(ws01.getLong("ENDPOINT_ID"))), true,
				new JSONArray().put(new JSONObject().put("Local_Path", "F:\\Secret").put("currentLevel", new JSONObject().put("OBJECT_ID", 2))));
		// The row is tied to WS-02 by HOST_COMPUTER. It must show up in WS-02's sharesList with
		// IS_SHARE true and never in WS-01's.
		Row share = new Row("DspShareGeneralDetails");
		share.set("HOST_COMPUTER", "WS-02");
		share.set("SOURCE_ID", 1L);
		share.set("LOCAL_PATH", "C:\\Public");
		share.set("SHARE_NAME", "Public");
		share.set("LOCATION", "\\\\WS-02\\Public");
		share.set("MAX_USER_COUNT", 10L);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(share);
		CommonUtil.getPersistence().add(dataObject);
	}

	@Test
	void agentPullsItsConfiguration() throws Exception {
		JSONObject first = EndpointSyncManager.getInstance().getSyncDetails(ws01.getLong("AGENT_ID"));
		assertTrue(first.keySet().containsAll(Set.of("profileTypeMap", "incidentTypeMap", "fileCopy", "profiles", "incidents", "sharesList",
				"blockexecutablerules", "storageControl", "dataClassification", "IsEndpointEnabled")));
		assertTrue(first.getBoolean("IsEndpointEnabled"));
		// Each endpoint lists the two default folders. Only WS-01's own F:\Secret is flagged
		// IS_CUSTOM.
		assertEquals(Map.of("*OSDIR*\\Users", false, "*OSDIR*\\ProgramData", false, "F:\\Secret", true), paths(first, "IS_CUSTOM"));

		JSONObject second = EndpointSyncManager.getInstance().getSyncDetails(ws02.getLong("AGENT_ID"));
		assertEquals(Map.of("*OSDIR*\\Users", false, "*OSDIR*\\ProgramData", false, "C:\\Public", true), paths(second, "IS_SHARE"));
		// After the pull, WS-02 has three share ids mapped, as many as its sharesList entries.
		assertTrue(mappedShareIds(ws02.getLong("ENDPOINT_ID")).size() == 3);

		// An unknown agent yields null from getSyncDetails, and an unknown endpoint id yields an
		// empty JSON object.
		assertNull(EndpointSyncManager.getInstance().getSyncDetails(424242L));
		assertEquals("{}", EndpointConfigurationHandler.getInstance().getEndpointConfiguration(424242L).toString());
		Row disabled = new Row("DspEndpointDetails");
		disabled.set("ENDPOINT_ID", 9601L);
		disabled.set("OBJECT_GUID", "guid-9601");
		disabled.set("ENDPOINT_NAME", "WS-9601");
		disabled.set("SOURCE_ID", 1L);
		disabled.set("IS_ENABLED", false);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(disabled);
		CommonUtil.getPersistence().add(dataObject);
		// A disabled endpoint gets a configuration holding only IsEndpointEnabled false.
		assertEquals("{\"IsEndpointEnabled\":false}", EndpointConfigurationHandler.getInstance().getEndpointConfiguration(9601L).toString());
	}

	@Test
	void repeatedSyncsKeepTheFoldersCacheAndOtherEndpointsRows() throws Exception {
		// The copy is taken before the pulls, so later changes to the live cache cannot alter what
		// is compared.
		Map<String, Long> cache = new TreeMap<>(DevicesCacheHandler.getFoldersMap());
		// Five interleaved pulls, repeating both endpoints, are meant to surface any duplicate or
		// deleted folder rows.
		for (Row endpoint : new Row[]{ws01, ws01, ws02, ws01, ws02}) {
			EndpointSyncManager.getInstance().getSyncDetails(endpoint.getLong("AGENT_ID"));
		}
		assertEquals(cache, new TreeMap<>(DevicesCacheHandler.getFoldersMap()));
		// folderRows fails on a second row for the same path. Each host must therefore keep one
		// undeleted row per folder, and WS-02 gets none for WS-01's custom folder.
		assertEquals(Map.of("*OSDIR*\\Users", false, "*OSDIR*\\ProgramData", false, "F:\\Secret", false), folderRows("WS-01"));
		assertEquals(Map.of("*OSDIR*\\Users", false, "*OSDIR*\\ProgramData", false), folderRows("WS-02"));
	}

	@Test
	void changePushedToTheAgents() throws Exception {
		// The unknown id 424242 is passed along with the two real endpoints, and it must produce
		// no push.
		HashSet<Long> ids = new HashSet<>(List.of(ws01.getLong("ENDPOINT_ID"), ws02.getLong("ENDPOINT_ID"), 424242L));
		EndpointManager.getInstance().updateConfigurationInEndpoint(ids, ConfigurationType.DEVICES);
		long end = System.currentTimeMillis() + 20000;
		Map<Long, JSONObject> sent = new HashMap<>();
		// Polls for up to 20 seconds until pushes for two agents are seen. Later records overwrite
		// earlier ones, so each agent keeps its last logged push.
		while (sent.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			pushes().forEach(push -> sent.put((Long) push[0], (JSONObject) push[1]));
		}
		assertEquals(Set.of(ws01.getLong("AGENT_ID"), ws02.getLong("AGENT_ID")), sent.keySet());
		assertTrue(paths(sent.get(ws01.getLong("AGENT_ID")), "IS_CUSTOM").get("F:\\Secret"));
		assertTrue(paths(sent.get(ws02.getLong("AGENT_ID")), "IS_SHARE").get("C:\\Public"));
		// WS-01's custom folder must not leak into WS-02's pushed configuration.
		assertFalse(paths(sent.get(ws02.getLong("AGENT_ID")), "IS_SHARE").containsKey("F:\\Secret"));
	}

	/** Configurations the host stand-in sent so far: [agent id, JSON]. */
	private static List<Object[]> pushes() {
		List<Object[]> pushes = new ArrayList<>();
		// Parameter 0 of a record is the agent id and parameter 3 is the configuration JSON text.
		agentLog.stream().filter(record -> record.getMessage().startsWith("Configuration sent"))
				.forEach(record -> pushes.add(new Object[]{Long.valueOf(record.getParameters()[0].toString()), new JSONObject(record.getParameters()[3].toString())}));
		return pushes;
	}

	private static Row configure(String name) {
		JSONObject details = new JSONObject().put("OBJECT_GUID", "guid-" + name.toLowerCase()).put("ENDPOINT_NAME", name).put("SOURCE_ID", 1L);
		return (Row) EndpointManager.getInstance().configureEndpoint(details).get("ROW");
	}

	/** LOCAL_PATH -> the flag, for each entry of the configuration's sharesList. */
	private static Map<String, Boolean> paths(JSONObject configuration, String flag) {
		Map<String, Boolean> paths = new HashMap<>();
		JSONArray shares = configuration.getJSONArray("sharesList");
		for (int i = 0; i < shares.length(); i++) {
			// A path listed twice fails at once. getBoolean throws if an entry lacks the flag.
			assertFalse(paths.containsKey(shares.getJSONObject(i).getString("LOCAL_PATH")), "listed twice");
			paths.put(shares.getJSONObject(i).getString("LOCAL_PATH"), shares.getJSONObject(i).getBoolean(flag));
		}
		return paths;
	}

	/** The host's folder rows for that computer: LOCAL_PATH -> IS_DELETED. */
	private static Map<String, Boolean> folderRows(String host) throws Exception {
		// Only rows with IS_SHARE false are taken, which are the folder rows rather than real
		// shares such as C:\Public.
		Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), host, 0)
				.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), false, 0));
		Map<String, Boolean> rows = new HashMap<>();
		Iterator<?> iterator = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria).getRows("DspShareGeneralDetails");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			assertFalse(rows.containsKey(row.getString("LOCAL_PATH")), "folder row twice");
			rows.put(row.getString("LOCAL_PATH"), row.getBoolean("IS_DELETED"));
		}
		return rows;
	}

	private static Set<Long> mappedShareIds(Long endpointId) throws Exception {
		Set<Long> ids = new HashSet<>();
		// Reads DspEndpointSharesMapping for one endpoint and collects the distinct SHARE_ID
		// values.
		Iterator<?> iterator = CommonUtil.getPersistence().get("DspEndpointSharesMapping",
				new Criteria(Column.getColumn("DspEndpointSharesMapping", "ENDPOINT_ID"), endpointId, 0)).getRows("DspEndpointSharesMapping");
		while (iterator.hasNext()) {
			ids.add(((Row) iterator.next()).getLong("SHARE_ID"));
		}
		return ids;
	}
}
