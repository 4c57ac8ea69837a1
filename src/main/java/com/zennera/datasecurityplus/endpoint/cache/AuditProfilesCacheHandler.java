/*
 * Keeps two static in-memory maps for endpoint audit profiles: profile id to the profile's JSON
 * object, and profile id to the set of policy ids mapped to it. updateAuditProfileCache fills both
 * from the database. The object map comes from a query on enabled profiles left-joined to their
 * rule set mappings, and the policy map comes through EndPointUtil.getIdToListIdMap on the
 * policy-profile mapping table. Lookups read only these maps, so their results reflect the last
 * update or removal. getEndpointsForAuditProfilesList chains profile ids to policy ids, then to
 * endpoints through PolicyCacheHandler.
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
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointAuditConfigurationHandler;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuditProfilesCacheHandler {

	private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Volatile so that a reference published inside the double-checked lock in getInstance is seen
	 * fully built by other threads.
	 */
	private static volatile AuditProfilesCacheHandler instance = null;
	/**
	 * Static and shared by every caller; the singleton instance holds no copy of it.
	 */
	private static HashMap<Long, JSONObject> auditProfileIdToObjectMap = new HashMap<Long, JSONObject>(); //Profile_ID -> profile JSONObject
	private static HashMap<Long, HashSet<Long>> auditProfileIdToPoliciesIdListMap = new HashMap<Long, HashSet<Long>>(); //Profile_ID -> List (of Policies mapped to profileID)
	/**
	 * Resolved once, when the class initializes, from DBObjectUtil.getUVHValues for the given
	 * table and key.
	 */
	private static final Long HIDDEN_ADT_PROF_ID = DBObjectUtil.getUVHValues("DspEndpointProfiles", "DspEndpointProfiles:PROFILE_ID:DEP_14");
	

	/**
	 * The outer null check skips the lock once the instance exists. The inner check stops two
	 * threads that both saw null from each creating one.
	 */
	public static AuditProfilesCacheHandler getInstance() {
		if(instance == null) {
			synchronized (AuditProfilesCacheHandler.class) {
				if(instance == null) {
					instance = new AuditProfilesCacheHandler();
				}
			}
		}
		return instance;
	}

	public long getHiddenAuditProfID() {
			return HIDDEN_ADT_PROF_ID;
	}	

	/**
	 * The object map is refreshed before the policy map. An exception in the first step is logged
	 * and also skips the second step.
	 */
	public static void updateAuditProfileCache(HashSet<Long> auditProfilesList) {
		try {
			updateProfileIdToObjectMap(auditProfilesList);
			updateProfileIdToPoliciesIdListMap(auditProfilesList);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updateAuditProfileCache: ", ex);
		}
	}

	private static void updateProfileIdToObjectMap(HashSet<Long> profileIdList) throws Exception {

		SelectQuery auditProfilesQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
		// Only enabled profiles are loaded. A requested id whose profile is disabled is not put,
		// so any older entry for it stays until removeProfileIdFromCache drops it.
		Criteria auditProfilesCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "IS_ENABLED"), true, QueryConstants.EQUAL);

		// A null list adds no id filter, so every enabled profile is reloaded.
		if(profileIdList != null) {
			auditProfilesCriteria = auditProfilesCriteria.and(new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_ID"),profileIdList.toArray(new Long[profileIdList.size()]),QueryConstants.IN));
		}
		// A left join keeps profiles that have no rule set mapping. Selecting every column brings
		// rows of both tables into the DataObject, which the configuration handler turns into
		// per-profile JSON.
		Join auditProfilesRuleJoin = new Join("DspEndpointProfiles","DspProfileRuleSetMapping",new String[] {"PROFILE_ID"},new String[] {"PROFILE_ID"},Join.LEFT_JOIN);

		auditProfilesQuery.setCriteria(auditProfilesCriteria);
		auditProfilesQuery.addJoin(auditProfilesRuleJoin);
		auditProfilesQuery.addSelectColumn(Column.getColumn(null, "*"));

		DataObject auditProfilesDataObject = CommonUtil.getPersistence().get(auditProfilesQuery);

		// putAll merges: profiles in the result overwrite their entries, and all other cached
		// profiles keep theirs.
		auditProfileIdToObjectMap.putAll(EndpointAuditConfigurationHandler.getAuditProfilesMapFromDataObject(auditProfilesDataObject));
	}

	private static void updateProfileIdToPoliciesIdListMap(HashSet<Long> profileIdList) {
		// Returned entries replace the policy set for that profile; profiles missing from the
		// result keep their previous set.
		HashMap<Long, HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyProfileMapping", "PROFILE_ID", "POLICY_ID", profileIdList);
		if(idToListIdMap.size() > 0) {
			auditProfileIdToPoliciesIdListMap.putAll(idToListIdMap);
		}
	}

	/**
	 * Drops each id from both maps; ids that are not cached are ignored.
	 */
	public static void removeProfileIdFromCache(HashSet<Long> profileIdList) {
		for(Long profileId : profileIdList) {
			auditProfileIdToObjectMap.remove(profileId);
			auditProfileIdToPoliciesIdListMap.remove(profileId);
		}
	}

	/**
	 * Builds the union of the cached policy sets. For example, ids {1,2} with 1 mapped to {10,11}
	 * and 2 not cached give {10,11}.
	 */
	public static HashSet<Long> getPoliciesForAuditProfilesList(HashSet<Long> auditProfileIdList) {
		HashSet<Long> policiesList = new HashSet<Long>();
		try{
			for(Long auditProfileId : auditProfileIdList) {
				HashSet<Long> tempPolicyList = auditProfileIdToPoliciesIdListMap.get(auditProfileId);
				if(tempPolicyList != null) {
					policiesList.addAll(tempPolicyList);
				}
			}
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getPoliciesForAuditProfilesList", ex);
		}
		return policiesList;
	}

	public static HashSet<Long> getEndpointsForAuditProfilesList(HashSet<Long> auditProfileIdList) {
		HashSet<Long> devicesList = new HashSet<Long>();
		try{
			HashSet<Long> policiesList = getPoliciesForAuditProfilesList(auditProfileIdList);
			// If the lookup throws, the exception is logged and the empty set created above is
			// returned.
			devicesList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(policiesList);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getPoliciesForAuditProfilesList", ex);
		}
		return devicesList;
	}

	public static JSONObject getAuditProfileObject(Long auditProfileId) {
		JSONObject auditProfileObject = new JSONObject();
		try {
			// This replaces the empty object with the map's value, so an id that is not cached
			// returns null.
			auditProfileObject = auditProfileIdToObjectMap.get(auditProfileId);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getAuditProfileObject: ", ex);
		}
		return auditProfileObject;
	}

	/**
	 * Reads straight from the database, not the cache. It returns every profile not flagged
	 * deleted, disabled ones included, with all columns.
	 */
	public DataObject getDataObjForAuditProfile() throws DataAccessException {
		SelectQuery profileQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
		Criteria profCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "IS_DELETED"),false,QueryConstants.EQUAL);
		profileQuery.setCriteria(profCriteria);
		profileQuery.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(profileQuery) ;
	}
}
