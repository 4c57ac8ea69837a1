/*
 * Checks custom groups built from directory OUs through the CustomGroupsHandler command. Groups
 * are created, edited and refused, then re-synced after directory changes are made with raw SQL
 * and announced through the EndpointADObjectsUpdateNotifier command. The tests run in @Order
 * sequence and share host state: Sales OU, created in the first test, is re-synced in the second
 * and saved again in the third and fourth, and later assertions depend on the members the earlier
 * steps left. The expected counts also rely on the directory rows the host starts with, such as
 * the 55 computers under OU 3 of source 2.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.ou;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.LogRecord;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.fileauditplus.objects.internalauditing.InternalAuditing;
import com.zennera.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.zennera.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import example.TestHost;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** OU groups created, edited and re-synced (through the directory notifier) after directory changes, from the start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OUGroupsJobsTest {

	private static JSONObject call(String line) throws Exception {
		// Every reply here is a JSON object, so it is parsed straight away.
		return new JSONObject(TestHost.call(line));
	}

	/**
	 * isNewAndId is a raw JSON fragment, either "\"isNew\":true" or
	 * "\"isNew\":false,\"groupId\":<id>", and ous is a comma-separated list of OU ids. Two tests
	 * patch the built text with replace(), so the ",\"groupName\":\"x\"" and "true}]" pieces must
	 * stay exactly as built here.
	 */
	private static String save(String isNewAndId, int domainId, String ous, String name) {
		return "CustomGroupsHandler.saveGroupConfiguration {\"isOUCheck\":true," + isNewAndId + ",\"domainId\":" + domainId + ",\"selectedOUList\":[" + ous
				+ "],\"groupName\":\"" + name + "\",\"policies\":[{\"policyId\":1,\"isChecked\":true}],\"HTTP_REQUEST\":\"admin\"}";
	}

	/** Host rows changed as the directory sync would. */
	private static void directory(String sql) throws Exception {
		// The SQL runs on a plain database connection outside the handlers. Changes reach the
		// groups only when the notifier command or a group save runs afterwards.
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	private static void addComputer(int id, String name, String ou) throws Exception {
		// CANONICAL_NAME ends in <ou>/<name>, which places the computer under that OU. The guid is
		// "guid-" plus the lower-cased name, matching how endpointRow looks it up.
		directory("INSERT INTO DspComputerGeneralDetails (COMPUTER_ID, OBJECT_GUID, NAME, DNS_NAME, CANONICAL_NAME, SOURCE_ID, IS_DELETED, OPERATING_SYSTEM) VALUES ("
				+ id + ", 'guid-" + name.toLowerCase() + "', '" + name + "', '" + name.toLowerCase() + ".example.local', 'example.local/" + ou + "/" + name + "', 1, FALSE, 'Windows 11 Pro')");
	}

	private static Row endpointRow(String guid) throws Exception {
		// The tests expect null here when the computer has no endpoint row.
		return CommonUtil.getPersistence().get("DspEndpointDetails", new Criteria(Column.getColumn("DspEndpointDetails", "OBJECT_GUID"), guid, 0)).getFirstRow("DspEndpointDetails");
	}

	@Test
	@Order(1)
	void createEditAndRefuseOUGroups() throws Exception {
		call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-01\"],\"policies\":[],"
				+ "\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}");
		// OU 1 yields two configured members, WS-01 (configured just before) and WS-03. The group
		// row is marked done.
		assertEquals(new JSONObject("{\"SUCCESS\":true,\"SuccessCount\":2}").toMap(), call(save("\"isNew\":true", 1, "1", "Sales OU")).toMap());
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales OU");
		assertTrue(GroupCacheHandler.isOUGroup(groupId));
		assertEquals(Set.of(1L), GroupCacheHandler.getOUIdListForGroup(groupId));
		assertEquals(groupId, endpointRow("guid-ws-01").getLong("GROUP_ID"));
		// WS-02 gets an endpoint row under the OU, but with IS_WORKSTATION false.
		assertFalse(endpointRow("guid-ws-02").getBoolean("IS_WORKSTATION"));
		assertNull(endpointRow("guid-old-01"), "a deleted computer under the OU is left out");
		assertTrue(CustomGroupsHandler.getInstance().getGroupRowForId(groupId).getBoolean("IS_DONE"));

		// The group count is taken before the refusals and compared afterwards, showing that none
		// of them left a group row.
		long groups = CommonUtil.getPersistence().get("DspGroupDetails", (Criteria) null).size("DspGroupDetails");
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 1, "1", "Sales again")).toMap(), "OU already mapped to another group");
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 1, "", "No OU")).toMap());
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 1, "2", "x").replace(",\"groupName\":\"x\"", "")).toMap(), "no group name");
		// The policy is also switched off here, so the 300-character name is the part being
		// refused.
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 1, "2", "N".repeat(300)).replace("true}]", "false}]")).toMap(), "a name too long to store");
		int licenseCount = EndpointLicenseNotifier.getInstance().getLicenseCount();
		assertTrue(licenseCount < 55, "fewer seats than the 55 LAB computers");
		// Lab OU would cover 55 computers, more than the license allows. The reply reports SUCCESS
		// false and canConfigure false, together with both counts.
		JSONObject seats = call(save("\"isNew\":true", 2, "3", "Lab OU"));
		assertEquals(List.of(false, false, 55, licenseCount), List.of(seats.getBoolean("SUCCESS"), seats.getBoolean("canConfigure"), seats.getInt("totalCount"), seats.getInt("licenseCount")));
		assertEquals(groups, CommonUtil.getPersistence().get("DspGroupDetails", (Criteria) null).size("DspGroupDetails"));

		// Adding OU 2 brings WS-03 into the group. A server under the OU gets no endpoint row.
		assertTrue(call(save("\"isNew\":false,\"groupId\":" + groupId, 1, "1,2", "Sales OU")).getBoolean("SUCCESS"));
		assertEquals(Set.of(1L, 2L), GroupCacheHandler.getOUIdListForGroup(groupId));
		assertEquals(groupId, endpointRow("guid-ws-03").getLong("GROUP_ID"));
		assertNull(endpointRow("guid-srv-01"), "a server under the OU is no workstation");
	}

	@Test
	@Order(2)
	void resyncThroughTheDirectoryNotifier() throws Exception {
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales OU");
		addComputer(6, "WS-05", "Sales");
		directory("UPDATE DspComputerGeneralDetails SET IS_DELETED = TRUE WHERE OBJECT_GUID = 'guid-ws-02'");
		directory("UPDATE DspComputerGeneralDetails SET NAME = 'WS-03N' WHERE OBJECT_GUID = 'guid-ws-03'");

		// A notification carrying only report 701 leaves the new WS-05 unconfigured.
		TestHost.call("EndpointADObjectsUpdateNotifier.updateADObjects [1,[{\"report_id\":701}]]");
		assertNull(endpointRow("guid-ws-05"), "an OU report alone changes nothing");

		// With reports 210 and 701 together, the rename, the new member and the deleted member are
		// all applied, leaving three members: WS-01, WS-03N and WS-05.
		TestHost.call("EndpointADObjectsUpdateNotifier.updateADObjects [1,[{\"report_id\":210},{\"report_id\":701}]]");
		assertEquals("WS-03N", endpointRow("guid-ws-03").getString("ENDPOINT_NAME"));
		assertEquals(groupId, endpointRow("guid-ws-05").getLong("GROUP_ID"));
		assertNull(endpointRow("guid-ws-02"), "a deleted computer leaves its OU group");
		assertEquals(3, CustomGroupsHandler.getInstance().getEnpCountForGroup(groupId));

		// OU group of LAB with five computers; the rest of LAB then arrives under its OU: not enough seats
		directory("UPDATE DspComputerGeneralDetails SET CANONICAL_NAME = 'lab.local/Spare/' || NAME WHERE SOURCE_ID = 2 AND COMPUTER_ID > 105");
		assertTrue(call(save("\"isNew\":true", 2, "3", "Lab OU")).getBoolean("SUCCESS"));
		long labGroup = CustomGroupsHandler.getInstance().getGroupIdForName("Lab OU");
		// Putting every source-2 computer back under Lab and notifying source 2 exceeds the
		// license. The group is marked done with the limit message and keeps only its five
		// members.
		directory("UPDATE DspComputerGeneralDetails SET CANONICAL_NAME = 'lab.local/Lab/' || NAME WHERE SOURCE_ID = 2");
		TestHost.call("EndpointADObjectsUpdateNotifier.updateADObjects [2,[{\"report_id\":210},{\"report_id\":701}]]");
		Row lab = CustomGroupsHandler.getInstance().getGroupRowForId(labGroup);
		assertEquals(List.of("dsp.endpoint.ou.license_limit_exceeded", true, 5), List.of(lab.getString("STATUS_MESSAGE"), lab.getBoolean("IS_DONE"),
				CustomGroupsHandler.getInstance().getEnpCountForGroup(labGroup)));
	}

	@Test
	@Order(3)
	void aComputerThatFailsToConfigureIsAuditedAsFailed() throws Exception {
		// This captures InternalAuditing records from here on, so only this save's audit entries
		// are read.
		Queue<LogRecord> audited = TestHost.logRecords(InternalAuditing.class);
		// the new computer's server id is still held by the endpoint row of a computer gone from the directory: its endpoint row cannot be added
		addComputer(7, "WS-06", "Engineering");
		directory("INSERT INTO DspServers (SERVER_ID, OBJECT_GUID) VALUES (9501, 'guid-ws-06')");
		// The new computer's server id, 9501, already belongs to the endpoint row of guid-gone, so
		// adding an endpoint row for WS-06 cannot succeed.
		directory("INSERT INTO DspEndpointDetails (ENDPOINT_ID, OBJECT_GUID, ENDPOINT_NAME, SOURCE_ID) VALUES (9501, 'guid-gone', 'GONE', 1)");
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales OU");
		JSONObject result = call(save("\"isNew\":false,\"groupId\":" + groupId, 1, "1,2", "Sales OU"));
		List<LogRecord> entries = new ArrayList<>(audited);
		assertEquals(1, result.getInt("ConfigFailCount"));
		List<String> ws06 = new ArrayList<>();
		// Collects parameter 1 of every audit entry whose parameter 6 mentions WS-06. Exactly one
		// must exist, and it must carry SEVERITY_CRITICAL.
		entries.stream().map(LogRecord::getParameters).filter(p -> String.valueOf(p[6]).contains("WS-06")).forEach(p -> ws06.add(String.valueOf(p[1])));
		assertEquals(List.of(String.valueOf(InternalAuditing.SEVERITY_CRITICAL)), ws06);
	}

	@Test
	@Order(4)
	void successCountCountsTheGroupMembersOnly() throws Exception {
		// Saving WS-03N as its own endpoint takes it out of the group's member count.
		call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":false,\"endpointId\":" + endpointRow("guid-ws-03").getLong("ENDPOINT_ID") + ",\"endpointName\":\"WS-03N\","
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}");
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales OU");
		assertEquals(new JSONObject("{\"SUCCESS\":true,\"SuccessCount\":2}").toMap(), call(save("\"isNew\":false,\"groupId\":" + groupId, 1, "1", "Sales OU")).toMap(),
				"WS-01 and WS-05 stay; the workstation WS-03N taken out is no member");
	}
}
