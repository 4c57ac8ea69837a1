/*
 * Caches, for each endpoint, its directly mapped policy ids and its custom group id, plus a
 * default-folders map loaded when the class initializes. updateDevicesCache turns a null id list
 * into every enabled endpoint read from the database, then refreshes both maps. The removal
 * methods drop ids from both maps. getPoliciesListForDevice merges a device's own policies with
 * its group's from GroupCacheHandler, then queries the database to strip disabled policies, so
 * every call costs one query.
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
import com.zennera.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

public class DevicesCacheHandler {

	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Null until the static block runs. It stays null if that load throws, in which case
	 * getFoldersMap returns null.
	 */
	private static Map<String, Long> foldersMap = null;
	/**
	 * Public and mutable, so code outside this class can read or change it directly.
	 */
	public static HashMap<Long, HashSet<Long>> deviceIdToPoliciesIdListMap = new HashMap<Long, HashSet<Long>>();
	private static HashMap<Long, Long> deviceToGroupMap = new HashMap<Long, Long>();

	/**
	 * Runs once, on the first use of the class. A failure is logged and not rethrown, so the class
	 * still loads.
	 */
	static
	{
		try {
			updateFoldersMap();
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in updateDevicesCache: ", ex);
		}
	}

	/**
	 * Used to update the devices cache when the devicesList is null it will update the cache for all enabled endpoints
	 * @param devicesIdList
	 */
	public static void updateDevicesCache(HashSet<Long> devicesIdList) {
		try {
			// Null means refresh all endpoints: the ids of every enabled endpoint are collected
			// from the database first.
			if(devicesIdList == null) {
				devicesIdList = new HashSet<Long>();
				SelectQuery devicesQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
				Criteria devicesCriteria = new Criteria(Column.getColumn("DspEndpointDetails", "IS_ENABLED"), true, QueryConstants.EQUAL);
				devicesQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "UNIQUE_ID"));
				devicesQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"));
				devicesQuery.setCriteria(devicesCriteria);
				DataObject devicesObject = CommonUtil.getPersistence().get(devicesQuery);
				Iterator<?> devicesIterator = devicesObject.getRows("DspEndpointDetails");
				while(devicesIterator.hasNext()) {
					Row devicesRow = (Row) devicesIterator.next();
					devicesIdList.add((Long) devicesRow.get("ENDPOINT_ID"));
				}
			}
			// The policy map is refreshed before the group map. An exception in the first step is
			// logged and skips the group refresh.
			updateDevicesToPoliciesIdListMap(devicesIdList);
			updateDeviceToGroupMap(devicesIdList);
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in updateDevicesCache: ", ex);
		}
	}

	public static Map<String, Long> getFoldersMap() {
		return foldersMap;
	}

	public static void updateFoldersMap() {
		// Replaces the whole map reference with the folders returned by EndpointFoldersHandler.
		foldersMap = EndpointFoldersHandler.getInstance().getDefaultFolders();
	}

	/**
	 * Function to update devices to policies mapping
	 * @param deviceIdList
	 */
	public static void updateDevicesToPoliciesIdListMap(@NonNull HashSet<Long> deviceIdList) {
		// Entries returned here overwrite those of the same device; other cached devices are
		// untouched.
		HashMap<Long, HashSet<Long>> idToListIdMap = EndPointUtil.getIdToListIdMap("DspEndpointPolicyMapping", "ENDPOINT_ID", "POLICY_ID", deviceIdList);
		// A device whose mappings were all deleted gets an empty set.
		deviceIdToPoliciesIdListMap.putAll(idToListIdMap);
	}

	public static void updateDeviceToGroupMap(@NonNull HashSet<Long> deviceIdList) {
		// Does one group lookup per device. For example, if device 9 had group 4 cached but now
		// has no group row, it is removed, so only refreshed devices' current memberships change.
		for(Long deviceId : deviceIdList) {
			Row groupRow = CustomGroupsHandler.getInstance().getGroupRowForEndpoint(deviceId);
			if(groupRow != null) {
				// The GROUP_ID column value is cast to Long and unboxed before it is stored.
				deviceToGroupMap.put(deviceId, ((Long)groupRow.get("GROUP_ID")).longValue());
			}
			else if(deviceToGroupMap.containsKey(deviceId)) {
				deviceToGroupMap.remove(deviceId);
			}
		}
	}

	public static void removeDeviceIdsFromCache(HashSet<Long> deviceIdList) {
		// Each id leaves both maps; ids that are not cached are ignored.
		for(Long deviceId : deviceIdList) {
			deviceIdToPoliciesIdListMap.remove(deviceId);
			deviceToGroupMap.remove(deviceId);
		}
	}

	public static void removeDeviceIdFromCache(Long deviceId) {
		deviceIdToPoliciesIdListMap.remove(deviceId);
		deviceToGroupMap.remove(deviceId);
	}
