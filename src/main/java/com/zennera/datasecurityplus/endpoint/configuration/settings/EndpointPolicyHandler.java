/*
 * Manages endpoint policies held in the DspEndpointPolicies table, together with the mapping
 * tables that tie each policy to endpoints, groups and five kinds of profiles, and keeps the
 * in-memory cache handlers in step after every change. Writes go to persistence first. The policy
 * cache is then reloaded or trimmed, then the device and group caches are refreshed, then the
 * profile caches. OperateOnPolicies enables, disables or deletes a selection of policies, and
 * savePolicyConfiguration creates or edits one policy. The read methods build maps of names, flags
 * and counts for display. No mutable state lives here beyond the singleton; all data sits in the
 * database and the cache handlers.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.dsp.framework.component.incidents.DspProfileTypesHandler;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.zennera.datasecurityplus.endpoint.cache.AuditProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.BlockExecutableProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.FileCopyProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.IncidentProfileCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.PolicyCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.RSProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler.EndpointAuditProfiles;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler.EndpointBlockExeProfiles;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler.EndpointFileCopyProfiles;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler.EndpointIncidentProfiles;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler.EndpointRSProfiles;
import com.zennera.datasecurityplus.endpoint.configuration.settings.applicationcontrol.BlockExecutableDBHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.storagecontrol.RemovableStorageDBHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointCommonUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointPolicyHandler {
	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * volatile is needed for the double-checked locking below, so that another thread never sees a
	 * reference to an instance that is not fully constructed.
	 */
	private static volatile EndpointPolicyHandler instance = null;

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static EndpointPolicyHandler getInstance() {
		if (instance == null) {
			synchronized (EndpointPolicyHandler.class) {
				if (instance == null) {
					instance = new EndpointPolicyHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces rather than merges: every existing mapping row for the policy is deleted, then one
	 * row is written per endpoint. An empty array leaves the policy with no endpoints. The delete
	 * and the add are separate calls, so an exception in the GUID lookup or the add happens after
	 * the old rows are already gone.
	 */
	public void setEndpointsForPolicy(Long policyId, JSONArray endpointGUIDList) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DspEndpointPolicyMapping", "POLICY_ID"), policyId,
				QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(criteria);

		DataObject policyObject = new WritableDataObject();
		// The mapping table stores numeric endpoint IDs, so the GUIDs from the request are
		// resolved through EndpointManager first.
		JSONArray endpointIDList = EndpointManager.getInstance().getIdListFromGuidList(endpointGUIDList);
		for (int i = 0; i < endpointIDList.length(); i++) {
			Row mapRow = new Row("DspEndpointPolicyMapping");
			Long endpointID = endpointIDList.getLong(i);
			mapRow.set("ENDPOINT_ID", endpointID);
			mapRow.set("POLICY_ID", policyId);
			policyObject.addRow(mapRow);
		}
		// All new rows go to persistence in one add call.
		CommonUtil.getPersistence().add(policyObject);
	}

	/**
	 * Same replace-all pattern as setEndpointsForPolicy, but the request already carries numeric
	 * group IDs, so no lookup is made; getLong throws for an entry that is not numeric.
	 */
	public void setGroupsForPolicy(Long policyId, JSONArray groupIdList) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DspGroupPolicyMapping", "POLICY_ID"), policyId,
				QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(criteria);

		DataObject policyObject = new WritableDataObject();
		for (int i = 0; i < groupIdList.length(); i++) {
			Row mapRow = new Row("DspGroupPolicyMapping");
			mapRow.set("GROUP_ID", groupIdList.getLong(i));
			mapRow.set("POLICY_ID", policyId);
			policyObject.addRow(mapRow);
		}
		CommonUtil.getPersistence().add(policyObject);
	}

	
	/**
	 * Callers must run this while the policy cache still maps the given policies to their
	 * profiles, because every profile ID set is read from PolicyCacheHandler per
	 * ConfigurationType. Once a policy is removed from that cache, its profiles would no longer be
	 * found here.
	 */
	private void updateCacheConsistency(HashSet<Long> endpointsList, HashSet<Long> policyIdList) throws Exception {
		DevicesCacheHandler.updateDevicesCache(endpointsList);
		// The group IDs are read from the device cache that was refreshed on the line above, so
		// these two steps cannot be swapped.
		GroupCacheHandler.updateGroupsCache(DevicesCacheHandler.getGroupIdListForDevicesList(endpointsList));

		// Each profile cache is refreshed only for the profile IDs the policy cache links to these
		// policies under that configuration type.
		AuditProfilesCacheHandler.updateAuditProfileCache(PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList, ConfigurationType.AUDIT));
		IncidentProfileCacheHandler.updateIncidentProfileCache(PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList, ConfigurationType.INCIDENT));
		FileCopyProfilesCacheHandler.updateFileCopyProfileCache(PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList, ConfigurationType.FILE_COPY));
		BlockExecutableProfilesCacheHandler.updateBlockExecutableProfileCache(PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList, ConfigurationType.BLOCK_EXE));
		RSProfilesCacheHandler.updateRSProfileCache(PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList, ConfigurationType.STORAGE_CONTROL));
	}

	/**
	 * Expects "operation", "selectionList" (policy IDs) and "HTTP_REQUEST" (the servlet request
	 * used for audit logging). The returned "status" is "true", "false" after any exception, or
	 * "default" when a delete skipped selected IDs. "endpointIDList" holds the affected endpoints
	 * and is absent after an exception. Example: deleting [1,2,3] where 2 is default removes 1 and
	 * 3, returns status "default" and lists the endpoints of 1 and 3.
	 */
	public HashMap<String, Object> OperateOnPolicies(JSONObject requestJSON) {
		String status = "true";
		HashMap<String, Object> returnObject = new HashMap<String, Object>();
		try {
			String operation = requestJSON.getString("operation");
			JSONArray selectionList = requestJSON.getJSONArray("selectionList");

			// The set drops duplicate IDs from the selection.
			HashSet<Long> policyIdList = new HashSet<Long>();

			for (int i = 0; i < selectionList.length(); i++) {
				policyIdList.add(selectionList.getLong(i));
			}
			HashSet<Long> endpointsList = new HashSet<Long>();

			UpdateQuery update = new UpdateQueryImpl("DspEndpointPolicies");
			// One IN criteria over all selected IDs serves the update, and, once narrowed, the
			// delete.
			Criteria criteria = new Criteria(Column.getColumn("DspEndpointPolicies", "POLICY_ID"),
					policyIdList.toArray(new Long[0]), QueryConstants.IN);

			// One technician log entry is written per selected policy found in the table, before
			// the switch runs. Default policies have their name passed through I18NUtils.getString
			// before logging.
			DataObject tempObject = CommonUtil.getPersistence().get("DspEndpointPolicies", criteria);
			Iterator<Row> rowsIterator=tempObject.getRows("DspEndpointPolicies");
			rowsIterator.forEachRemaining(policyRow -> {
				boolean isDefault = policyRow.getBoolean("IS_DEFAULT");
				String policyName=policyRow.getString("POLICY_NAME");
				if(isDefault)
				{
					policyName=I18NUtils.getInstance().getString(policyName);
				}
				EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.POLICY,
						EndpointInternalAuditingUtil.getActionForOperation(operation), true, isDefault,
						(HttpServletRequest) requestJSON.get("HTTP_REQUEST"),policyName);
				
			});
			
			// Any other operation value writes nothing and returns an empty endpoint list with
			// status "true".
			switch (operation) {
			// The database is updated before the policy cache is reloaded, so the endpoint and
			// profile lookups that follow see the enabled policies.
			case "enable":
				update.setUpdateColumn("IS_ENABLED", true);
				update.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
				update.setCriteria(criteria);
		
				CommonUtil.getPersistence().update(update);

				PolicyCacheHandler.updatePolicyCache(policyIdList);
				endpointsList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(policyIdList);
				updateCacheConsistency(endpointsList, policyIdList);

				break;
			case "disable":
				update.setUpdateColumn("IS_ENABLED", false);
				update.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
				update.setCriteria(criteria);
				// Endpoints are collected, and the profile caches refreshed, before the policies
				// leave the policy cache; after removePolicyIdFromCache the cache can no longer
				// map them to endpoints or profiles.
				endpointsList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(policyIdList);
				CommonUtil.getPersistence().update(update);
				updateCacheConsistency(endpointsList, policyIdList);
				PolicyCacheHandler.removePolicyIdFromCache(policyIdList);

				break;
			case "delete":
				// Only non-default policies are deleted; default ones left in the selection
				// are reported back through the status
				criteria = criteria.and(Column.getColumn("DspEndpointPolicies", "IS_DEFAULT"), false,
						QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointPolicies", criteria);

				// After this loop, policyIdList holds only the selected IDs that did not match the
				// non-default criteria. These are default policies, or IDs with no row at all, and
				// either case sets status "default".
				HashSet<Long> nonDefaultPolicies = new HashSet<Long>();
				for (Iterator<?> iterator = dataObject.getRows("DspEndpointPolicies"); iterator.hasNext();) {
					Long policyId = (Long) ((Row) iterator.next()).get("POLICY_ID");
					policyIdList.remove(policyId);
					nonDefaultPolicies.add(policyId);
				}
				if (!policyIdList.isEmpty()) { // set status to default policy error state
					status = "default";
				}
				// Endpoints are gathered before the rows are deleted and before the cache entries
				// are removed, while the links can still be resolved.
				endpointsList = PolicyCacheHandler.getAllEndpointsLinkedToPolicies(nonDefaultPolicies);
				// The narrowed criteria is reused, so default policies in the selection are never
				// deleted.
				CommonUtil.getPersistence().delete(criteria);
				
				// Profile caches are refreshed for the deleted ids while the policy cache still
				// maps them to their profiles; then they are removed from the policy cache.
				updateCacheConsistency(endpointsList, nonDefaultPolicies);
				PolicyCacheHandler.removePolicyIdFromCache(nonDefaultPolicies);

				break;
			}
			
			returnObject.put("endpointIDList", endpointsList);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "OperateOnPolicies exception: ", ex);
			status = "false";
		}
		returnObject.put("status", status);
		return returnObject;
	}

	/**
	 * Loads every column of the rows in tableName whose idColumn equals id; used to read one
	 * endpoint's or one group's policy mappings.
	 */
	private DataObject getCommonPolicyDataObject(String tableName, String idColumn, Long id) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		Criteria criteria = new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL);
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(criteria);
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * Returns every policy sorted by POLICY_NAME. Each entry is marked isChecked when the policy
	 * is mapped to the given endpoint (forGroup false) or group (forGroup true). Exceptions are
	 * logged and whatever was built so far is returned, possibly an empty list.
	 */
	public ArrayList<HashMap<String, Object>> getPolicyListForList(Long id, boolean forGroup) {
		ArrayList<HashMap<String, Object>> policyList = new ArrayList<HashMap<String, Object>>();
		try {
			SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicies"));
			policyQuery.addSelectColumn(Column.getColumn(null, "*"));
			// The rows are taken from the data object returned by getI18nConvertedDataObject, and
			// are sorted ascending by POLICY_NAME in memory.
			DataObject policyDataObj = EndPointUtil.getInstance().getI18nConvertedDataObject(policyQuery,
					"DspEndpointPolicies", "POLICY_NAME");
			SortColumn sortCol = new SortColumn("DspEndpointPolicies", "POLICY_NAME", true);
			policyDataObj.sortRows("DspEndpointPolicies", new SortColumn[] { sortCol });

			AdapterI18NBase rb = I18NUtils.getInstance();

			HashSet<Long> policyIdList = new HashSet<Long>();

			String tableName = "DspEndpointPolicyMapping";
			String idColumn = "ENDPOINT_ID";
			String policyColumn = "POLICY_ID";
			if (forGroup) {
				tableName = "DspGroupPolicyMapping";
				idColumn = "GROUP_ID";
				policyColumn = "POLICY_ID";
			}

			// Collects the IDs of policies mapped to this endpoint or group into policyIdList,
			// which drives isChecked below.
			DataObject policyDataObject = getCommonPolicyDataObject(tableName, idColumn, id);
			Iterator<?> mapIterator = policyDataObject.getRows(tableName);

			while (mapIterator.hasNext()) {
				policyIdList.add((Long) ((Row) mapIterator.next()).get(policyColumn));
			}

			for (Iterator<?> iterator = policyDataObj.getRows("DspEndpointPolicies", (Criteria) null); iterator.hasNext();) {
				HashMap<String, Object> policyMap = new HashMap<String, Object>();
				Row policyRow = (Row) iterator.next();

				Long policyId = (Long) policyRow.get("POLICY_ID");
				policyMap.put("policyId", policyId);
				// Display names are always passed through the i18n bundle, whatever the row's
				// IS_DEFAULT value.
				policyMap.put("policyName", rb.getString(policyRow.get("POLICY_NAME").toString()));

				boolean isChecked = false, isDefault = false;
				// An id of 0 marks every policy checked. For example, id 0 with no mapping rows
				// still yields isChecked true for all policies.
				if (policyIdList.contains(policyId) || (id != null && id.equals(0L))) {
					isChecked = true;
				}
				if (!(Boolean) policyRow.get("IS_ENABLED")) {
					isDefault=true;
				}
				policyMap.put("isChecked", isChecked);
				policyMap.put("isDefault", isDefault);
				policyList.add(policyMap);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "GetPolicyList exception: ", ex);
		}
		return policyList;
	}

	/**
	 * Works on a data object the caller has already loaded; searchCriteria filters its rows in
	 * memory. Each row makes two further lookups, one for the policy's endpoints and one for its
	 * groups, so the cost grows with the number of matching rows. DataAccessException is passed to
	 * the caller.
	 */
	public ArrayList<HashMap<String, Object>> getPolicyListForTable(DataObject policyDataObj, Criteria searchCriteria)
			throws DataAccessException {
		ArrayList<HashMap<String, Object>> policyList = new ArrayList<HashMap<String, Object>>();

		AdapterI18NBase rb = I18NUtils.getInstance();
		for (Iterator<?> iterator = policyDataObj.getRows("DspEndpointPolicies", searchCriteria); iterator.hasNext();) {
			HashMap<String, Object> policyMap = new HashMap<String, Object>();
			Row policyRow = (Row) iterator.next();
			Boolean isDefault = (Boolean) policyRow.get("IS_DEFAULT");
			policyMap.put("POLICY_ID", policyRow.get("POLICY_ID"));
			// Name and description both go through getDefaultOrI18nString with the row's own
			// IS_DEFAULT flag.
			policyMap.put("POLICY_NAME", EndPointUtil.getDefaultOrI18nString(policyRow, "POLICY_NAME", isDefault, rb));
			policyMap.put("POLICY_DESCRIPTION",
					EndPointUtil.getDefaultOrI18nString(policyRow, "POLICY_DESCRIPTION", isDefault, rb));
			policyMap.put("IS_ENABLED", policyRow.get("IS_ENABLED"));
			policyMap.put("IS_DEFAULT", isDefault);
			policyMap.put("MODIFICATION_TIME", policyRow.get("MODIFICATION_TIME"));

			ArrayList<String> endpointList = EndpointDevicesHandler.getInstance()
					.getEndpointListForPolicy((Long) policyRow.get("POLICY_ID"));
			policyMap.put("ENDPOINT_LIST", endpointList);
			// CONFIGURED_DEVICES is taken from the same list stored under ENDPOINT_LIST, so the
			// count and the list always agree.
			policyMap.put("CONFIGURED_DEVICES", endpointList.size());
			policyMap.put("CONFIGURED_GROUPS",
					CustomGroupsHandler.getInstance().getGroupsForPolicy((Long) policyRow.get("POLICY_ID")).size());
			policyList.add(policyMap);
		}
		return policyList;
	}

	/**
	 * Merges block-executable, file-copy and removable-storage profiles into one TreeMap, ordered
	 * by key. Because putAll is used, a key in a later list replaces the same key from an earlier
	 * one. Only the file-copy list receives profileTypeMap; the others get null. The configured
	 * maps are null when getPolicyConfiguration is called without a policy ID.
	 */
	private TreeMap<String, Object> getPreventionPoliciesList(HashMap<Long, Boolean> configuredFileCopyProfilesList,
			HashMap<Long, Boolean> configuredBlockExeProfilesList, HashMap<Long, Boolean> configuredRemovableStorageProfilesList,
			HashMap<Long, String> profileTypeMap) throws Exception {
		TreeMap<String, Object> preventionPolicyList = new TreeMap<String, Object>();

		TreeMap<String, Object> blockExeProfilesList = EndpointBlockExeProfiles.getInstance().getProfilesList(
				configuredBlockExeProfilesList,
				BlockExecutableDBHandler.getInstance().getDataObjectForBlockExeProfile(null), null);
		if (blockExeProfilesList.size() > 0) {
			preventionPolicyList.putAll(blockExeProfilesList);
		}

		TreeMap<String, Object> fileCopyProfilesList = EndpointFileCopyProfiles.getInstance().getProfilesList(
				configuredFileCopyProfilesList,
				FileCopyProtectionHandler.getInstance().getDataObjectForFileCopyProfile(), profileTypeMap);
		if (fileCopyProfilesList.size() > 0) {
			preventionPolicyList.putAll(fileCopyProfilesList);
		}

		TreeMap<String, Object> removableStorageProfilesList = EndpointRSProfiles.getInstance().getProfilesList(
				configuredRemovableStorageProfilesList,
				RemovableStorageDBHandler.getInstance().getDataObjectForRSProfile(null), null);
		if (removableStorageProfilesList.size() > 0) {
			preventionPolicyList.putAll(removableStorageProfilesList);
		}
		return preventionPolicyList;
	}

	/**
	 * A null policyId serves the new-policy form: no policy-specific keys are set and the five
	 * configured maps stay null, but the group data and the full profile lists are still filled.
	 * An exception is logged and the partly filled map is returned.
	 */
	public HashMap<String, Object> getPolicyConfiguration(Long policyId) {
		HashMap<String, Object> configMap = new HashMap<String, Object>();
		Persistence persistence = CommonUtil.getPersistence();
		HashMap<Long, Boolean> configuredProfilesMap = null, configuredIncidentsMap = null,
				configuredFileCopyProfilesMap = null, configuredBlockExeProfilesMap = null, configuredRemovableStorageProfilesMap = null;
		try {
			SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicies"));
			AdapterI18NBase rb = I18NUtils.getInstance();
			if (policyId != null) {
				Criteria criteria = new Criteria(Column.getColumn("DspEndpointPolicies", "POLICY_ID"), policyId,
						QueryConstants.EQUAL);
				policyQuery.setCriteria(criteria);
				policyQuery.addSelectColumn(Column.getColumn(null, "*"));

				DataObject policyObj = persistence.get(policyQuery);
				Row policyRow = policyObj.getFirstRow("DspEndpointPolicies");
				ArrayList<String> endpointList = EndpointDevicesHandler.getInstance().getEndpointListForPolicy(policyId);
				Boolean isDefault = (Boolean) policyRow.get("IS_DEFAULT");

				configMap.put("policyName",
						EndPointUtil.getDefaultOrI18nString(policyRow, "POLICY_NAME", isDefault, rb));
				configMap.put("policyDescription",
						EndPointUtil.getDefaultOrI18nString(policyRow, "POLICY_DESCRIPTION", isDefault, rb));
				configMap.put("endpointsList", endpointList);
				configMap.put("endpointsListSize", endpointList.size());
				configMap.put("isDefault", isDefault);

				// Each getMappingEntry call reads one mapping table for this policy into a map
				// from profile ID to a Boolean taken from the IS_DEFAULT column named here.
				configuredProfilesMap = EndpointAuditProfiles.getInstance().getMappingEntry(policyId,
						"DspPolicyProfileMapping", "POLICY_ID", "PROFILE_ID", "IS_DEFAULT");
				configuredIncidentsMap = EndpointIncidentProfiles.getInstance().getMappingEntry(policyId,
						"DspPolicyIncidentMapping", "POLICY_ID", "INCIDENT_ID", "IS_DEFAULT");
				configuredFileCopyProfilesMap = EndpointFileCopyProfiles.getInstance().getMappingEntry(policyId,
						"DspPolicyFileCopyProfileMapping", "POLICY_ID", "PROFILE_ID", "IS_DEFAULT");
				configuredBlockExeProfilesMap = EndpointBlockExeProfiles.getInstance().getMappingEntry(policyId,
						"DspPolicyBlockExeProfileMapping", "POLICY_ID", "BLOCK_EXE_PROFILE_ID", "IS_DEFAULT");
				configuredRemovableStorageProfilesMap = EndpointRSProfiles.getInstance().getMappingEntry(policyId,
						"DspEndpointPolicyRSProfileMapping", "POLICY_ID", "PROFILE_ID", "IS_DEFAULT");
				
			}
			// The profile types for this module are loaded once and shared by the audit, incident
			// and file-copy lists.
			HashMap<Long,String> profileTypeMap = DspProfileTypesHandler.getInstance().getProfileTypes(EndpointConstants.MODULE_ID);

			ArrayList<String> groupsList = CustomGroupsHandler.getInstance().getGroupsForPolicy(policyId);
			long selectedGroupListSize = CustomGroupsHandler.getInstance().getGroupsForPolicy(policyId).size();
			// groupsIdNameMap is built from getGroupNameIdMapForPolicy(null), while groupsIdList
			// takes only the IDs from this policy's own map.
			HashMap<String, Long> groupIdNameMapForPolicy = CustomGroupsHandler.getInstance()
					.getGroupNameIdMapForPolicy(null);
			ArrayList<Long> groupIdList = new ArrayList<Long>(
					CustomGroupsHandler.getInstance().getGroupNameIdMapForPolicy(policyId).values());
			configMap.put("groupsList", groupsList);
			configMap.put("groupsListSize", selectedGroupListSize);
			configMap.put("groupsIdList", groupIdList);
			configMap.put("groupsIdNameMap", groupIdNameMapForPolicy);
			configMap.put("profileListMap", EndpointAuditProfiles.getInstance().getProfilesList(configuredProfilesMap,
					AuditProfilesCacheHandler.getInstance().getDataObjForAuditProfile(), profileTypeMap));
			configMap.put("incidentListMap",
					EndpointIncidentProfiles.getInstance().getProfilesList(configuredIncidentsMap,
							IncidentProfileCacheHandler.getInstance().getDataObjForIncidentProfile(profileTypeMap),
							profileTypeMap));
			configMap.put("preventionPolicyListMap", getPreventionPoliciesList(configuredFileCopyProfilesMap,
					configuredBlockExeProfilesMap, configuredRemovableStorageProfilesMap, profileTypeMap));
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "getPolicyConfiguration: ", ex);
		}
		return configMap;
	}

	/**
	 * Removes only the policy's rows whose default flag is false, so default profile mappings
	 * survive an edit; updateCacheMapsAndTablesForPolicy then re-adds the requested ones.
	 */
	private void deletePreviousEntries(String tableName, String policyIdColumn, String isDefaultColumn, Long policyId) throws DataAccessException {
		Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, policyIdColumn), policyId,
				QueryConstants.EQUAL);
		deleteCriteria = deleteCriteria
				.and(new Criteria(Column.getColumn(tableName, isDefaultColumn), false, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(deleteCriteria);
	}

	/**
	 * A null array writes nothing and returns an empty set. Otherwise the policy's existing rows
	 * are loaded once, and a row with the default flag false is added only for each profile not
	 * already mapped. The returned set holds every requested ID, including ones already mapped, so
	 * the caller can refresh all of them in the cache. Example: existing row for 5 (default) and
	 * request [5,7] adds only 7 and returns {5,7}.
	 */
	private static HashSet<Long> addOrUpdateProfileToPolicyMapTable(Long policyId, JSONArray profileArray,
			String tableName, String policyIdColumn, String profileIdColumn, String defaultColumn) throws Exception {
		HashSet<Long> profileIdList = new HashSet<Long>();
		DataObject policyObject = new WritableDataObject();
		if (profileArray != null) {
			SelectQuery policyQuery = new SelectQueryImpl(Table.getTable(tableName));
			Criteria policyCriteria = new Criteria(Column.getColumn(tableName, policyIdColumn), policyId,
					QueryConstants.EQUAL);
			policyQuery.setCriteria(policyCriteria);
			policyQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject policyDataObject = CommonUtil.getPersistence().get(policyQuery);

			for (int i = 0; i < profileArray.length(); i++) {
				Long profileId = profileArray.getLong(i);
				profileIdList.add(profileId);
				Criteria profileIdCriteria = new Criteria(Column.getColumn(tableName, profileIdColumn), profileId,
						QueryConstants.EQUAL);
				// The lookup is done in the data object loaded above, not in the database, so only
				// one select is made per table.
				if (policyDataObject.getRow(tableName, profileIdCriteria) == null) {
					Row mapRow = new Row(tableName);
					mapRow.set(policyIdColumn, policyId);
					mapRow.set(profileIdColumn, profileId);
					mapRow.set(defaultColumn, false);
					policyObject.addRow(mapRow);
				}
			}
			CommonUtil.getPersistence().add(policyObject);

		}
		return profileIdList;
	}

	/**
	 * Handles audit, incident and the three prevention profile kinds. Each cache is refreshed
	 * right after its mapping rows are written. With org.json, getJSONArray throws when a key is
	 * missing, so the request must carry all three selection keys.
	 */
	private void updateCacheMapsAndTablesForPolicy(Long policyId, JSONObject requestJSON) throws Exception
			{
		HashSet<Long> auditProfilesList = addOrUpdateProfileToPolicyMapTable(policyId, requestJSON.getJSONArray("selectedAuditProfileList"), 
				"DspPolicyProfileMapping", "POLICY_ID", "PROFILE_ID", "IS_DEFAULT");
		AuditProfilesCacheHandler.updateAuditProfileCache(auditProfilesList);
		
		HashSet<Long> incidentProfilesList = addOrUpdateProfileToPolicyMapTable(policyId, requestJSON.getJSONArray("selectedIncidentProfileList"), 
				"DspPolicyIncidentMapping", "POLICY_ID", "INCIDENT_ID", "IS_DEFAULT");
		IncidentProfileCacheHandler.updateIncidentProfileCache(incidentProfilesList);

		JSONArray preventionPolicies = requestJSON.getJSONArray("selectedPreventionPoliciesList");
		if (preventionPolicies != null) {
			JSONArray fileCopyProfilesArray = new JSONArray();
			JSONArray blockExeProfilesArray = new JSONArray();
			JSONArray removableStorageProfilesArray = new JSONArray();
			// Each entry has the form "<tableName>:<profileId>"
			for (int i = 0; i < preventionPolicies.length(); i++) {
				// Example: "DspBlockExeProfile:12" gives table "DspBlockExeProfile" and ID "12".
				// lastIndexOf keeps any earlier colons in the table part. An entry with no colon
				// makes substring throw, and an unknown table prefix is skipped.
				String profileIdString = preventionPolicies.get(i).toString();
				int colonIndex = profileIdString.lastIndexOf(":");
				String tableName = profileIdString.substring(0, colonIndex);
				String profileId = profileIdString.substring(colonIndex + 1);
				switch (tableName) {
				case "DspEndpointProfiles":
					// The ID stays a string here; org.json's getLong in
					// addOrUpdateProfileToPolicyMapTable parses numeric strings.
					fileCopyProfilesArray.put(profileId);
					break;
				case "DspBlockExeProfile":
					blockExeProfilesArray.put(profileId);
					break;
				case "DspRemovableStorageProfiles":
					removableStorageProfilesArray.put(profileId);
					break;
				}
			}
			
			HashSet<Long> fileCopyProfilesList= addOrUpdateProfileToPolicyMapTable(policyId,
					fileCopyProfilesArray, "DspPolicyFileCopyProfileMapping", "POLICY_ID", "PROFILE_ID", "IS_DEFAULT");
			FileCopyProfilesCacheHandler.updateFileCopyProfileCache(fileCopyProfilesList);
			
			HashSet<Long> blockExeProfilesList= addOrUpdateProfileToPolicyMapTable(policyId, blockExeProfilesArray,
					"DspPolicyBlockExeProfileMapping", "POLICY_ID", "BLOCK_EXE_PROFILE_ID", "IS_DEFAULT");
			BlockExecutableProfilesCacheHandler.updateBlockExecutableProfileCache(blockExeProfilesList);
			
			HashSet<Long> removableStorageProfilesList= addOrUpdateProfileToPolicyMapTable(policyId,
					removableStorageProfilesArray, "DspEndpointPolicyRSProfileMapping", "POLICY_ID", "PROFILE_ID", "IS_DEFAULT");
			RSProfilesCacheHandler.updateRSProfileCache(removableStorageProfilesList);
		}
	}

	/**
	 * Returns ERROR_MESSAGE 1 and writes nothing when the name already exists. Otherwise it
	 * inserts an enabled, non-default, not-deleted policy and returns its new ID. Endpoint and
	 * group mappings are written only when their keys are present; profile mappings are always
	 * written.
	 */
	private HashMap<String, Long> saveNewPolicyConfiguration(JSONObject requestJSON) throws Exception {
		HashMap<String, Long> returnMap = new HashMap<String, Long>();
		String policyName = requestJSON.get("policyName").toString();
		policyName = EndPointCommonUtil.trimAdvanced(policyName);
		// The upper-cased copy is used only for the duplicate check; the stored name keeps the
		// trimmed original case.
		String pName = policyName.toUpperCase();
		String policyDescription = requestJSON.get("policyDescription").toString();

		if (EndPointUtil.checkIfNameAlreadyExist(null, pName, "DspEndpointPolicies", "POLICY_ID", "POLICY_NAME")) {
			returnMap.put("ERROR_MESSAGE", 1L);
		} else {
			DataObject policyDataObj = new WritableDataObject();
			Row policyRow = new Row("DspEndpointPolicies");
			policyRow.set("POLICY_NAME", policyName);
			policyRow.set("POLICY_DESCRIPTION", policyDescription);
			policyRow.set("IS_ENABLED", true);
			policyRow.set("IS_DEFAULT", false);
			policyRow.set("MODIFICATION_TIME", System.currentTimeMillis());
			policyRow.set("IS_DELETED", false);
			policyDataObj.addRow(policyRow);
			CommonUtil.getPersistence().add(policyDataObj);

			// POLICY_ID is not set above; it is read back from the same data object after the add.
			Long policyId = (Long) policyDataObj.getFirstRow("DspEndpointPolicies").get("POLICY_ID");

			if (requestJSON.has("endpointsList")) {
				setEndpointsForPolicy(policyId, requestJSON.getJSONArray("endpointsList"));
			}

			if (requestJSON.has("groupsList")) {
				setGroupsForPolicy(policyId, requestJSON.getJSONArray("groupsList"));
			}
			returnMap.put("policyId", policyId);
			updateCacheMapsAndTablesForPolicy(policyId, requestJSON);
			
		}
		return returnMap;
	}

	/**
	 * policyId is required, since getLong throws when it is missing. The duplicate check passes
	 * the policy's own ID. Name and description change only when neither the stored row nor the
	 * request marks the policy default, but MODIFICATION_TIME is always updated. Endpoints and
	 * groups are replaced only when their keys are present.
	 */
	private HashMap<String, Long> updatePolicyConfiguration(JSONObject requestJSON) throws Exception {
		HashMap<String, Long> returnMap = new HashMap<String, Long>();
		Long policyId = requestJSON.getLong("policyId");
		String policyName = requestJSON.get("policyName").toString();
		policyName = EndPointCommonUtil.trimAdvanced(policyName);

		if (EndPointUtil.checkIfNameAlreadyExist(policyId, policyName, "DspEndpointPolicies", "POLICY_ID",
				"POLICY_NAME")) {
			returnMap.put("ERROR_MESSAGE", 1L);
		} else {
			UpdateQuery policyUpdate = new UpdateQueryImpl("DspEndpointPolicies");
			Criteria updateCriteria = new Criteria(Column.getColumn("DspEndpointPolicies", "POLICY_ID"), policyId,
					QueryConstants.EQUAL);
			policyUpdate.setCriteria(updateCriteria);
			boolean canUpdate = true;
			DataObject storedPolicyObj = CommonUtil.getPersistence().get("DspEndpointPolicies", updateCriteria);
			Row storedPolicyRow = storedPolicyObj.getRow("DspEndpointPolicies");
			// Boolean.TRUE.equals treats a missing row or a null IS_DEFAULT value as not default.
			if (storedPolicyRow != null && Boolean.TRUE.equals(storedPolicyRow.get("IS_DEFAULT"))) {
					canUpdate = false;
			}
			// A non-boolean isDefault value makes this cast throw; savePolicyConfiguration catches
			// the exception and reports status false.
			if (requestJSON.has("isDefault") && (Boolean) requestJSON.get("isDefault")) {
					canUpdate = false;
			}
			if (canUpdate) {
				policyUpdate.setUpdateColumn("POLICY_NAME", policyName);
				policyUpdate.setUpdateColumn("POLICY_DESCRIPTION",
						requestJSON.get("policyDescription").toString());
			}
			policyUpdate.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());

			CommonUtil.getPersistence().update(policyUpdate);

			if (requestJSON.has("endpointsList")) {
				setEndpointsForPolicy(policyId, requestJSON.getJSONArray("endpointsList"));
			}

			if (requestJSON.has("groupsList")) {
				setGroupsForPolicy(policyId, requestJSON.getJSONArray("groupsList"));
			}

			// The non-default mappings must be deleted before updateCacheMapsAndTablesForPolicy
			// re-adds them; in the other order the freshly added rows would be removed.
			deletePreviousEntries("DspPolicyProfileMapping", "POLICY_ID", "IS_DEFAULT", policyId);
			deletePreviousEntries("DspPolicyIncidentMapping", "POLICY_ID", "IS_DEFAULT", policyId);
			deletePreviousEntries("DspPolicyFileCopyProfileMapping", "POLICY_ID", "IS_DEFAULT", policyId);
			deletePreviousEntries("DspPolicyBlockExeProfileMapping", "POLICY_ID", "IS_DEFAULT", policyId);
			deletePreviousEntries("DspEndpointPolicyRSProfileMapping", "POLICY_ID", "IS_DEFAULT", policyId);

			updateCacheMapsAndTablesForPolicy(policyId, requestJSON);
		}
		return returnMap;
	}

	/**
	 * isNew selects create or update. After the database writes, the policy cache is reloaded,
	 * then the device and group caches, then the profile caches, and finally
	 * updateConfigurationInEndpoint pushes the change to the collected devices. Returns "status"
	 * plus "ERROR_MESSAGE" on a duplicate name; any exception gives status false.
	 */
	public HashMap<String, Object> savePolicyConfiguration(JSONObject requestJSON) {
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		HashSet<Long> policyIdList = new HashSet<Long>();
		boolean status = true;
		try {
			HashSet<Long> devicesIdList;
			Long policyId = null;
			if (requestJSON.getBoolean("isNew")) {
				HashMap<String, Long> statusMap = saveNewPolicyConfiguration(requestJSON);
				if (statusMap.containsKey("ERROR_MESSAGE")) {
					returnMap.put("ERROR_MESSAGE", statusMap.get("ERROR_MESSAGE"));
					status = false;
				} else {
					policyId = statusMap.get("policyId");
				}
				
				policyIdList.add(policyId);
				
				PolicyCacheHandler.updatePolicyCache(policyIdList);

				devicesIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
						ConfigurationType.DEVICES);
				HashSet<Long> groupIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
						ConfigurationType.GROUP);
				
				DevicesCacheHandler.updateDevicesCache(devicesIdList);
				GroupCacheHandler.updateGroupsCache(groupIdList);
				// Members of the policy's groups are added only after the group cache is
				// refreshed, so they are pushed the new configuration too.
				devicesIdList.addAll(GroupCacheHandler.getEndpointsListForGroupList(groupIdList));

			} else {
				policyIdList.add(requestJSON.getLong("policyId"));
				
				// Device and group IDs are read from the cache before the edit, so endpoints and
				// groups dropped by it are still refreshed and pushed. Example: a policy on
				// devices {1,2} edited to {2,3} leaves devicesIdList as {1,2,3}.
				devicesIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
						ConfigurationType.DEVICES);
				HashSet<Long> groupIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
						ConfigurationType.GROUP);
				
				HashMap<String, Long> statusMap =  updatePolicyConfiguration(requestJSON);
				if (statusMap.containsKey("ERROR_MESSAGE")) {
					returnMap.put("ERROR_MESSAGE", statusMap.get("ERROR_MESSAGE"));
					status = false;
				}
				PolicyCacheHandler.updatePolicyCache(policyIdList);
				devicesIdList.addAll(PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
						ConfigurationType.DEVICES));
				groupIdList.addAll(PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
						ConfigurationType.GROUP));
				DevicesCacheHandler.updateDevicesCache(devicesIdList);
				GroupCacheHandler.updateGroupsCache(groupIdList);
				devicesIdList.addAll(GroupCacheHandler.getEndpointsListForGroupList(groupIdList));
				
			}
			
			// Runs after the policy cache reload, so the profile IDs it reads reflect the saved
			// mappings.
			updateCacheConsistency(devicesIdList, policyIdList);
			
			EndpointManager.getInstance().updateConfigurationInEndpoint(devicesIdList,ConfigurationType.DEVICES);
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "savePolicyConfiguration exception: ", ex);
			status = false;
		}
		returnMap.put("status", status);
		return returnMap;
	}

	}
