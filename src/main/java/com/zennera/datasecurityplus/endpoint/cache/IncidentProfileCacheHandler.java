/*
 * Keeps in-memory caches for incident profiles. Lookup tables (severities, sources, time periods,
 * profile names and response types) are loaded when the class initializes. A map holds each
 * enabled profile id's JSON detail, built from a joined query, and another holds each profile id's
 * linked policy ids. The static initializer runs updateOneTimeCache, which creates the singleton
 * and fills its instance maps, so the first use of the class loads them.
 * updateIncidentProfileCache refreshes the caches, removeProfileIdFromCache drops entries, and
 * endpoint lookups go from profiles to policies and then through PolicyCacheHandler.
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
import com.manageengine.dsp.framework.component.incidents.DspIncidentUtilities;
import com.manageengine.dsp.framework.component.incidents.DspIncidentsHandler;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IncidentProfileCacheHandler {

	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	private static volatile IncidentProfileCacheHandler instance = null;
	/**
	 * Refreshes only add or replace entries, so a profile that is disabled or deleted stays here
	 * until removeProfileIdFromCache drops it.
	 */
	private static HashMap<Long,JSONObject> incidentProfileIdToObjectMap = new HashMap<>();
	private static HashMap<Long,HashSet<Long>> incidentProfileIdToPoliciesIdMap = new HashMap<>();
	private HashMap<String, Object> sourceDisplayObject = new HashMap<>();
	private HashMap<String, Object> severityObject = new HashMap<>();
	private HashMap<String, Object> timeFormatObject = new HashMap<>(); 
	private HashMap<String, Object> sourceObject =	new HashMap<>();
	/**
	 * Declared before the static block, so it already exists when that block fills it.
	 */
	private static HashMap<String,Long> responseTypeMap = new HashMap<>();
	private HashMap<Long, String> incidentMap =	new HashMap<>();

	static {
		// Runs once, at class initialization. A failure is only logged, which leaves the lookup
		// maps empty or partly filled and makes getResponseTypeId return null.
		try {
			updateOneTimeCache();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in IncidentProfileCacheHandler static function: ", ex);
		}
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller show up in the cache;
	 * the same holds for the other getters.
	 */
	public static HashMap<Long, String> getIncidentMap() {
		return getInstance().incidentMap;
	}

	public static void addIncidentMapEntry(Long id, String name) {
		getInstance().incidentMap.put(id, name);
	}

	/**
	 * Double-checked locking: the volatile field publishes the fully built instance, and the
	 * second null check inside the lock stops two threads that both passed the first check from
	 * each creating an instance.
	 */
	public static IncidentProfileCacheHandler getInstance() {
		if (instance == null) {
			synchronized (IncidentProfileCacheHandler.class) {
				if (instance == null) {
					instance = new IncidentProfileCacheHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null for any name not loaded from DspIncidentResponseTypes.
	 */
	public static Long getResponseTypeId(final String responseType) {
		return responseTypeMap.get(responseType);
	}

	public static HashMap<String, Object> getSourceDisplayObject() {
		return getInstance().sourceDisplayObject;
	}

	public static HashMap<String, Object> getSeverityObject() {
		return getInstance().severityObject;
	}

	public static HashMap<String, Object> getTimeFormatObject() {
		return getInstance().timeFormatObject;
	}

	public static HashMap<String, Object> getSourceObject() {
		return getInstance().sourceObject;
	}

	/**
	 * Each call replaces the five instance maps with new objects, so references taken earlier from
	 * the getters keep the old data. responseTypeMap is filled in place instead, so names from
	 * earlier loads stay, and a repeated name takes the id of the last row read.
	 */
	private static void updateOneTimeCache() {
		getInstance().severityObject = DspIncidentUtilities.getInstance().getMapAndListForTable("DspIncidentSeverity","SEVERITY_ID", "SEVERITY_NAME", false);
		getInstance().sourceDisplayObject = DspIncidentUtilities.getInstance().getMapAndListForTable("DspIncidentSources","SOURCE_ID", "SOURCE_DISPLAY_NAME", true);
		getInstance().timeFormatObject = DspIncidentUtilities.getInstance().getMapAndListForTable("DSPTimePeriodParameters","OBJECT_ID", "OBJECT_NAME", true);
		getInstance().sourceObject = DspIncidentUtilities.getInstance().getMapAndListForTable("DspIncidentSources", "SOURCE_ID", "SOURCE_NAME", true); // NO I18N
		getInstance().incidentMap = (HashMap<Long, String>) DspIncidentUtilities.getInstance().getMapAndListForTable("DspIncidentProfiles","INCIDENT_ID", "INCIDENT_NAME", true).get("map");

		try {
			DataObject responseTypeObject = CommonUtil.getPersistence().get("DspIncidentResponseTypes", (Criteria)null);
			Iterator responseTypeIterator = responseTypeObject.getRows("DspIncidentResponseTypes");
			while(responseTypeIterator.hasNext()) {
				Row responseTypeRow = (Row)responseTypeIterator.next();
				responseTypeMap.put((String)responseTypeRow.get("RESPONSE_TYPE_NAME"), (Long)responseTypeRow.get("RESPONSE_TYPE_ID"));
			}
		} catch(Exception ex){
			logger.log(Level.SEVERE, "Exception filling responseTypeMap: ", ex);
		}
	}

	/**
	 * A null set means a full reload: the lookups are reloaded, and the object map is rebuilt from
	 * every enabled profile. A failure in any step is logged and skips the steps after it.
	 */
	public static void updateIncidentProfileCache(HashSet<Long> incidentIdList) {
		try {
			if (incidentIdList==null) {
				updateOneTimeCache();
			}
			updateIncidentProfileIdToObjectMap(incidentIdList);
			updateIncidentProfileIdToPoliciesIdMap(incidentIdList);

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in updateIncidentProfileCache: ", ex);
		}
	}

	public static void updateIncidentProfileIdToPoliciesIdMap(HashSet<Long> incidentIdList) {
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyIncidentMapping", "INCIDENT_ID", "POLICY_ID", incidentIdList);
		// putAll touches only the ids returned, so a profile with no mapping rows keeps whatever
		// entry it had before.
		if(idToListIdMap.size()>0) {
			incidentProfileIdToPoliciesIdMap.putAll(idToListIdMap);
		}
	}

	public static void updateIncidentProfileIdToObjectMap(HashSet<Long> incidentIdList) throws Exception {

		SelectQuery incidentProfilesQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
		Criteria incidentProfilesCriteria = new Criteria(Column.getColumn("DspIncidentProfiles","IS_ENABLED"),true,QueryConstants.EQUAL);
		if(incidentIdList!=null){
			// With no id set there is no IN filter, so every enabled profile is loaded.
			incidentProfilesCriteria = incidentProfilesCriteria.and(new Criteria( Column.getColumn("DspIncidentProfiles","INCIDENT_ID"),incidentIdList.toArray(new Long[0]),QueryConstants.IN));
		}

		// Left joins keep profiles that have no rule set, threshold or response rows. The last two
		// joins chain from the response mapping to the response and then to its type.
		Join ruleJoin =  new Join("DspIncidentProfiles","DspIncidentRuleSetMapping",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.LEFT_JOIN);
		Join thresholdJoin =  new Join("DspIncidentProfiles","DspThresholdRuleSets",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.LEFT_JOIN);
		Join responseMapJoin =  new Join("DspIncidentProfiles","DspIncidentResponseMapping",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.LEFT_JOIN);
		Join responseJoin =  new Join("DspIncidentResponseMapping","DspIncidentResponses",new String[]{"RESPONSE_ID"},new String[]{"RESPONSE_ID"},Join.LEFT_JOIN);
		Join responseTypeJoin =  new Join("DspIncidentResponses","DspIncidentResponseTypes",new String[]{"RESPONSE_TYPE_ID"},new String[]{"RESPONSE_TYPE_ID"},Join.LEFT_JOIN);

		incidentProfilesQuery.setCriteria(incidentProfilesCriteria);
		incidentProfilesQuery.addSelectColumn(Column.getColumn(null,"*"));
		
		incidentProfilesQuery.addJoin(ruleJoin);
		incidentProfilesQuery.addJoin(thresholdJoin);
		incidentProfilesQuery.addJoin(responseMapJoin);
		incidentProfilesQuery.addJoin(responseJoin);
		incidentProfilesQuery.addJoin(responseTypeJoin);
		DataObject incidentProfilesDataObject = CommonUtil.getPersistence().get(incidentProfilesQuery);
		// The result, keyed by profile id, is merged in and replaces any cached object with the
		// same id.
		incidentProfileIdToObjectMap.putAll(DspIncidentsHandler.getIncidentDetailsForDataObject(incidentProfilesDataObject));
	}

	/**
	 * There is no catch here, so a null set throws NullPointerException to the caller. Ids that
	 * are not cached are ignored.
	 */
	public static void removeProfileIdFromCache(HashSet<Long> profileIdList){
		for(Long profileId:profileIdList){
			incidentProfileIdToObjectMap.remove(profileId);
			incidentProfileIdToPoliciesIdMap.remove(profileId);
		}
	}
	
	/**
	 * Example: with 1 -> {10,11} and 2 -> {11,12}, the ids {1,2,3} give {10,11,12}; id 3 has no
	 * entry and adds nothing. A null set is caught and logged, and an empty set is returned.
	 */
	public static HashSet<Long> getPoliciesFromIncidentProfilesId(HashSet<Long> incidentIdList){
		HashSet<Long> policyList = new HashSet();
		try{
			for(Long incidentId:incidentIdList){
				HashSet<Long> tempPolicyList = incidentProfileIdToPoliciesIdMap.get(incidentId);
				if(tempPolicyList!=null){
					policyList.addAll(tempPolicyList);
				}
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in getPoliciesFromIncidentProfilesId", ex);
		}
		return policyList;
	}

	/**
	 * Policies come from the profile-to-policy map, and PolicyCacheHandler then adds both directly
	 * mapped endpoints and endpoints of linked groups. On an exception, the empty set is returned.
	 */
	public static HashSet<Long> getEndpointsForIncidentProfilesList(HashSet<Long> incidentIdList){
		HashSet<Long> devicesList = new HashSet();
		try{
			HashSet<Long> policiesList = getPoliciesFromIncidentProfilesId(incidentIdList);
			devicesList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(policiesList);

		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in getEndpointsForIncidentProfilesList" , ex);
		}
		return devicesList;
	}

	/**
	 * Returns the cached object itself, not a copy. For an uncached id the result is null, because
	 * the map's result replaces the empty object created first.
	 */
	public static JSONObject getIncidentProfileObject(Long incidentProfileId){
		JSONObject incidentProfileObject = new JSONObject();
		try{
			incidentProfileObject = incidentProfileIdToObjectMap.get(incidentProfileId);
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in getIncidentProfileObject: " , ex);
		}
		return incidentProfileObject;
	}

	/**
	 * Reads from the database, not from the caches. Only the keys of profileTypeMap are used,
	 * matched against PROFILE_TYPE_ID; the values are ignored and IS_ENABLED is not filtered.
	 */
	public DataObject getDataObjForIncidentProfile (HashMap<Long,String> profileTypeMap) throws DataAccessException{

		Set<Long> keys = profileTypeMap.keySet();
		Criteria incidentCriteria = new Criteria(Column.getColumn("DspIncidentProfiles", "PROFILE_TYPE_ID"),
				keys.toArray(new Long[0]), QueryConstants.IN);
		SelectQuery incidentQuery = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
		incidentQuery.addSelectColumn(Column.getColumn("DspIncidentProfiles", "*"));
		incidentQuery.setCriteria(incidentCriteria);

		return CommonUtil.getPersistence().get(incidentQuery);
	}
}