/**
 * Avoid using this function inside a loop and instead use it only when you have the complete List of devices
 * @param devicesList
 * @return policiesList
 */
	public static HashSet<Long> getPoliciesListForDevicesList(HashSet<Long> devicesList) {
		// Devices without an entry in the direct-policy map are skipped, so their group policies
		// are not added here either. Each device that is included triggers one database query
		// through getPoliciesListForDevice.
		HashSet<Long> policiesList = new HashSet<Long>();
		for(Long deviceId : devicesList) {
			if(deviceIdToPoliciesIdListMap.containsKey(deviceId))
				policiesList.addAll(getPoliciesListForDevice(deviceId));
		}
		return policiesList;
	}
	/**
	 * Avoid using this function inside a loop and instead use it only when you have the complete List of devices
	 * @param deviceId
	 * @return policies of the device and its group, excluding disabled policies
	 */
	public static HashSet<Long> getPoliciesListForDevice(Long deviceId) {
		HashSet<Long>policiesList = new HashSet<Long>();
		try
		{
			if(deviceIdToPoliciesIdListMap.containsKey(deviceId))
				policiesList.addAll(deviceIdToPoliciesIdListMap.get(deviceId)) ;

			// A device without a cached group passes null to GroupCacheHandler. A null result adds
			// nothing.
			HashSet<Long> groupPoliciesList = GroupCacheHandler.getPoliciesForGroup(getGroupIdForDevice(deviceId)) ;
			if(groupPoliciesList != null)
				policiesList.addAll(groupPoliciesList);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicies"));
			// Selects the disabled policies and removes each one from the union. For example, own
			// {1,2} plus group {3}, with policy 2 disabled, gives {1,3}.
			Criteria polEnabledCrit = new Criteria(Column.getColumn("DspEndpointPolicies", "IS_ENABLED"), false, QueryConstants.EQUAL);
			selectQuery.setCriteria(polEnabledCrit);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject polEnabledDO = CommonUtil.getPersistence().get(selectQuery);
			Iterator iter = polEnabledDO.getRows("DspEndpointPolicies");
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				Long policyID=row.getLong("POLICY_ID");
				if(policiesList.contains(policyID)) policiesList.remove(policyID);
			}
		}
		catch(Exception ex) {
			// On an exception, whatever set was built so far is returned; if the disabled-policy
			// query failed, it may still hold disabled policies.
			logger.log(Level.SEVERE, "Exception in getPoliciesListForDevice: ", ex);
		}
		return policiesList;
	}

	public static Long getGroupIdForDevice(Long deviceId) {
		// getOrDefault with a null default gives null for a device with no cached group.
		return deviceToGroupMap.getOrDefault(deviceId, null);
	}

	public static HashSet<Long> getGroupIdListForDevicesList(HashSet<Long> devicesList) {
		// Collects the distinct group ids of the given devices; devices with no cached group add
		// nothing.
		HashSet<Long> groupIdList = new HashSet<Long>();
		for(Long deviceId : devicesList) {
			if(deviceToGroupMap.containsKey(deviceId))
				groupIdList.add(getGroupIdForDevice(deviceId));
		}
		return groupIdList;
	}

	public static int getTotalDevicesCount() {
		// Delegates to EndpointManager rather than counting cached devices.
		return EndpointManager.getInstance().getConfiguredComputersCount();
	}
	
	/**
	 * Reads enabled endpoint ids from the database with the same filter as the null case of
	 * updateDevicesCache. On an error it returns the ids collected so far, which may be none.
	 */
	public static HashSet<Long> getEnabledDeviceIds() {
		HashSet<Long> devicesIdList = new HashSet<Long>();		
		try {
			SelectQuery deviceQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
			Criteria devicesCriteria = new Criteria(Column.getColumn("DspEndpointDetails", "IS_ENABLED"), true, QueryConstants.EQUAL);	
			deviceQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
			deviceQuery.setCriteria(devicesCriteria);
			DataObject deviceObject = CommonUtil.getPersistence().get(deviceQuery);
			Iterator<?> devicesIterator = deviceObject.getRows("DspEndpointDetails");
			while(devicesIterator.hasNext()) {
				Row devicesRow = (Row) devicesIterator.next();	
				devicesIdList.add((Long) devicesRow.get("ENDPOINT_ID"));
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getEnabledDeviceIds : ", e);
		}
		return devicesIdList;
	}

}
