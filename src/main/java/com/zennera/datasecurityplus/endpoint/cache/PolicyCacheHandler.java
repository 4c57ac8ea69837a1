/*
 * Caches, for each endpoint policy id, the sets of ids linked to it through seven mapping tables:
 * endpoints, audit profiles, incident profiles, file copy profiles, block-executable profiles,
 * groups and removable storage profiles. updatePolicyCache fills the maps for the given policies
 * or for all enabled ones, and removePolicyIdFromCache drops a policy from every map.
 * getIdListForPoliciesIdList merges the sets of one kind across several policies.
 * getAllEndpointsLinkedToPolicies combines direct endpoint links with endpoints reached through
 * groups, which GroupCacheHandler resolves.
 */
package com.zennera.datasecurityplus.endpoint.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolicyCacheHandler {

	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

	/**
	 * All seven maps are keyed by policy id. A refresh replaces the whole set for each policy id
	 * it returns and leaves every other key untouched.
	 */
	private static HashMap<Long,HashSet<Long>> policyIdToDeviceIdListMap = new HashMap<>();
	private static HashMap<Long,HashSet<Long>> policyIdToAuditProfileIdListMap = new HashMap<>();
	private static HashMap<Long,HashSet<Long>> policyIdToIncidentProfileIdListMap = new HashMap<>();
	private static HashMap<Long,HashSet<Long>> policyIdToFileCopyProfileIdListMap = new HashMap<>();
	private static HashMap<Long,HashSet<Long>> policyIdToBlockExecutableProfileIdListMap = new HashMap<>();
	private static HashMap<Long,HashSet<Long>> policyIdToGroupIdListMap = new HashMap<>();
	private static HashMap<Long,HashSet<Long>> policyIdToRemovableStorageProfileIdListMap = new HashMap<>();

	public static void updatePolicyCache(HashSet<Long> policyIdList){
		try{
			// A null set means all enabled policies: their ids are read from DspEndpointPolicies,
			// and the resulting set is then handled like a given one.
			if(policyIdList==null){
				policyIdList = new HashSet();
				SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicies"));
				Criteria policyCriteria = new Criteria(Column.getColumn("DspEndpointPolicies","IS_ENABLED"),true,QueryConstants.EQUAL);
				policyQuery.addSelectColumn(Column.getColumn("DspEndpointPolicies","POLICY_ID"));
				policyQuery.setCriteria(policyCriteria);
				DataObject policyObject = CommonUtil.getPersistence().get(policyQuery);
				Iterator<Row> policyIterator = policyObject.getRows("DspEndpointPolicies");
				while(policyIterator.hasNext()){
					Row policyRow = policyIterator.next();
					policyIdList.add(((Long)policyRow.get("POLICY_ID")));
				}
			}
			// The seven refreshes do not depend on each other, but they share one catch, so an
			// exception in one skips the rest and leaves those maps with their old contents.
			updatePolicyToDevicesMap(policyIdList);
			updatePolicyToAuditProfileMap(policyIdList);
			updatePolicyToIncidentProfileMap(policyIdList);
			updatePolicyToFileCopyProfileMap(policyIdList);
			updatePolicyIdToBlockExecutableProfileIdListMap(policyIdList);
			updatePolicyIdToGroupIdListMap(policyIdList);
			updatePolicyIdToRemovableStorageProfileIdListMap(policyIdList);
		}catch (Exception ex){
			logger.log(Level.SEVERE, "Exception in updatePolicyCache: " , ex);
		}
	}

	public static void updatePolicyToDevicesMap(HashSet<Long> policyIdList){

		// Mapping table, key column and linked-id column are passed in that order; each refresh
		// below follows this pattern with its own table and columns.
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspEndpointPolicyMapping", "POLICY_ID", "ENDPOINT_ID", policyIdList);
		// An empty result changes nothing, and policies missing from the result keep their earlier
		// sets.
		policyIdToDeviceIdListMap.putAll(idToListIdMap);
	}

	public static void updatePolicyToAuditProfileMap(HashSet<Long> policyIdList){
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyProfileMapping", "POLICY_ID", "PROFILE_ID", policyIdList);
		policyIdToAuditProfileIdListMap.putAll(idToListIdMap);
	}

	public static void updatePolicyToIncidentProfileMap(HashSet<Long> policyIdList){
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyIncidentMapping", "POLICY_ID", "INCIDENT_ID", policyIdList);
		policyIdToIncidentProfileIdListMap.putAll(idToListIdMap);
	}

	public static void updatePolicyToFileCopyProfileMap(HashSet<Long> policyIdList){
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyFileCopyProfileMapping", "POLICY_ID", "PROFILE_ID", policyIdList);
		policyIdToFileCopyProfileIdListMap.putAll(idToListIdMap);
	}

	public static void updatePolicyIdToBlockExecutableProfileIdListMap(HashSet<Long> policyIdList){
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspPolicyBlockExeProfileMapping", "POLICY_ID", "BLOCK_EXE_PROFILE_ID", policyIdList);
		policyIdToBlockExecutableProfileIdListMap.putAll(idToListIdMap);
	}

	public static void updatePolicyIdToGroupIdListMap(HashSet<Long> policyIdList) {
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspGroupPolicyMapping", "POLICY_ID", "GROUP_ID", policyIdList);
		policyIdToGroupIdListMap.putAll(idToListIdMap);
	}

	public static void updatePolicyIdToRemovableStorageProfileIdListMap(HashSet<Long> policyIdList) {
		HashMap<Long,HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspEndpointPolicyRSProfileMapping", "POLICY_ID", "PROFILE_ID", policyIdList);
		policyIdToRemovableStorageProfileIdListMap.putAll(idToListIdMap);
	}

	/**
	 * Removes the policy from every one of the seven maps. A null set is caught and only logged.
	 */
	public static void removePolicyIdFromCache(HashSet<Long> policyIdList){
		try {
			for (Long policyId : policyIdList) {
				policyIdToDeviceIdListMap.remove(policyId);
				policyIdToAuditProfileIdListMap.remove(policyId);
				policyIdToIncidentProfileIdListMap.remove(policyId);
				policyIdToFileCopyProfileIdListMap.remove(policyId);
				policyIdToBlockExecutableProfileIdListMap.remove(policyId);
				policyIdToGroupIdListMap.remove(policyId);
				policyIdToRemovableStorageProfileIdListMap.remove(policyId);
			}
		} catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in removeProfileIdFromCache: ", ex);
		}
	}
	
	/**
	 * Example: if policy 5 maps to endpoints {100,101} and to group {7}, and GroupCacheHandler
	 * gives {101,102} for group 7, the result is {100,101,102}. The DEVICES lookup returns a new
	 * set, so adding the group endpoints to it leaves the cache unchanged.
	 */
	public static HashSet<Long> getAllEndpointsLinkedToPolicies(HashSet<Long> policiesList){
		HashSet<Long> devicesList = getIdListForPoliciesIdList(policiesList, ConfigurationType.DEVICES);
		devicesList.addAll(GroupCacheHandler.getEndpointsListForGroupList(getIdListForPoliciesIdList(policiesList, ConfigurationType.GROUP)));
		return devicesList;
	}
	
	/**
	 * Takes the union of one type's sets across the given policies. Policies missing from the map
	 * add nothing, and duplicate ids collapse. A null list or null type throws before anything is
	 * added; the exception is caught, and an empty set is returned.
	 */
	public static HashSet<Long> getIdListForPoliciesIdList(HashSet<Long> policyIdList,ConfigurationType configurationType){
		HashSet<Long> idList = new HashSet();
		try{
			switch(configurationType) {
				case DEVICES:
					for (Long policyId : policyIdList) {
						HashSet<Long> tempIdList = policyIdToDeviceIdListMap.get(policyId);
						if(tempIdList!=null){
							idList.addAll(tempIdList);
						}
					}
				break;
				case AUDIT:
					for (Long policyId : policyIdList) {
						HashSet<Long> tempIdList = policyIdToAuditProfileIdListMap.get(policyId);
						if(tempIdList!=null){
							idList.addAll(tempIdList);
						}
					}
				break;
				case INCIDENT:
					for (Long policyId : policyIdList) {
						HashSet<Long> tempIdList = policyIdToIncidentProfileIdListMap.get(policyId);
						if(tempIdList!=null){
							idList.addAll(tempIdList);
						}
					}
				break;
				case FILE_COPY:
					for (Long policyId : policyIdList) {
						HashSet<Long> tempIdList = policyIdToFileCopyProfileIdListMap.get(policyId);
						if(tempIdList!=null){
							idList.addAll(tempIdList);
						}
					}
				break;
				case BLOCK_EXE:
					for (Long policyId : policyIdList) {
						HashSet<Long> tempIdList = policyIdToBlockExecutableProfileIdListMap.get(policyId);
						if(tempIdList!=null){
							idList.addAll(tempIdList);
						}
					}
				break;
				// These are group ids, not endpoints; getAllEndpointsLinkedToPolicies resolves
				// them into endpoints.
				case GROUP:
					for (Long policyId : policyIdList) {
						HashSet<Long> tempIdList = policyIdToGroupIdListMap.get(policyId);
						if(tempIdList!=null){
							idList.addAll(tempIdList);
						}
					}
					break;
				case STORAGE_CONTROL:
					for (Long policyId : policyIdList) {
						HashSet<Long> tempIdList = policyIdToRemovableStorageProfileIdListMap.get(policyId);
						if(tempIdList!=null){
							idList.addAll(tempIdList);
						}
					}
				break;
				// Reached for any other constant; idList stays empty.
				default:
					logger.log(Level.SEVERE, "Unkown Configuration type: ");
			}
		}catch (Exception ex){
			logger.log(Level.SEVERE, "Exception in getIdListForPoliciesIdList: " , ex);
		}
		return idList;
	}
}
