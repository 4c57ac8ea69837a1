/*
 * Caches three things for block-executable profiles. Two static maps hold each profile's
 * application rules as a JSON array and the set of policy ids mapped to the profile. The singleton
 * instance holds the set of profile ids that BlockExecutableDBHandler reports.
 * updateBlockExecutableProfileCache reloads that id set first, because the rule refresh skips any
 * profile not in it; it then refreshes the policy map and then the rule map. Lookups read only the
 * maps, and the endpoint lookup chains profile ids to policy ids, then to endpoints through
 * PolicyCacheHandler.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.fap.common.server.ServerUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.applicationcontrol.BlockExecutableDBHandler;
import com.zennera.datasecurityplus.endpoint.constants.CONFIG_TYPE;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class BlockExecutableProfilesCacheHandler {

	private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Unlike the static maps, this is an instance field. It is replaced as a whole on each update
	 * and serves as the set of ids whose rules may be loaded.
	 */
	private HashSet<Long> blockExecutableProfileIdList =  new HashSet<Long>();
	private static volatile BlockExecutableProfilesCacheHandler instance = null;
	private static HashMap<Long, JSONArray> blockExecutableProfileIdToObjectMap = new HashMap<Long, JSONArray>();
	private static HashMap<Long, HashSet<Long>> blockExecutableProfileIdToPoliciesIdListMap = new HashMap<Long, HashSet<Long>>();
	/**
	 * Fetched once, at class initialization, and used for every per-profile rule load.
	 */
	private static final BlockExecutableDBHandler BLOCK_EXECUTABLE_DB_HANDLER = BlockExecutableDBHandler.getInstance();
	
	/**
	 * Double-checked locking on the volatile field. The private constructor below leaves this as
	 * the only way to create the instance.
	 */
	public static BlockExecutableProfilesCacheHandler getInstance() {
		if(instance == null) {
			synchronized (BlockExecutableProfilesCacheHandler.class) {
				if(instance == null) {
					instance = new BlockExecutableProfilesCacheHandler();
				}
			}
		}
		return instance;
	}

	private BlockExecutableProfilesCacheHandler() {
		// singleton, use getInstance()
	}

	private static void updateBlockExecutableProfileIdToObjectMap(HashSet<Long> blockExecutableProfilesList) {
		//If blockExecutableProfilesList is null or empty then run the function for all profileID present in the existing BlockExecutableProf ID list
		if(blockExecutableProfilesList == null || blockExecutableProfilesList.size() == 0) {
			blockExecutableProfilesList = getInstance().blockExecutableProfileIdList;
		}
		for (Long blockExecutableProfile : blockExecutableProfilesList) {

			// Ids missing from the freshly loaded id set are skipped. For example, a request for
			// {5,7} when only 5 is known refreshes 5 and leaves any cached rules for 7 as they
			// were.
			if(!getInstance().blockExecutableProfileIdList.contains(blockExecutableProfile)) {
				continue;
			}
			
			// Each profile costs one database read. Its rules for the endpoint config type are
			// converted to a JSONArray that overwrites the cached one.
			DataObject dataObject = BLOCK_EXECUTABLE_DB_HANDLER.getDataObjectForBlockExeProfile(blockExecutableProfile);
			JSONArray blockExeRules = ServerUtil.getInstance().listToJSONArray(BLOCK_EXECUTABLE_DB_HANDLER.getApplicationRulesFromDataObject(dataObject, CONFIG_TYPE.ENDPOINT)) ;
			blockExecutableProfileIdToObjectMap.put(blockExecutableProfile, blockExeRules);
		}
	}

	private static void updateBlockExecutableProfileIdToPoliciesIdListMap(HashSet<Long> blockExecutableProfilesList) {
		// Unlike the rule map, this refresh is not limited to known ids and passes the caller's
		// list on unchanged, null included. Returned entries overwrite, and the rest stay.
		HashMap<Long, HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyBlockExeProfileMapping", "BLOCK_EXE_PROFILE_ID", "POLICY_ID", blockExecutableProfilesList);
		blockExecutableProfileIdToPoliciesIdListMap.putAll(idToListIdMap);
	}

	private static void updateBlockExecutableProfileIdList() {
		 // Replaces the whole set with the one from the DB handler. An id dropped by
		 // removeBlockExecutableProfilesListFromCache comes back at the next update if the handler
		 // still returns it.
		 getInstance().blockExecutableProfileIdList = BlockExecutableDBHandler.getInstance().getBlockExecutablesProfileIdList();
	}
	
	/**
	 * The steps run in a fixed order: id set, policy map, rule map. An exception in any step is
	 * logged and skips the steps after it.
	 */
	public static void updateBlockExecutableProfileCache(HashSet<Long> blockExecutableProfilesList) {
		try {
			updateBlockExecutableProfileIdList();
			updateBlockExecutableProfileIdToPoliciesIdListMap(blockExecutableProfilesList);
			updateBlockExecutableProfileIdToObjectMap(blockExecutableProfilesList);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updateBlockExecutableProfileCache: ", ex);
		}
	}

	public static void removeBlockExecutableProfilesListFromCache(HashSet<Long> blockExecutableProfilesList) {
		// Each id leaves both maps and the known-id set; ids that are not cached are ignored.
		for(Long blockExecutableProfile : blockExecutableProfilesList) {
			blockExecutableProfileIdToObjectMap.remove(blockExecutableProfile);
			blockExecutableProfileIdToPoliciesIdListMap.remove(blockExecutableProfile);
			getInstance().blockExecutableProfileIdList.remove(blockExecutableProfile);
		}
	}

	/**
	 * A null list yields an empty set. Otherwise this is the union of the cached policy sets; for
	 * example, {3,4} with only 3 mapped to {20} gives {20}.
	 */
	public static HashSet<Long> getPoliciesFromBlockExecutableProfilesList(HashSet<Long> blockExecutableProfileList) {
		HashSet<Long> policyList = new HashSet<Long>();
		try{
			if(blockExecutableProfileList != null) {
				for(Long blockExecutableProfile : blockExecutableProfileList) {
					HashSet<Long> tempPolicyList = blockExecutableProfileIdToPoliciesIdListMap.get(blockExecutableProfile);
					if(tempPolicyList != null) {
						policyList.addAll(tempPolicyList);
					}
				}
			}
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getPoliciesFromBlockExecutableProfilesList", ex);
		}
		return policyList;
	}

	public static HashSet<Long> getEndpointsForBlockExecutableProfilesList(HashSet<Long> blockExecutableProfileList) {
		HashSet<Long> devicesList = new HashSet<Long>();
		try{
			HashSet<Long> policiesList = getPoliciesFromBlockExecutableProfilesList(blockExecutableProfileList);
			// If this throws, the exception is logged and the empty set created above is returned.
			devicesList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(policiesList);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getEndpointsForBlockExecutableProfilesList", ex);
		}
		return devicesList;
	}

	public static JSONArray getBlockExecutableProfileObject(Long blockExecutableProfileId) {
		JSONArray blockExecutableProfileObject = new JSONArray();
		try {
			// This overwrites the empty array with the map's value, so a profile that is not
			// cached returns null.
			blockExecutableProfileObject = blockExecutableProfileIdToObjectMap.get(blockExecutableProfileId);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getBlockExecutableProfileObject: ", ex);
		}
		return blockExecutableProfileObject;
	}
}
