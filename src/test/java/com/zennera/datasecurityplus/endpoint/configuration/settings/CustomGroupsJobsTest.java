/*
 * Takes workstation groups through their life in a fixed order, each test starting from the rows
 * the one before left. The steps are create and edit, refusals, table and edit data, delete,
 * groups sharing a name, the reported member count and unchecking a policy. Commands, mostly built
 * by save, reach the handlers as JSON text through TestHost.call. Results are checked against
 * DspEndpointDetails and DspGroupDetails rows, the handler and the device cache. A member that was
 * already a configured workstation keeps its endpoint when it leaves the group, while one that
 * joined only through the group loses its row with the group.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import example.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Workstation groups created, edited, deleted and listed, from the start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomGroupsJobsTest {

	/**
	 * Parses the reply as one JSON object; replies that are arrays or plain counts are read from
	 * TestHost.call directly.
	 */
	private static JSONObject call(String line) throws Exception {
		return new JSONObject(TestHost.call(line));
	}

	/**
	 * isNewAndId goes in raw, either "isNew":true or "isNew":false,"groupId":n, and guids is a
	 * ready list of quoted GUIDs, empty for no selection. Policy 1 is always checked, and callers
	 * change that or drop the name by replacing text in the result.
	 */
	private static String save(String isNewAndId, int domainId, String guids, String name) {
		return "CustomGroupsHandler.saveGroupConfiguration {\"isOUCheck\":false," + isNewAndId + ",\"domainId\":" + domainId + ",\"selectedWorkstations\":[" + guids
				+ "],\"groupName\":\"" + name + "\",\"policies\":[{\"policyId\":1,\"isChecked\":true}],\"HTTP_REQUEST\":\"admin\"}";
	}

	/**
	 * Returns null when no endpoint row holds the GUID, which several assertions rely on.
	 */
	private static Row endpointRow(String guid) throws Exception {
		return CommonUtil.getPersistence().get("DspEndpointDetails", new Criteria(Column.getColumn("DspEndpointDetails", "OBJECT_GUID"), guid, 0)).getFirstRow("DspEndpointDetails");
	}

	/**
	 * A null criteria reads every group row, so this counts all groups.
	 */
	private static long groupCount() throws Exception {
		return CommonUtil.getPersistence().get("DspGroupDetails", (Criteria) null).size("DspGroupDetails");
	}

	@Test
	@Order(1)
	void createThenEditAWorkstationGroup() throws Exception {
		// ws-01 is configured first as a standalone workstation, so the group below holds one
		// existing workstation and one computer known only through the group.
		call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":true,\"domainId\":1,\"selectedWorkstations\":[\"guid-ws-01\"],\"policies\":[],"
				+ "\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}");
		// SuccessCount 2 counts both members, the existing workstation and the new one.
		assertEquals(new JSONObject("{\"SUCCESS\":true,\"SuccessCount\":2}").toMap(), call(save("\"isNew\":true", 1, "\"guid-ws-01\",\"guid-ws-02\"", "Sales WS")).toMap());
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales WS");
		Row group = CustomGroupsHandler.getInstance().getGroupRowForId(groupId);
		// A new group is done, with status message "-" and source 1, the domain it was saved
		// under.
		assertEquals(List.of(true, "-", 1L), List.of(group.getBoolean("IS_DONE"), group.getString("STATUS_MESSAGE"), group.getLong("SOURCE_ID")));
		assertEquals(groupId, endpointRow("guid-ws-01").getLong("GROUP_ID"));
		// ws-01 joins as the workstation it already was, while ws-02, known only through the
		// group, is not marked as a workstation.
		assertTrue(endpointRow("guid-ws-01").getBoolean("IS_WORKSTATION"), "a configured workstation joins as it is");
		assertEquals(groupId, endpointRow("guid-ws-02").getLong("GROUP_ID"));
		assertFalse(endpointRow("guid-ws-02").getBoolean("IS_WORKSTATION"));
		assertEquals(Set.of(1L), CustomGroupsHandler.getPolicyIdListForGroup(groupId));

		// The edit replaces the members with ws-02 and ws-03. ws-01 is dropped yet keeps its
		// endpoint row with no GROUP_ID, and the member count becomes 2.
		assertTrue(call(save("\"isNew\":false,\"groupId\":" + groupId, 1, "\"guid-ws-02\",\"guid-ws-03\"", "Sales WS")).getBoolean("SUCCESS"));
		assertNull(endpointRow("guid-ws-01").getLong("GROUP_ID"), "a workstation taken out keeps running outside the group");
		assertEquals(groupId, endpointRow("guid-ws-03").getLong("GROUP_ID"));
		assertEquals(2, CustomGroupsHandler.getInstance().getEnpCountForGroup(groupId));
	}

	@Test
	@Order(2)
	void refusesBusyGroupEmptySelectionTakenComputersAndSeats() throws Exception {
		// The group from the first test is reused, and the group count is taken so the end can
		// show that no refused save left a row.
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales WS");
		long groups = groupCount();
		// ws-02 already belongs to Sales WS, so another group may not take it.
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 1, "\"guid-ws-02\"", "Other")).toMap(), "held by another group");
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 1, "", "Empty")).toMap());
		// Asking for all 55 computers of domain 2 exceeds the seats, so the save is refused with
		// canConfigure false and the total it would have needed.
		JSONObject seats = call("CustomGroupsHandler.saveGroupConfiguration {\"isOUCheck\":false,\"isNew\":true,\"domainId\":2,\"isAllWorkstations\":true,"
				+ "\"groupName\":\"Lab\",\"policies\":[],\"HTTP_REQUEST\":\"admin\"}");
		assertEquals(List.of(false, false, 55), List.of(seats.getBoolean("SUCCESS"), seats.getBoolean("canConfigure"), seats.getInt("totalCount")));
		// The replace drops the groupName key entirely, so the save has no name to use.
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 1, "\"guid-old-01\"", "x").replace(",\"groupName\":\"x\"", "")).toMap(), "no group name");
		// A 300-character name is refused; the second replace unchecks the policy, and neither an
		// endpoint row for guid-lab-50 nor a group row is left.
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":true", 2, "\"guid-lab-50\"", "N".repeat(300)).replace("true}]", "false}]")).toMap(),
				"a name too long to store");
		assertNull(endpointRow("guid-lab-50"));
		assertEquals(groups, groupCount(), "no group row is left behind");

		// With the group updated with false as its last argument, an edit and a delete are both
		// refused and both members stay. The closing call with true restores the group for the
		// later tests.
		CustomGroupsHandler.getInstance().updateGroup(groupId, null, null, false);
		assertEquals(new JSONObject("{\"SUCCESS\":false}").toMap(), call(save("\"isNew\":false,\"groupId\":" + groupId, 1, "\"guid-ws-02\"", "Sales WS")).toMap());
		// A refused delete still reports STATUS "true" and counts the group under FailCount.
		assertEquals(new JSONObject("{\"STATUS\":\"true\",\"SuccessCount\":0,\"FailCount\":1}").toMap(),
				call("CustomGroupsHandler.deleteSelectedGroups {\"selectionList\":[" + groupId + "],\"HTTP_REQUEST\":\"admin\"}").toMap());
		assertEquals(2, CustomGroupsHandler.getInstance().getEnpCountForGroup(groupId));
		CustomGroupsHandler.getInstance().updateGroup(groupId, null, null, true);
	}

	@Test
	@Order(3)
	void groupsTableAndGroupEditData() throws Exception {
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales WS");
		// Only Sales WS exists at this point, so the count is 1 and its row is compared field by
		// field: two computers, one policy, status "-".
		assertEquals("1", TestHost.call("ConfiguredGroupsTable.getCount {\"TABLE_ID\":52}"));
		assertEquals(new JSONObject().put("GROUP_ID", (int) groupId).put("GROUP_NAME", "Sales WS").put("SOURCE_NAME", "EXAMPLE").put("COMPUTERS_CONFIGURED", 2)
				.put("POLICIES_APPLIED", 1).put("STATUS_MESSAGE", "-").toMap(), new JSONArray(TestHost.call("ConfiguredGroupsTable.getData {\"TABLE_ID\":52}")).getJSONObject(0).toMap());
		// The popup finds the group by a lowercase part of its name and leaves out
		// POLICIES_APPLIED.
		JSONObject popUp = new JSONArray(TestHost.call("ConfiguredGroupsTable.getData {\"TABLE_ID\":52,\"popUp\":true,\"SEARCH_DATA\":{\"GROUP_NAME\":\"sal\"}}")).getJSONObject(0);
		assertFalse(popUp.has("POLICIES_APPLIED"));
		assertEquals("[]", TestHost.call("ConfiguredGroupsTable.getData {\"TABLE_ID\":52,\"SEARCH_DATA\":{\"GROUP_NAME\":\"zzz\"}}"));

		// A domain group reports its domain under selectedDomainOnly, with no workgroup marker
		// key.
		HashMap<String, Object> domain = CustomGroupsHandler.getInstance().getDomainDetailsForGroup(groupId).get("selectedDomainOnly");
		assertEquals(List.of(1L, "EXAMPLE", "Domain", false), List.of(domain.get("OBJECT_ID"), domain.get("OBJECT_NAME"), domain.get("Object_Class"), domain.get("IS_DEFAULT")));
		assertFalse(domain.containsKey(EndpointConstants.WORKGROUP_WORKSTATION_ID));

		// a workgroup group hands out the marker under the key the picker and the seat check read back
		long workgroupGroup = CustomGroupsHandler.getInstance().addGroup("Workgroup WS", "wg", -1L);
		Row endpoint = new Row("DspEndpointDetails");
		endpoint.set("ENDPOINT_ID", 9401L);
		endpoint.set("OBJECT_GUID", "guid-wg-01");
		endpoint.set("ENDPOINT_NAME", "WG-01");
		endpoint.set("SOURCE_ID", 7L);
		endpoint.set("GROUP_ID", workgroupGroup);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(endpoint);
		CommonUtil.getPersistence().add(dataObject);
		HashMap<String, Object> workgroup = CustomGroupsHandler.getInstance().getDomainDetailsForGroup(workgroupGroup).get("selectedDomainOnly");
		assertEquals("87718783", workgroup.get(EndpointConstants.WORKGROUP_WORKSTATION_ID));
		assertEquals(List.of(7L, "Workgroup"), List.of(workgroup.get("OBJECT_ID"), workgroup.get("Object_Class")));
		// Both rows are removed so the later tests see only the groups they made.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), 9401L, 0));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspGroupDetails", "GROUP_ID"), workgroupGroup, 0));
		assertEquals("0", TestHost.call("ConfiguredGroupsTable.getCount {\"TABLE_ID\":52,\"SEARCH_DATA\":{\"GROUP_NAME\":\"zzz\"}}"), "the count applies the search");
	}

	@Test
	@Order(4)
	void deleteGroups() throws Exception {
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Sales WS");
		// Editing ws-03 as a standalone endpoint makes it a workstation in its own right. The
		// delete below therefore keeps ws-03 and removes ws-02, a group-only member.
		call("EndpointDevicesHandler.saveEndpointConfiguration {\"isNew\":false,\"endpointId\":" + EndpointManager.guidToId.get("guid-ws-03") + ",\"endpointName\":\"WS-03\","
				+ "\"policies\":[],\"HAS_CUSTOM_OBJECTS\":false,\"allObjectsList\":[],\"HTTP_REQUEST\":\"admin\"}");
		// Id 999 names no group, so the delete reports one success and one failure.
		assertEquals(new JSONObject("{\"STATUS\":\"true\",\"SuccessCount\":1,\"FailCount\":1}").toMap(),
				call("CustomGroupsHandler.deleteSelectedGroups {\"selectionList\":[" + groupId + ",999],\"HTTP_REQUEST\":\"admin\"}").toMap());
		assertNull(CustomGroupsHandler.getInstance().getGroupRowForId(groupId));
		assertNull(endpointRow("guid-ws-02"), "a group-only endpoint goes with its group");
		assertNull(endpointRow("guid-ws-03").getLong("GROUP_ID"), "a workstation stays, outside any group");
		assertTrue(endpointRow("guid-ws-01") != null);
		// After the delete, no member is counted for the old id and its policy set is empty.
		assertEquals(0, CustomGroupsHandler.getInstance().getEnpCountForGroup(groupId));
		assertEquals(Set.of(), CustomGroupsHandler.getPolicyIdListForGroup(groupId), "the group's policy mapping goes with it");
	}

	@Test
	@Order(5)
	void groupsOfTheSameNameKeepTheirOwnMembersAndPolicies() throws Exception {
		// Two groups named Dup hold one LAB computer each. The search lists both, and each must
		// show its own single member and policy, not the pair added together.
		call(save("\"isNew\":true", 2, "\"guid-lab-1\"", "Dup"));
		call(save("\"isNew\":true", 2, "\"guid-lab-2\"", "Dup"));
		List<Object> groups = new ArrayList<>();
		for (Object row : new JSONArray(TestHost.call("ConfiguredGroupsTable.getData {\"TABLE_ID\":52,\"SEARCH_DATA\":{\"GROUP_NAME\":\"Dup\"}}"))) {
			groups.add(List.of(((JSONObject) row).get("COMPUTERS_CONFIGURED"), ((JSONObject) row).get("POLICIES_APPLIED")));
		}
		assertEquals(List.of(List.of(1, 1), List.of(1, 1)), groups);
	}

	@Test
	@Order(6)
	void successCountCountsTheGroupMembersOnly() throws Exception {
		// Shrink starts with ws-01 and ws-03, and the edit keeps ws-01 only. SuccessCount reports
		// 1, the members after the edit, not the computers the edit touched.
		call(save("\"isNew\":true", 1, "\"guid-ws-01\",\"guid-ws-03\"", "Shrink"));
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Shrink");
		assertEquals(new JSONObject("{\"SUCCESS\":true,\"SuccessCount\":1}").toMap(), call(save("\"isNew\":false,\"groupId\":" + groupId, 1, "\"guid-ws-01\"", "Shrink")).toMap(),
				"the workstation taken out is no member");
	}

	@Test
	@Order(7)
	void editThatUnchecksTheGroupsPoliciesReachesItsMembers() throws Exception {
		// ws-03 gets policy 1 through the group, and the edit that unchecks it must clear it from
		// ws-03's cached policy set.
		assertTrue(call(save("\"isNew\":true", 1, "\"guid-ws-03\"", "Support WS")).getBoolean("SUCCESS"));
		long groupId = CustomGroupsHandler.getInstance().getGroupIdForName("Support WS");
		Long ws03 = EndpointManager.guidToId.get("guid-ws-03");
		assertEquals(Set.of(1L), DevicesCacheHandler.getPoliciesListForDevice(ws03));
		assertTrue(call(save("\"isNew\":false,\"groupId\":" + groupId, 1, "\"guid-ws-03\"", "Support WS").replace("\"isChecked\":true", "\"isChecked\":false")).getBoolean("SUCCESS"));
		assertEquals(Set.of(), DevicesCacheHandler.getPoliciesListForDevice(ws03), "members are no longer sent the group's policy");
	}
}
