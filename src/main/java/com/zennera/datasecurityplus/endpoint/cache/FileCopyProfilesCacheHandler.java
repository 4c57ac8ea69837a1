/*
 * Caches file-copy protection data: enabled profile JSON objects by profile id, the set of policy
 * ids linked to each profile, and a two-entry action list of localized enabled/disabled labels.
 * updateFileCopyProfileCache refreshes either the given profile ids or, with null, all profiles,
 * merging query results into the maps. removeProfileIdFromCache drops entries from the maps.
 * getEndpointsForFileCopyProfilesList resolves profile ids to policy ids and then, through
 * PolicyCacheHandler, to endpoint ids. Most failures are logged, and the method then returns an
 * empty or null result.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.FileCopyProtectionHandler;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FileCopyProfilesCacheHandler
{

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    private static HashMap<Long, JSONObject> fileCopyProfileIdToObjectMap = new HashMap<>();
    private static HashMap<Long, HashSet<Long>> fileCopyProfileIdToPoliciesIdListMap = new HashMap<>();
    private static ArrayList<HashMap<String, Object>> actionList = new ArrayList<>();

    static
    {
        try
        {
            // The static block builds only the action list. The profile maps are filled when
            // EndpointCacheHandler.updateCacheMaps calls updateFileCopyProfileCache.
            updateOneTimeCache();
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in FileCopyProfilesCacheHandler static function: ", ex);
        }
    }

    public static ArrayList<HashMap<String, Object>> getActionList()
    {
        return actionList;
    }

    public static void updateOneTimeCache()
    {
        // Assigning a new list rather than clearing the old one means repeated calls never
        // duplicate entries. A list already returned by getActionList keeps its old contents.
        actionList = new ArrayList<HashMap<String, Object>>();
        AdapterI18NBase rb = I18NUtils.getInstance();
        HashMap<Long, String> actionsMap = new HashMap<>();
        actionsMap.put(1L, rb.getString("fap.common.text.filter_link.enabled"));
        actionsMap.put(2L, rb.getString("fap.common.text.filter_link.disabled"));

        // Each entry becomes a row such as {OBJECT_ID: 1, OBJECT_NAME: <enabled label>}.
        for (Map.Entry<Long, String> mapElement : actionsMap.entrySet())
        {
            HashMap<String, Object> objectMap = new HashMap<>();
            objectMap.put("OBJECT_ID", mapElement.getKey());
            objectMap.put("OBJECT_NAME", mapElement.getValue());
            actionList.add(objectMap);
        }
    }

    public static void updateFileCopyProfileCache(HashSet<Long> fileCopyProfilesList)
    {        
        try
        {
            // The object map is refreshed first. If that refresh throws, the policy map is not
            // refreshed either.
            updateFileCopyProfileIdToObjectMap(fileCopyProfilesList);
            updateFileCopyProfilesIdToPoliciesIdListMap(fileCopyProfilesList);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateFileCopyProfileCache: ", ex);
        }
    }

    private static void updateFileCopyProfilesIdToPoliciesIdListMap(HashSet<Long> fileCopyProfileIdArr)
    {
        // Merged with putAll, so on a refresh of all profiles (null) a profile that now has no policies keeps its old set.
        HashMap<Long, HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyFileCopyProfileMapping", "PROFILE_ID", "POLICY_ID", fileCopyProfileIdArr);
        fileCopyProfileIdToPoliciesIdListMap.putAll(idToListIdMap);
    }

    private static void updateFileCopyProfileIdToObjectMap(HashSet<Long> fileCopyProfileIdList) throws Exception
    {

        SelectQuery fileCopyProfilesQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
        // Only enabled profiles are fetched. Because results are merged with putAll, an entry
        // loaded earlier for a profile that is now disabled stays until removeProfileIdFromCache
        // drops it.
        Criteria fileCopyProfileCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "IS_ENABLED"), true, QueryConstants.EQUAL);
        // Joining on PROFILE_TYPE_ID keeps only profiles whose type has a DspEnpFileCopyProfile
        // row.
        Join fcProfRulesJoin = new Join("DspEndpointProfiles", "DspEnpFileCopyProfile", new String[]{"PROFILE_TYPE_ID"}, new String[]{"PROFILE_TYPE_ID"}, Join.INNER_JOIN);

        if (fileCopyProfileIdList != null)
        {
            // A non-null id set adds an IN filter on top of the enabled filter. With null, every
            // enabled file-copy profile is loaded.
            fileCopyProfileCriteria = fileCopyProfileCriteria.and(new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_ID"), fileCopyProfileIdList.toArray(new Long[0]), QueryConstants.IN));
        }

        fileCopyProfilesQuery.addJoin(fcProfRulesJoin);
        fileCopyProfilesQuery.setCriteria(fileCopyProfileCriteria);
        fileCopyProfilesQuery.addSelectColumn(Column.getColumn(null, "*"));

        DataObject fileCopyProfileObject = CommonUtil.getPersistence().get(fileCopyProfilesQuery);

        fileCopyProfileIdToObjectMap.putAll(FileCopyProtectionHandler.getFileCopyObjectFromDataObject(fileCopyProfileObject));

    }

    /**
     * Removes the ids from both maps. A null set throws NullPointerException, which this method
     * does not catch.
     */
    public static void removeProfileIdFromCache(HashSet<Long> profileIdList)
    {
        for (Long profileId : profileIdList)
        {
            fileCopyProfileIdToObjectMap.remove(profileId);
            fileCopyProfileIdToPoliciesIdListMap.remove(profileId);
        }
    }

    /**
     * Returns the union of the policy sets of all given profiles. Ids with no entry are skipped. A
     * null argument is caught and logged, and the result is an empty set.
     */
    public static HashSet<Long> getPoliciesFromFileCopyProfileIdList(HashSet<Long> fileCopyProfileIdList)
    {
        HashSet<Long> policyList = new HashSet<>();

        try
        {            
            for (Long fileCopyProfileId : fileCopyProfileIdList)
            {
                HashSet<Long> tempPolicyList = fileCopyProfileIdToPoliciesIdListMap.get(fileCopyProfileId);

                if (tempPolicyList != null)
                {
                    policyList.addAll(tempPolicyList);
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getPoliciesFromFileCopyProfileIdList", ex);
        }

        return policyList;
    }

    /**
     * For example, profiles {10} mapped to policies {3, 4} return every endpoint linked to policy
     * 3 or 4. Any exception produces an empty set.
     */
    public static HashSet<Long> getEndpointsForFileCopyProfilesList(HashSet<Long> fileCopyProfileList)
    {
        HashSet<Long> devicesList = new HashSet<>();

        try
        {            
            HashSet<Long> policiesList = FileCopyProfilesCacheHandler.getPoliciesFromFileCopyProfileIdList(fileCopyProfileList);
            devicesList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(policiesList);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getEndpointsForFileCopyProfilesList", ex);
        }

        return devicesList;
    }

    /**
     * HashMap.get replaces the initial empty object, so an unknown or uncached id returns null.
     */
    public static JSONObject getFileCopyProfileObject(Long fileCopyProfileId)
    {
        JSONObject fileCopyProfileObject = new JSONObject();

        try
        {
            fileCopyProfileObject = fileCopyProfileIdToObjectMap.get(fileCopyProfileId);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getFileCopyProfileObject: ", ex);
        }

        return fileCopyProfileObject;
    }
}
