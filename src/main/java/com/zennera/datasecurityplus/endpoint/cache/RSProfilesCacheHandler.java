/*
 * Keeps an in-memory cache of removable storage profiles in three structures: a JSON object keyed
 * by profile id as a string, a set of all profile ids, and a map from profile id to the endpoint
 * policy ids that use it. updateRSProfileCache refreshes them in a fixed order: it reloads the id
 * set, then merges policy mappings, then rebuilds the JSON entries. removeRSProfilesListFromCache
 * drops ids from all three structures. Lookups go from profile ids to policy ids and on to
 * endpoints through PolicyCacheHandler, or return one profile's cached JSON.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.storagecontrol.RemovableStorageDBHandler;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSProfilesCacheHandler {

	private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Volatile so that the double-checked creation in getInstance hands other threads a fully
	 * built object.
	 */
	private static volatile RSProfilesCacheHandler instance = null;
	/**
	 * Keyed by String.valueOf of the profile id, so profile 5 is stored under "5"; removal and
	 * lookup build their keys the same way.
	 */
	public static JSONObject removableStorageProfilesCache = new JSONObject();
	/**
	 * Read once when the class loads; profiles whose registry policy list contains this id get the
	 * extra BlockSelectedUSBList field.
	 */
	private static final Long BLOCK_ALL_BLACKLISTED_DEV_ENABLED = DBObjectUtil.getUVHValues("DspRSRegistryPolicy", "dsprsregistrypolicy:REG_POLICY_ID:DEP_RS_5");

	/** Ids of all removable storage profiles. */
	private HashSet<Long> rsProfileIdList = new HashSet<>();
	
	/** map of rsProfiles id to all policies id that it belongs to */
	private static HashMap<Long, HashSet<Long>> rsProfileIdToPoliciesIdMap = new HashMap<>();
	
	public static RSProfilesCacheHandler getInstance() {
		if (instance == null) {
			synchronized (RSProfilesCacheHandler.class) {
				if (instance == null) {
					instance = new RSProfilesCacheHandler();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Builds one JSON object per profile from its DataObject and stores it in the cache. A
	 * DataAccessException skips only that profile, but a JSONException ends the loop for all
	 * remaining profiles.
	 */
	private static void updateRSProfileIdToJsonObject(HashSet<Long> removableStorageProfilesList){
		// No ids given: rebuild the cache for every known profile
		if(removableStorageProfilesList == null || removableStorageProfilesList.size() == 0) {
			// The fallback reads the live id set, so updateRSProfileIdList must run first, as
			// updateRSProfileCache does.
			removableStorageProfilesList = getInstance().rsProfileIdList;
		}
		try {
			
			for (Long profId : removableStorageProfilesList) {
				JSONObject profilesObject = new JSONObject();
				DataObject dObj = RemovableStorageDBHandler.getInstance().getDataObjectForRSProfile(profId);
				try {
					// Each profile row overwrites the same fields, and the registry policy and
					// device lists come from every mapping row in the DataObject, not only rows
					// for this profile row.
					Iterator<?> iter = dObj.getRows("DspRemovableStorageProfiles");
					while(iter.hasNext()) {
						Row rmvStrgProfRow = (Row) iter.next();
						profilesObject.put("profileId", rmvStrgProfRow.get("PROFILE_ID"));
						profilesObject.put("profileName", rmvStrgProfRow.get("PROFILE_NAME"));
						profilesObject.put("profileDescription", rmvStrgProfRow.get("PROFILE_DESCRIPTION"));
						profilesObject.put("IS_ENABLED", rmvStrgProfRow.get("IS_ENABLED"));
						profilesObject.put("ModificationTime", rmvStrgProfRow.get("MODIFICATION_TIME"));
						ArrayList<Long> idList = new ArrayList<>();
						Iterator<?> regPolIter = dObj.getRows("DspRSProfileRegPolicyMapping");
						while (regPolIter.hasNext()) {
							Row regPolRow = (Row) regPolIter.next();
							idList.add(((Long) regPolRow.get("REG_POLICY_ID")).longValue());
						}
						JSONArray regPoliciesIds = new JSONArray(idList);
						profilesObject.put("regPoliciesToBlock", regPoliciesIds);
						JSONArray peripheralDevices = new JSONArray();
						Iterator<?> devQueryIter = dObj.getRows("DspRSProfilePeripheralDeviceMapping");
						while (devQueryIter.hasNext()) {
							Row row = (Row) devQueryIter.next();
							peripheralDevices.put(((Long) row.get("PERIPHERAL_DEVICE_ID")).longValue());
						}
						profilesObject.put("PeripheralDevicesList", peripheralDevices);
						
						if(idList.contains(BLOCK_ALL_BLACKLISTED_DEV_ENABLED)) {
							// The blacklisted device ids are fetched again for each profile that
							// needs them, so each entry holds the list as it was when that entry
							// was built.
							JSONArray blockSelectedUSBList = RemovableStorageDBHandler.getInstance().getBlacklistedDeviceIds();
							profilesObject.put("BlockSelectedUSBList", blockSelectedUSBList);
						}
						
						// Replaces any earlier entry under the same key, so a rebuild never leaves
						// stale duplicates.
						removableStorageProfilesCache.put(String.valueOf(profId.longValue()), profilesObject);
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * putAll replaces entries for the ids returned, while ids missing from the result keep their
	 * earlier policy sets; an empty result leaves the map unchanged.
	 */
	private static void updateRSProfileIdToPoliciesIdMap(HashSet<Long> removStrgProfileIdList) {
		HashMap<Long, HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspEndpointPolicyRSProfileMapping", "PROFILE_ID", "POLICY_ID", removStrgProfileIdList);
		if(idToListIdMap.size() > 0) {
			rsProfileIdToPoliciesIdMap.putAll(idToListIdMap);
		}
	}
	
	private static void updateRSProfileIdList() {
		// Swaps in a new set object rather than merging, so ids removed from the database
		// disappear here.
		getInstance().rsProfileIdList = RemovableStorageDBHandler.getInstance().getRmvStrgProfileIds();
	}

	/**
	 * Callers get no exception; any failure is only logged, and the cache may then be partly
	 * refreshed.
	 */
	public static void updateRSProfileCache(HashSet<Long> removStrgProfilesList) {
		try {
			updateRSProfileIdList();
			updateRSProfileIdToPoliciesIdMap(removStrgProfilesList);
			updateRSProfileIdToJsonObject(removStrgProfilesList);
			LOGGER.log(Level.INFO, "RemovableStorageProfilesCacheHandler : {0}", removableStorageProfilesCache.toString());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updateRSProfileCache: ", ex);
		}
	}

	/**
	 * The argument must not be null, since the loop reads it directly.
	 */
	public static void removeRSProfilesListFromCache(HashSet<Long> removableStorageProfilesList) {
		for (Long removableStorageProfile : removableStorageProfilesList) {

			removableStorageProfilesCache.remove(String.valueOf(removableStorageProfile));
			rsProfileIdToPoliciesIdMap.remove(removableStorageProfile);
			getInstance().rsProfileIdList.remove(removableStorageProfile);
		}
	}

	/**
	 * Returns the union of policy sets. For example, profile 1 mapped to {10, 11} and profile 2 to
	 * {11, 12} gives {10, 11, 12}. A null argument or unknown ids yield an empty set.
	 */
	public static HashSet<Long> getPoliciesForRSProfilesList(HashSet<Long> removableStorageProfileList) {

		HashSet<Long> policyList = new HashSet<>();
		try {
			if (removableStorageProfileList != null) {
				for (Long removableStorageProfile : removableStorageProfileList) {
					HashSet<Long> tempPolicyList = rsProfileIdToPoliciesIdMap.get(removableStorageProfile);
					if (tempPolicyList != null) {
						policyList.addAll(tempPolicyList);
					}
				}
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getPoliciesFromremovableStorageProfilesList", ex);

		}
		return policyList;
	}

	/**
	 * If anything throws, the empty set created first is returned.
	 */
	public static HashSet<Long> getEndpointsForRSProfilesList(HashSet<Long> removableStorageProfileList) {
		HashSet<Long> devicesList = new HashSet<>();
		try {
			HashSet<Long> policiesList = getPoliciesForRSProfilesList(removableStorageProfileList);
			devicesList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(policiesList);

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getEndpointsForRSProfilesList", ex);

		}
		return devicesList;
	}

	/**
	 * A missing key makes org.json throw, which is logged, and the empty object created first is
	 * returned instead of null.
	 */
	public static JSONObject getRemovableStorageProfileObject(Long removableStorageProfileId) {
		JSONObject removablestorageProfileObject = new JSONObject();
		try {
			removablestorageProfileObject = (JSONObject) removableStorageProfilesCache.get(String.valueOf(removableStorageProfileId));
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getRemovableStorageProfileObject: ",ex);
		}
		return removablestorageProfileObject;
	}
}
