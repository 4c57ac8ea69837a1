/*
 * Caches group relations as Long id sets: the endpoints in each group, the policies assigned to
 * each group, and the OU ids behind each OU-based group. updateGroupsCache refreshes the endpoint
 * and policy maps either for the given groups or, with null, by clearing and fully rebuilding
 * them. The OU map is always replaced with a fresh map on each update. The getters return the live
 * stored sets, or null for an unknown group. The count methods return 0 for an unknown group.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.zennera.datasecurityplus.endpoint.configuration.settings.ou.EndpointOUHandler;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

public class GroupCacheHandler
{

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private static HashMap<Long, HashSet<Long>> groupToEndpointIdList = new HashMap<>();
    private static HashMap<Long, HashSet<Long>> groupToOUIdList = new HashMap<>();
    private static HashMap<Long, HashSet<Long>> groupToPolicyList = new HashMap<>();

    /**
     * The OU map is always fully rebuilt. The other two are refreshed for the given groups, or
     * rebuilt for all groups when null.
     */
    public static void updateGroupsCache(HashSet<Long> groupsList)
    {
        updateGroupToEndpointIdList(groupsList);
        updateGroupToOUIdList();
        updateGroupToPolicyList(groupsList);
    }

    public static void updateGroupToEndpointIdList(HashSet<Long> groupsList)
    {
        // The query runs before the clear. If it throws, the old map survives intact.
        HashMap<Long, HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspGroupEndpointMapping", "GROUP_ID", "ENDPOINT_ID", groupsList);
        // With a specific group set, the result is merged, and only entries for ids that the query
        // returns are replaced.
        if (groupsList == null)
        {
            groupToEndpointIdList.clear();
        }
        groupToEndpointIdList.putAll(idToListIdMap);
    }

    private static void updateGroupToOUIdList()
    {
        // A new map is swapped in instead of merging, so removed OU links disappear.
        groupToOUIdList = new HashMap<>();
        groupToOUIdList.putAll(EndpointOUHandler.getGroupToOUIdMap(null));
    }

    private static void updateGroupToPolicyList(HashSet<Long> groupsList)
    {
        HashMap<Long, HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspGroupPolicyMapping", "GROUP_ID", "POLICY_ID", groupsList);
        if (groupsList == null)
        {
            groupToPolicyList.clear();
        }
        groupToPolicyList.putAll(idToListIdMap);
    }

    /**
     * Returns 0 when the group has no endpoint entry, which avoids calling size on a null set.
     */
    public static int getEndpointsCountForGroup(Long groupId)
    {
        int count = 0;

        if (groupToEndpointIdList.containsKey(groupId))
        {
            count = getEndpointsForGroup(groupId).size();
        }

        return count;
    }

    private static HashSet<Long> getEndpointsForGroup(Long groupId)
    {
        return groupToEndpointIdList.get(groupId);
    }

    /**
     * Returns the union of endpoint ids across the groups. Unknown groups add nothing. The
     * argument must not be null.
     */
    public static HashSet<Long> getEndpointsListForGroupList(HashSet<Long> groupIdList)
    {
        HashSet<Long> devicesList = new HashSet<>();

        for (Long groupId : groupIdList)
        {
            if (groupToEndpointIdList.containsKey(groupId))
            {
                devicesList.addAll(getEndpointsForGroup(groupId));
            }
        }

        return devicesList;
    }

    public static int getPoliciesCountForGroup(Long groupId)
    {
        int count = 0;

        if (groupToPolicyList.containsKey(groupId))
        {
            count = getPoliciesForGroup(groupId).size();
        }

        return count;
    }

    /**
     * Returns the stored set itself, or null for an unknown group.
     */
    public static HashSet<Long> getPoliciesForGroup(Long groupId)
    {
        return groupToPolicyList.get(groupId);
    }

    /**
     * Returns the union of policy ids across the groups. Unknown groups are skipped.
     */
    public static HashSet<Long> getPoliciesForGroupList(HashSet<Long> groupIdList)
    {
        HashSet<Long> policiesList = new HashSet<>();

        for (Long groupId : groupIdList)
        {
            if (groupToPolicyList.containsKey(groupId))
            {
                policiesList.addAll(getPoliciesForGroup(groupId));
            }
        }

        return policiesList;
    }

    /**
     * Removes the groups from all three maps. The OU map entries come back on the next
     * updateGroupsCache if the OU links still exist.
     */
    public static void removeGroupFromCache(HashSet<Long> groupsList)
    {
        for (Long group : groupsList)
        {
            groupToEndpointIdList.remove(group);
            groupToPolicyList.remove(group);
            groupToOUIdList.remove(group);
        }
    }

    public static void removeGroupFromCache(Long group)
    {
        groupToEndpointIdList.remove(group);
        groupToPolicyList.remove(group);
        groupToOUIdList.remove(group);
    }

    public static HashSet<Long> getGroupEndpointIDList(Long groupID)
    {
        return groupToEndpointIdList.get(groupID);
    }

    /**
     * A group counts as an OU group exactly when the OU map holds an entry for it.
     */
    public static boolean isOUGroup(Long groupId)
    {
        return groupToOUIdList.containsKey(groupId);
    }

    public static HashSet<Long> getOUIdListForGroup(Long groupId)
    {
        return groupToOUIdList.get(groupId);
    }
}
