/*
 * Keeps process-wide static caches for the endpoint module: the module's profile-type list and
 * id-to-name map, plus JSON maps that link each endpoint profile and each endpoint incident
 * profile to a {"id", "name"} profile-type object. The static initializer loads the type list and
 * map first, then calls updateCacheMaps. updateCacheMaps rebuilds the two JSON maps and then has
 * each sibling cache handler (devices, groups, policies, audit, incident, file copy, block
 * executable, RS profiles) refresh itself with a null argument. The getters return the shared
 * field objects themselves. Exceptions are logged and not rethrown, so a failed load leaves the
 * previous contents in place.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.dsp.framework.component.incidents.DspProfileTypesHandler;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointCacheHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Keys are the decimal string of the Long id, because JSONObject keys are strings; for
     * example, profile 42 is stored under "42".
     */
    private static JSONObject profileToProfileTypeObjectMap = new JSONObject(); //Maps profileId to its corresponding type to be used in UI
                                                                                    //key = profileID and value = {id , name}
    private static JSONObject incidentToProfileTypeObjectMap = new JSONObject(); //Maps incidentId to its corresponding type to be used in UI
                                                                                      //key = incidentID and value = {id , name}
    private static HashMap<Long , String> profileTypesMap = new HashMap<>();

    private static ArrayList<HashMap<String, Object>> profileTypesList = new ArrayList<>();

    /**
     * Runs once, on the class's first use. Every exception is caught inside, so class
     * initialization itself never fails, but the caches may then be empty or partly filled.
     */
    static
    {
        try
        {
            updateOneTimeCache();
            updateCacheMaps();
        }

        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in AuditProfilesCacheHandler static function: ", ex);
        }
    }

    /**
     * Only logs. Calling it still forces class initialization, so the static block above fills
     * every cache.
     */
    public static void Initialize()
    {
        logger.log(Level.FINE, " Initializing Endpoint cache handler");
    }

    private static void updateOneTimeCache()
    {
        try
        {
            // If this call succeeds and the next one throws DataAccessException, the list is
            // replaced but the map keeps its old value.
            profileTypesList = DspProfileTypesHandler.getInstance().getProfileTypesAsHashMapList(EndpointConstants.MODULE_ID);
            profileTypesMap = DspProfileTypesHandler.getInstance().getProfileTypes(EndpointConstants.MODULE_ID);
         }

        catch(DataAccessException ex)
        {
            logger.log(Level.SEVERE, "Exception in AuditConfigurationHandler static function: ", ex);
        }
    }

    public static void updateCacheMaps()
    {
        try
        {
            // All refreshes share one try block, so an exception in any call skips every refresh
            // listed after it.
            updateProfileToProfileTypeObjectMap();
            updateIncidentToProfileTypeObjectMap();
            DevicesCacheHandler.updateDevicesCache(null);
            GroupCacheHandler.updateGroupsCache(null);
            PolicyCacheHandler.updatePolicyCache(null);
            AuditProfilesCacheHandler.updateAuditProfileCache(null);
            IncidentProfileCacheHandler.updateIncidentProfileCache(null);
            FileCopyProfilesCacheHandler.updateFileCopyProfileCache(null);
            // Rebuilds the file-copy action list from the localized enabled/disabled labels.
            FileCopyProfilesCacheHandler.updateOneTimeCache();
            BlockExecutableProfilesCacheHandler.updateBlockExecutableProfileCache(null);
            RSProfilesCacheHandler.updateRSProfileCache(null);
          }
          
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception in updateMaps: ", e);
        }
    }

    /**
     * Gets the type name from the DataObject that was already fetched by the joined query, so it
     * needs no extra query. For example, a row with PROFILE_TYPE_ID 5 yields
     * {"id":5,"name":<PROFILE_TYPE_NAME of type 5>}.
     */
    private static JSONObject getProfileTypeObject(DataObject profileTypeMapObj, Row profileRow) throws JSONException, DataAccessException
    {
        Long profileTypeId = (Long) profileRow.get("PROFILE_TYPE_ID");

        Criteria profTypeCriteria = new Criteria(Column.getColumn("DspProfileTypes", "PROFILE_TYPE_ID"), profileTypeId, QueryConstants.EQUAL);

        Row profTypeRow = profileTypeMapObj.getRow("DspProfileTypes", profTypeCriteria);

        JSONObject profileTypeObject = new JSONObject();

        profileTypeObject.put("id", profileTypeId);
        profileTypeObject.put("name", profTypeRow.get("PROFILE_TYPE_NAME").toString());

        return profileTypeObject;
    }

    public static void updateProfileToProfileTypeObjectMap()
    {
        try
        {
            SelectQuery typeMapQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));

            // The inner join keeps only profiles whose type exists in DspProfileTypes. That
            // guarantees getProfileTypeObject finds a matching type row in the same result.
            Join nameJoin = new Join("DspEndpointProfiles", "DspProfileTypes", new String[] {"PROFILE_TYPE_ID"}, new String[] {"PROFILE_TYPE_ID"}, Join.INNER_JOIN);


            // With no criteria, this loads every endpoint profile row regardless of module. The
            // incident query below does filter by module.
            typeMapQuery.setCriteria(null);
            // Selecting "*" pulls in rows from both joined tables, which getProfileTypeObject
            // relies on for the name lookup.
            typeMapQuery.addSelectColumn(Column.getColumn(null, "*"));
            typeMapQuery.addJoin(nameJoin);

            DataObject profileTypeMapObj = CommonUtil.getPersistence().get(typeMapQuery);

            Iterator iterator = profileTypeMapObj.getRows("DspEndpointProfiles");
            Row profileRow = null;

            while(iterator.hasNext())
            {
                profileRow = (Row) iterator.next();

                // put overwrites the entry for an existing profile id, so a profile whose type
                // changed gets its new type object.
                profileToProfileTypeObjectMap.put(((Long) profileRow.get("PROFILE_ID")).toString(), getProfileTypeObject(profileTypeMapObj, profileRow));
            }

        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception getting profileType map: ", ex);
        }
    }

    public static void updateIncidentToProfileTypeObjectMap()
    {
        try
        {

            SelectQuery typeMapQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));

            Join nameJoin = new Join("DspIncidentProfiles", "DspProfileTypes", new String[] {"PROFILE_TYPE_ID"}, new String[] {"PROFILE_TYPE_ID"}, Join.INNER_JOIN);

            // Limits incident profiles to profile types of the endpoint module.
            Criteria endpointCriteria = new Criteria(Column.getColumn("DspProfileTypes", "MODULE_ID"), EndpointConstants.MODULE_ID, QueryConstants.EQUAL);

            typeMapQuery.setCriteria(endpointCriteria);
            typeMapQuery.addSelectColumn(Column.getColumn(null, "*"));
            typeMapQuery.addJoin(nameJoin);

            DataObject profileTypeMapObj = CommonUtil.getPersistence().get(typeMapQuery);

            Iterator iterator = profileTypeMapObj.getRows("DspIncidentProfiles");
            Row incidentRow = null;

            while(iterator.hasNext())
            {
                incidentRow = (Row) iterator.next();

                incidentToProfileTypeObjectMap.put(((Long) incidentRow.get("INCIDENT_ID")).toString(), getProfileTypeObject(profileTypeMapObj, incidentRow));
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception getting incidentType map: ", ex);
        }
    }

    /**
     * Returns the live cached object, so any change a caller makes to it changes the cache.
     */
    public static JSONObject getProfileToProfileTypeObjectMap()
    {
        return profileToProfileTypeObjectMap;
    }

    public static JSONObject getIncidentToProfileTypeObjectMap()
    {
        return incidentToProfileTypeObjectMap;
    }

    public static HashMap<Long, String> getProfileTypesMap()
    {
        return profileTypesMap;
    }

    public static ArrayList<HashMap<String, Object>> getProfileTypesList()
    {
        return profileTypesList;
    }

 }
