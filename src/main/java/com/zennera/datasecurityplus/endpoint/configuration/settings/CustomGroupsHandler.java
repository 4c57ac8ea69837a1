/*
 * Manages custom endpoint groups across the group details, group-endpoint mapping, group-policy
 * mapping and endpoint details tables, with the group id also written onto each endpoint details
 * row. saveGroupConfiguration validates the request and licensing before writing anything, then
 * creates or busy-marks the group, configures new computers, rewrites endpoint and policy
 * mappings, refreshes the device, group and policy caches, pushes configuration to the affected
 * endpoints, and finally clears the busy flag. deleteSelectedGroups runs the reverse path: it
 * busy-marks each deletable group, removes its endpoints and rows, and refreshes the same caches.
 * The IS_DONE column is the state those two flows share: false while a group is being changed.
 * Most lookup helpers swallow failures and return null, -1 or an empty collection instead of
 * throwing.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.DomainDetailsAPI;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.PolicyCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.ou.EndpointOUHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.constants.GROUP_ENDPOINT_ACTION;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state: every method reads or writes persistence directly, so the single
 * instance only gives callers a shared access point and a lock for saveGroupConfiguration.
 */
public class CustomGroupsHandler {
		
	/**
	 * volatile is what makes the double-checked locking below correct, so another thread never
	 * sees a reference to a half-built instance.
	 */
	private volatile static CustomGroupsHandler instance=null;
	
	public static CustomGroupsHandler getInstance(){ 
				
		// The unlocked check keeps later calls lock-free. The second check inside the lock stops
		// two threads that both passed the first check from creating two instances.
		if(instance==null) {
			synchronized (CustomGroupsHandler.class) {
				if(instance==null) {
					instance = new CustomGroupsHandler();				
				}
			}
		}		
		return instance;
	}
		
	/**
	 * Private, so getInstance is the only way to obtain the handler.
	 */
	private CustomGroupsHandler(){
		
	}
	
	private static final Logger LOGGER = Logger.getLogger(
			LoggerConstants.ENDPOINT_LOGGER.getValue());

	
	/**
	 * Returns the first DspGroupDetails row with this id. Any exception from the lookup yields
	 * null, which deleteSelectedGroups counts as a failed delete and saveGroupConfiguration lets
	 * through as editable.
	 */
	public Row getGroupRowForId(Long groupId) {
		
		try {
			Criteria groupIdCri = new Criteria(Column.getColumn("DspGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("DspGroupDetails", groupIdCri);
			return dataObject.getFirstRow("DspGroupDetails");
		}
		catch ( Exception e) {
			return null;
		}		
	}
	
	/**
	 * Two lookups: the endpoint's mapping row, then that row's group. If the endpoint has several
	 * mapping rows, only the first is used. A failure at either step returns null.
	 */
	public Row getGroupRowForEndpoint(Long endPointId) {
		
		try {
			Criteria endpointCri = new Criteria(Column.getColumn("DspGroupEndpointMapping", "ENDPOINT_ID"), endPointId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("DspGroupEndpointMapping", endpointCri);
			return getGroupRowForId((Long) dataObject.getFirstRow("DspGroupEndpointMapping").get("GROUP_ID"));
		}
		catch ( Exception e) {
			return null;
		}		
	}

	/**
	 * If several groups share the name, the id of the first row read is returned. Any failure,
	 * including a missing row, gives -1.
	 */
	public long getGroupIdForName(String groupName) {
		
		try {
			Criteria groupIdCri = new Criteria(Column.getColumn("DspGroupDetails", "GROUP_NAME"), groupName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("DspGroupDetails", groupIdCri);
			return (Long) dataObject.getFirstRow("DspGroupDetails").get("GROUP_ID");
		}
		catch ( Exception e) {
			return -1;
		}		
	}

	/**
	 * A new group starts with IS_DONE false, so it counts as busy until saveGroupConfiguration
	 * marks it done at the end of a save. The generated GROUP_ID is read back from the same data
	 * object after the add. On failure the error is logged and -1 is returned.
	 */
	public long addGroup(String groupName, String groupDescription, long sourceId) {

		try {
			DataObject dObj = new WritableDataObject();
			Row row = new Row("DspGroupDetails");
			row.set("GROUP_NAME", groupName);
			row.set("DESCRIPTION", groupDescription);
			row.set("SOURCE_ID", sourceId);
			row.set("IS_DONE", false);			
			dObj.addRow(row);
			CommonUtil.getPersistence().add(dObj);
			LOGGER.log(Level.INFO,"addGroup done for {0} : {1}",new Object[]{groupName,sourceId});
			return (long)dObj.getFirstRow("DspGroupDetails").get("GROUP_ID");
		}
		catch ( Exception e) {
			LOGGER.log(Level.SEVERE,"addGroup exception ",e);
			return -1;
		}
	}
	
	/**
	 * A null name or description leaves that column unchanged, while STATUS_MESSAGE and IS_DONE
	 * are written on every call. For example, updateGroup(5, null, null, true) only resets the
	 * message and marks group 5 done. Errors are logged rather than thrown, so the cleanup paths
	 * can call this without another try block.
	 */
	public void updateGroup(long groupId, String groupName, String groupDescription, boolean isDone) {

		try {
			UpdateQuery updateQuery=new UpdateQueryImpl("DspGroupDetails");
			updateQuery.setCriteria(new Criteria(new Column("DspGroupDetails","GROUP_ID"),groupId, QueryConstants.EQUAL));
			if(groupName!=null) {
				updateQuery.setUpdateColumn("GROUP_NAME",groupName);
			}
			if(groupDescription!=null) {
				updateQuery.setUpdateColumn("DESCRIPTION",groupDescription);
			}
			updateQuery.setUpdateColumn("STATUS_MESSAGE", "-");
			updateQuery.setUpdateColumn("IS_DONE", isDone);
			CommonUtil.getPersistence().update(updateQuery);
			LOGGER.log(Level.INFO,"updateGroup done for {0} : {1} : {2}",new Object[]{groupId,groupName,isDone});
		}
		catch ( Exception e) {
			LOGGER.log(Level.SEVERE,"updateGroup exception ",e);
		}
	}

	/**
	 * Reads endpoint ids from the mapping table, not from DspEndpointDetails as the two methods
	 * below do. On any failure it returns whatever has been collected so far, possibly empty.
	 */
	public HashSet<Long> getEndpointsIdForGroup(HashSet<Long> groupIds){
		
		Row endPointListRow=null;
		HashSet<Long> endPointList = new HashSet<Long>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspGroupEndpointMapping", 
					"GROUP_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN);
			DataObject endPointListObject = CommonUtil.getPersistence().get("DspGroupEndpointMapping", criteria);
			Iterator iterator = endPointListObject.getRows("DspGroupEndpointMapping");
			while(iterator.hasNext()){
				endPointListRow=(Row) iterator.next();
				endPointList.add(endPointListRow.getLong("ENDPOINT_ID"));
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"getEndpointsIdForGroup exception ",e);
		}
		return endPointList;
	}
	
	/**
	 * An empty id set skips the query and returns an empty map. Keys are ENDPOINT_ID values.
	 * Values are the full endpoint rows, whose ENDPOINT_NAME and GROUP_ID deleteSelectedGroups
	 * reads for its audit entries.
	 */
	public HashMap<Long, Row> getEndpointMapForGroup(HashSet<Long> groupIds){
		
		Row endPointRow=null;
		HashMap<Long, Row> toBeDeletedEndpoints = new HashMap<Long, Row>();
		if(groupIds.size()>0) {
			try {
				Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", 
						"GROUP_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN);
				DataObject endPointListObject = CommonUtil.getPersistence().get("DspEndpointDetails", criteria);
				
				Iterator iterator = endPointListObject.getRows("DspEndpointDetails");
				while(iterator.hasNext()){
					endPointRow = (Row) iterator.next();							
					toBeDeletedEndpoints.put(endPointRow.getLong("ENDPOINT_ID"), endPointRow);					
				}			
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,"getEndpointMapForGroup exception ",e);
			}
		}
		return toBeDeletedEndpoints;
	}
	
	/**
	 * Collects OBJECT_GUID values of endpoints whose GROUP_ID is in the set. Duplicate GUIDs
	 * collapse, and a failure leaves the set partly filled or empty.
	 */
	public HashSet<String> getEndpointGuidListForGroup(HashSet<Long> groupIds){

		Row endPointListRow = null;
		HashSet<String> endPointList = new HashSet<String>();	
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", 
					"GROUP_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN);
			DataObject endPointListObject = CommonUtil.getPersistence().get("DspEndpointDetails", criteria);
			Iterator iterator = endPointListObject.getRows("DspEndpointDetails");
			while(iterator.hasNext()){
				endPointListRow = (Row) iterator.next();								
				endPointList.add(endPointListRow.getString("OBJECT_GUID"));
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"getEndpointGuidListForGroup error ",e);
		}
		return endPointList;
	}
	
	/**
	 * Does nothing for an empty endpoint list. ADD also needs a group id. DELETE with a null group
	 * id removes every mapping row of the listed endpoints, whatever group they belong to, while a
	 * given id limits it to that group. Persistence errors propagate to the caller.
	 */
	public void groupEndpointAction(Long groupId, HashSet<Long> endpointIdList,
			GROUP_ENDPOINT_ACTION group_endpoint_action) throws DataAccessException {
		
		LOGGER.log(Level.INFO,"groupEndpointAction {0} : {1} : {2}",new Object[]{groupId,endpointIdList,group_endpoint_action});
		
		if(endpointIdList.isEmpty()) {
			return;
		}
	
		switch (group_endpoint_action) {
		
			case ADD:
				if(groupId==null) {
					return;
				}
				// All mapping rows go into one data object so they are written by a single add
				// call.
				DataObject dObj = new WritableDataObject();
				for(Long endpointId:endpointIdList) {
					Row row = new Row("DspGroupEndpointMapping");
					row.set("ENDPOINT_ID",endpointId);
					row.set("GROUP_ID", groupId);				
					dObj.addRow(row);
					LOGGER.log(Level.FINE,"Row "+row+" Added");
				}
				CommonUtil.getPersistence().add(dObj);
				// Keeps DspEndpointDetails.GROUP_ID in step with the mapping table just written.
				Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointIdList.toArray(new Long[0]), QueryConstants.IN);
				UpdateQuery updateQuery=new UpdateQueryImpl("DspEndpointDetails");
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("GROUP_ID", groupId);
				CommonUtil.getPersistence().update(updateQuery);
			break;
	
			case DELETE:
				// DELETE touches only the mapping table and leaves DspEndpointDetails.GROUP_ID as
				// it was. In saveGroupConfiguration the ADD that follows rewrites that column.
				Criteria deleteCriteria = new Criteria(Column.getColumn("DspGroupEndpointMapping", "ENDPOINT_ID"), endpointIdList.toArray(new Long[0]), QueryConstants.IN);
				if(groupId!=null) {
					deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("DspGroupEndpointMapping", "GROUP_ID"), groupId,QueryConstants.EQUAL));
				}
				CommonUtil.getPersistence().delete(deleteCriteria); 
			break;
		}
	}

	/**
	 * Returns a map with the single key "selectedDomainOnly", describing the group's source as
	 * either a domain or workgroup workstations. Any failure is logged and an empty map is
	 * returned.
	 */
	public HashMap<String,HashMap<String,Object>> getDomainDetailsForGroup(Long groupId){
		
		AdapterI18NBase rb = I18NUtils.getInstance();
		HashMap<String, HashMap<String,Object>> selectedDomainOnlyObject = new HashMap<String,HashMap<String,Object>>();
		try {
			HashMap<String,Object> selectedDomainOnly = new HashMap<String,Object>();
			Criteria domainCri = new Criteria(Column.getColumn("DspGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			// Going through String.valueOf and parseLong accepts whatever numeric type SOURCE_ID
			// holds. A null value makes parseLong throw, which lands in the catch below.
			long sourceId = Long.parseLong(String.valueOf(CommonUtil.getPersistence().get("DspGroupDetails", domainCri).getFirstRow("DspGroupDetails").get("SOURCE_ID")));
			String domainName;
			// A source id of -1 marks a group of workgroup workstations
			if (sourceId == -1) {
				// For a workgroup group, the real source id is taken from the group's first
				// endpoint row. A group with no endpoints fails here and gets the empty result.
				sourceId = getWorkGroupSourceID(groupId);
				domainName = rb.getString("fap.common.workgroup_workstations");
				selectedDomainOnly.put("Object_Class", "Workgroup");
				selectedDomainOnly.put(EndpointConstants.WORKGROUP_WORKSTATION_ID, "87718783");
			} else {
				Criteria domainNameCri = new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
				domainName = (String) CommonUtil.getPersistence().get("DspSources", domainNameCri).getFirstRow("DspSources").get("SOURCE_NAME");
				selectedDomainOnly.put("Object_Class","Domain");
			}
			// OBJECT_ID holds the resolved source id, so for a workgroup group it is the
			// endpoint's source rather than -1.
			selectedDomainOnly.put("OBJECT_ID",sourceId);
			selectedDomainOnly.put("defaultRiskAnalysisServer",null);
			selectedDomainOnly.put("OBJECT_NAME",domainName);
			selectedDomainOnly.put("IS_DEFAULT",false);
			selectedDomainOnly.put("defaultFileAnalysisServer",null);
			selectedDomainOnlyObject.put("selectedDomainOnly", selectedDomainOnly);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception getting domain details for group id "+groupId,ex);
		}
		return selectedDomainOnlyObject;
	}
	
	/**
	 * Returns the names of the groups linked to the policy, or every group name when policyId is
	 * null. Each mapping row costs one extra lookup. An error midway returns the names gathered so
	 * far.
	 */
	ArrayList<String> getGroupsForPolicy(Long policyId){
		
		ArrayList<String> groupsForPolicy = new ArrayList<String>();
		try{
			if(policyId!=null){
				Criteria criteria = (new Criteria(Column.getColumn("DspGroupPolicyMapping","POLICY_ID"),policyId,QueryConstants.EQUAL));
				Iterator<?> iterator = CommonUtil.getPersistence().get("DspGroupPolicyMapping", criteria).getRows("DspGroupPolicyMapping");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					long groupId = (long)row.get("GROUP_ID");
					Criteria criteriaGroup = (new Criteria(Column.getColumn("DspGroupDetails","GROUP_ID"),groupId,QueryConstants.EQUAL));
					groupsForPolicy.add((String)CommonUtil.getPersistence().get("DspGroupDetails", criteriaGroup).getFirstRow("DspGroupDetails").get("GROUP_NAME"));
				}
			}
			else{
				// The cast selects the Criteria overload of get, and a null criteria reads every
				// row of the table.
				Iterator<?> iterator = CommonUtil.getPersistence().get("DspGroupDetails",(Criteria)null).getRows("DspGroupDetails");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					groupsForPolicy.add((String)row.get("GROUP_NAME"));
				}
			}
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"getGroupListForEndpoint exception: ",ex);
		}
		return groupsForPolicy;
	}
	
	/**
	 * Same lookup as getGroupsForPolicy but keyed by group name. If two groups share a name, the
	 * id put last wins.
	 */
	HashMap<String,Long> getGroupNameIdMapForPolicy(Long policyId){

		HashMap<String,Long> groupIdNameMapForPolicy = new HashMap<String,Long>();
		try{
			if(policyId==null) {
				Iterator<?> iterator = CommonUtil.getPersistence().get("DspGroupDetails",(Criteria)null).getRows("DspGroupDetails");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					long groupId = (long)row.get("GROUP_ID");
					String groupName = (String)row.get("GROUP_NAME");
					groupIdNameMapForPolicy.put(groupName,groupId);
				}
			}
			else {
				Criteria criteria = (new Criteria(Column.getColumn("DspGroupPolicyMapping","POLICY_ID"),policyId,QueryConstants.EQUAL));
				Iterator<?> iterator = CommonUtil.getPersistence().get("DspGroupPolicyMapping", criteria).getRows("DspGroupPolicyMapping");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					long groupId = (long)row.get("GROUP_ID");
					Criteria criteriaGroup = (new Criteria(Column.getColumn("DspGroupDetails","GROUP_ID"),groupId,QueryConstants.EQUAL));
					String groupName = (String)CommonUtil.getPersistence().get("DspGroupDetails", criteriaGroup).getFirstRow("DspGroupDetails").get("GROUP_NAME");
					groupIdNameMapForPolicy.put(groupName,groupId);
				}
			}
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"getGroupNameIdMapForPolicy exception: ",ex);
		}
		return groupIdNameMapForPolicy;
	}
	
	/**
	 * Every selected id counts as either a success or a failure. STATUS turns "false" only when an
	 * exception escapes the loop or the cleanup, and the counts up to that point are still
	 * returned; the groups marked busy by then are marked done again.
	 */
	public HashMap<String, Object> deleteSelectedGroups(JSONObject requestJSON){
		
		LOGGER.log(Level.INFO,"deleteSelectedGroups started... {0}",requestJSON);
		HashMap<String, Object> responseMap = new HashMap<String,Object>();
		String status = "true";
		long success = 0;
		long fail = 0;
		HashMap<Long,String> groupsMap = new HashMap<Long,String>();
		try {
			// A request without selectionList throws here, and the outer catch returns STATUS
			// "false" with both counts at zero.
			JSONArray selectionList = requestJSON.getJSONArray("selectionList");			

			HashSet<Long> groupList = new HashSet<Long>();
			
			for(int i = 0;i<selectionList.length();i++) {
				
				Long groupId = selectionList.getLong(i);
				Row groupRow = getGroupRowForId(groupId);

				// Only a group that exists and is not busy (IS_DONE true) is deleted. For example,
				// selecting [3, 7] where 7 is mid-save gives SuccessCount 1 and FailCount 1.
				if(groupRow!=null && groupRow.getBoolean("IS_DONE")) {
					
					String groupName = groupRow.getString("GROUP_NAME");
					LOGGER.log(Level.INFO,"deleteSelectedGroups is_done true. So deleting {0} : {1}",new Object[] {groupId,groupName});
					// groupsMap serves two uses: the catch below restores IS_DONE for these ids,
					// and the device audit entries look up group names in it.
					groupsMap.put(groupId, groupName);
					// Marking the group busy before anything is removed makes a concurrent
					// saveGroupConfiguration on it refuse to run.
					updateGroup(groupId, null, null, false);
				EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.GROUP,
						EndpointTechnicianAction.DELETE, true, false,
						(HttpServletRequest) requestJSON.get("HTTP_REQUEST"), groupName);
				
				// The OU mapping of each group is removed before its endpoints are deleted.
				if(GroupCacheHandler.isOUGroup(groupId)) {
					EndpointOUHandler.getInstance().deleteOUGroupMapping(groupId, GroupCacheHandler.getOUIdListForGroup(groupId));
				}	
				
				groupList.add(groupId);
				success++;
				}
				else {					
					LOGGER.log(Level.WARNING,"deleteSelectedGroups is_done false! So delete failed for {0}",groupId);
					if(groupRow != null) {
						EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.GROUP,
								EndpointTechnicianAction.DELETE, false, false,
								(HttpServletRequest) requestJSON.get("HTTP_REQUEST"), groupRow.getString("GROUP_NAME"));
					}
					fail++;
				}
			}
			
			if(groupList.size()>0) {
				
				// The endpoints to delete are found through DspEndpointDetails.GROUP_ID, not
				// through the mapping table.
				HashMap<Long, Row> toBeDeletedEndpoints = getEndpointMapForGroup(groupList);
				LOGGER.log(Level.INFO,"deleteSelectedGroups toBeDeletedEndpoints : {0} : {1}",new Object[] {groupList,toBeDeletedEndpoints.keySet()});
				
				// Audit logging has its own try block, so a logging failure does not stop the
				// deletion.
				try {
					for (Map.Entry<Long, Row> entry : toBeDeletedEndpoints.entrySet()) {						
						Row enpRow = entry.getValue();
						EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,
								EndpointTechnicianAction.DELETE, true, false,
								(HttpServletRequest) requestJSON.get("HTTP_REQUEST"), enpRow.getString("ENDPOINT_NAME"),
								groupsMap.get(enpRow.getLong("GROUP_ID")));
					}
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Exception for GROUP delete technician ",e);	
				}
				
				// The ids returned here receive the configuration push at the end, after the group
				// rows are deleted and the caches refreshed.
				HashSet<Long> updateSet = EndpointManager.getInstance().deleteEndpointForGroup(toBeDeletedEndpoints, groupList);
				
				// Group rows are deleted only after their endpoints have been handled.
				Criteria cri = new Criteria(Column.getColumn("DspGroupDetails", "GROUP_ID"), groupList.toArray(new Long[0]), QueryConstants.IN);
				CommonUtil.getPersistence().delete(cri);
				
				DevicesCacheHandler.updateDevicesCache(null);
				PolicyCacheHandler.updatePolicyCache(null); 				
				GroupCacheHandler.removeGroupFromCache(groupList);
				
				EndpointManager.getInstance().updateConfigurationInEndpoint(updateSet, ConfigurationType.DEVICES);
			}		
		}catch ( Exception ex) {
			LOGGER.log(Level.SEVERE,"delete groups exception: ",ex);
			status = "false";
			// Resets IS_DONE for every group marked busy so far. For a group whose row is already
			// deleted, the update matches nothing.
			for(Long groupId : groupsMap.keySet()) {
				updateGroup(groupId, null, null, true);
			}
		}
		
		responseMap.put("STATUS",status);
		responseMap.put("SuccessCount",success);
		responseMap.put("FailCount",fail);
		LOGGER.log(Level.INFO,"deleteSelectedGroups finished... {0}",responseMap);
		return responseMap;
	}
	
	/**
	 * Replaces the group's policy links: existing rows are deleted, then one row is added per
	 * checked entry. For example, [{policyId:4,isChecked:true},{policyId:9,isChecked:false}]
	 * leaves a single (group, 4) row. An empty or all-unchecked array leaves the group with no
	 * policy links.
	 */
	public void updateGroupPolicyMap(Long groupId, JSONArray policyArray) throws DataAccessException, JSONException {

		DataObject mapObject = new WritableDataObject();

		SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("DspGroupPolicyMapping"));
		Criteria criteria = new Criteria(Column.getColumn("DspGroupPolicyMapping", "GROUP_ID"), groupId,
				QueryConstants.EQUAL);
		policyQuery.setCriteria(criteria);
		policyQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject prevMapObject = CommonUtil.getPersistence().get(policyQuery);
		// The delete is issued only when mapping rows already exist.
		if (!prevMapObject.isEmpty()) {
			CommonUtil.getPersistence().delete(criteria);
		}

		for (int i = 0; i < policyArray.length(); i++) {

			JSONObject policyObject = policyArray.getJSONObject(i);
			boolean isChecked = policyObject.getBoolean("isChecked");
			if (isChecked) {
				Long policyId = policyObject.getLong("policyId");
				Row mapRow = new Row("DspGroupPolicyMapping");
				mapRow.set("GROUP_ID", groupId);
				mapRow.set("POLICY_ID", policyId);
				mapObject.addRow(mapRow);
			}
		}

		CommonUtil.getPersistence().add(mapObject);
	}
		
	/**
	 * synchronized makes saves on the shared instance run one at a time. Every early return before
	 * the group is created or busy-marked happens before any write, so no IS_DONE restore is
	 * needed on those paths.
	 */
	public synchronized HashMap<String, Object> saveGroupConfiguration(JSONObject requestJSON) {
		
		LOGGER.log(Level.INFO,"saveGroupConfiguration started {0}",requestJSON.toString());
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		
		// OU-based groups are handled entirely by the OU handler, and none of the busy-flag logic
		// below applies to them.
		if(requestJSON.getBoolean("isOUCheck")) {
			returnMap =  EndpointOUHandler.getInstance().completeOUAddUpdateHandler(requestJSON);
			LOGGER.log(Level.INFO,"saveGroupConfiguration OU finished {0}",returnMap.toString());
			return returnMap;
		}
		
		boolean status = true;
		boolean isNew = false;
		long groupId = -1;
		long domainId = -1;
		String groupName = null;
		String groupDescription = null;
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		HashSet<Long> newEndPointList = new HashSet<>();	
		long configFail = 0;
		
		HashSet<Long> groupIds = new HashSet<>();
		try {
			
			EndpointLicensingHandler licensingHandler = EndpointLicensingHandler.getInstance();
			
			isNew = requestJSON.getBoolean("isNew");
			if(!isNew) {			
				groupId = requestJSON.getLong("groupId");
				Row groupRow = getGroupRowForId(groupId);				
				// IS_DONE works as a busy flag: a group whose previous save has not finished is
				// refused here. Saves run one at a time, so two saves never pass this check together.
				// A missing row (null) passes and is treated as editable.
				if(groupRow!=null && !groupRow.getBoolean("IS_DONE")) {
					returnMap.put("SUCCESS", false);
					LOGGER.log(Level.SEVERE,"saveGroupConfiguration is_done : false {0}",returnMap.toString());
					return returnMap;
				}
				groupIds.add(groupId);
			}
			
			domainId = requestJSON.getLong("domainId");
	
			HashSet<String> toBeDeletedEndPointGuidList = new HashSet<String>();
			// The same GUID set object is handed to getComputerEndpointObject and then to
			// processLicensing, so anything the first call leaves in it reaches the second.
			DataObject compEnpObject =  CommonUtil.getPersistence().get(licensingHandler.getComputerEndpointObject(domainId, requestJSON,true,toBeDeletedEndPointGuidList));
			
			// If the query finds no computer rows, the save fails before anything is written.
			if (compEnpObject.size("DspComputerGeneralDetails") < 1) {
				returnMap.put("SUCCESS", false);
				LOGGER.log(Level.SEVERE,"saveGroupConfiguration failed since no workstations {0}",returnMap.toString());
				return returnMap;
			}			
			// resultMap supplies licenseMap, toBeDeletedEndpoints, newComps, disabledEndpoints and
			// noActionEndpoints, all of which are read further down.
			resultMap = licensingHandler.processLicensing(compEnpObject,true,toBeDeletedEndPointGuidList);
			
			HashMap<String,Object> licenseMap = (HashMap) resultMap.get("licenseMap");
			// When licensing refuses, its whole map is copied into the response so the caller
			// receives the details.
			if(!(boolean)licenseMap.get("canConfigure")) {
				returnMap.put("SUCCESS", false);
				returnMap.putAll(licenseMap);
				LOGGER.log(Level.SEVERE,"saveGroupConfiguration license failed {0}",returnMap.toString());
				return returnMap;
			}
			
			// A missing groupName throws and is caught below. The description stays null when
			// absent, so an edit without one keeps the stored description.
			groupName = requestJSON.get("groupName").toString();
			if(requestJSON.has("groupDescription")) {
				groupDescription = requestJSON.get("groupDescription").toString();
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception 1 ",e);
			returnMap.put("SUCCESS", false);
			return returnMap;
		}
		
		if(!isNew) {
			try {
				// Renames the group and marks it busy. It then drops any OU mapping and deletes
				// the endpoints licensing listed for removal. The ids returned by that delete join
				// newEndPointList so they get the configuration push at the end.
				updateGroup(groupId, groupName, groupDescription, false);
				
				if(GroupCacheHandler.isOUGroup(groupId)) {
					EndpointOUHandler.getInstance().deleteOUGroupMapping(groupId, GroupCacheHandler.getOUIdListForGroup(groupId));
				}				
				HashMap<Long, Row> toBeDeletedEndpoints = (HashMap<Long, Row>) resultMap.get("toBeDeletedEndpoints");						
				HashSet<Long> updateSet = EndpointManager.getInstance().deleteEndpointForGroup(toBeDeletedEndpoints, groupIds);
				
				newEndPointList.addAll(updateSet);				
			}
			catch ( Exception e) {
				LOGGER.log(Level.SEVERE,"Exception 2 ",e);
				// Restores IS_DONE so a failed edit does not leave the group stuck busy.
				updateGroup(groupId, null, null, true);
				returnMap.put("SUCCESS", false);
				return returnMap;
			}
		}
		else {							
			// For a new group the domain id is stored as SOURCE_ID. addGroup returns -1 on
			// failure, and the save then stops before any endpoint is configured.
			groupId = addGroup(groupName,groupDescription,domainId);
			if(groupId == -1) {
				returnMap.put("SUCCESS", false);
				return returnMap;
			}
			groupIds.add(groupId);
		}
		
		try {
			 
			String domainName;
			// Uses the domain name from the request when present, otherwise looks it up by
			// domainId.
			if(requestJSON.has("domainName")) {
				domainName = requestJSON.get("domainName").toString();
			}
			else {
				domainName = DomainDetailsAPI.getDomainName(requestJSON.getLong("domainId"));
			}
			
			ArrayList<Row> newComps = (ArrayList<Row>) resultMap.get("newComps");						
			HashMap<Long, Row> disabledEndpoints = (HashMap<Long, Row>) resultMap.get("disabledEndpoints");			
			HashMap<Long, Row> noActionEndpoints = (HashMap<Long, Row>) resultMap.get("noActionEndpoints");
			
			HashSet<Long> toBeMappedIds = new HashSet<>();
			HashSet<Long> toBeUnMappedIds = new HashSet<>();
			
			
			// Each new computer is configured on its own. A failure only raises configFail and
			// does not stop the loop, and the outer try also keeps a failed audit write from
			// stopping it.
			for (Row compRow : newComps) {
				try {
					String enpName = compRow.getString("NAME");
					
					boolean isSuccess = true;
					try {
					
						long startTime = System.nanoTime();
						
						JSONObject endpointDetails = EndpointLicensingHandler.getInstance().putCommonDataFromRowToObject(compRow, domainId, domainName);
						endpointDetails.put("IS_WORKSTATION",false);
						
						HashMap<Object, Object> installMap = EndpointManager.getInstance().configureEndpoint(endpointDetails);
						
						// Only a successful install contributes an endpoint id, taken from the
						// returned ROW, to the mapping and push sets.
						boolean enpStatus = (boolean) installMap.get("SUCCESS");
						
						if(enpStatus){
							
							Row enpRow = (Row) installMap.get("ROW");
							long endpointId = enpRow.getLong("ENDPOINT_ID");
							newEndPointList.add(endpointId);
							
							toBeMappedIds.add(endpointId);
						}
						else{
							configFail++;
							isSuccess = false;
						}
						
						long endTime = System.nanoTime();
						long elapsedTime = endTime - startTime;
						// Converts nanoseconds to seconds for the log, so 2_500_000_000 ns becomes
						// 2.5.
						double seconds = (double) elapsedTime / 1_000_000_000.0;
						
						LOGGER.log(Level.INFO,"Endpoint {0} took {1} seconds for Group {2} : {3}... Status : {4}",new Object[]{enpName,seconds,groupId,groupName,enpStatus});
					}
					catch ( Exception e) {
						isSuccess = false;
						configFail++;
						LOGGER.log(Level.SEVERE,"Exception for GROUP " + enpName,e);
					}

					EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,
							EndpointTechnicianAction.ADD, isSuccess, false,
							(HttpServletRequest) requestJSON.get("HTTP_REQUEST"), enpName, "dsp.endpoint.select_workstation",
							groupName);
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Exception for GROUP newComps ",e);					
				}
								
			}
			
			if(disabledEndpoints.size()>0) {
				
				try {
					for (Map.Entry<Long, Row> entry : disabledEndpoints.entrySet()) {
						Row enpRow = entry.getValue();
						Long enpId = entry.getKey();
						
						// A null GROUP_ID only needs a new mapping. A different group needs the
						// old mapping removed and a new one added: for group 5, an endpoint in
						// group 3 goes into both sets. Comparing Long with long unboxes, so values
						// are compared, and an endpoint already in this group is left alone.
						Long tempGroupId = enpRow.getLong("GROUP_ID");
						if(tempGroupId==null) {
							toBeMappedIds.add(enpId);
						}
						else if(tempGroupId!=groupId) {
							toBeUnMappedIds.add(enpId);
							toBeMappedIds.add(enpId);
						}
						
						EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,
								EndpointTechnicianAction.UPDATE, true, false,
								(HttpServletRequest) requestJSON.get("HTTP_REQUEST"), enpRow.getString("ENDPOINT_NAME"),
								"dsp.endpoint.select_workstation", groupName);
					}
					
				// Every disabled endpoint gets the configuration push, whether or not its mapping
				// changed.
				HashSet<Long> enpIds = new HashSet<>(disabledEndpoints.keySet());
					newEndPointList.addAll(enpIds);
					LOGGER.log(Level.INFO,"For disabled Endpoints {0} updated cache...",new Object[]{enpIds});
				}
				catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Exception for GROUP disabledEndpoints ",e);
				}
			}
			
			// Same mapping rules as the disabled endpoints above.
			if(noActionEndpoints.size()>0) {
				
				try {
					for (Map.Entry<Long, Row> entry : noActionEndpoints.entrySet()) {
						Row enpRow = entry.getValue();
						Long enpId = entry.getKey();
						
						Long tempGroupId = enpRow.getLong("GROUP_ID");
						if(tempGroupId==null) {
							toBeMappedIds.add(enpId);
						}
						else if(tempGroupId!=groupId) {
							toBeUnMappedIds.add(enpId);
							toBeMappedIds.add(enpId);
						}
						
						EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,
								EndpointTechnicianAction.UPDATE, true, false,
								(HttpServletRequest) requestJSON.get("HTTP_REQUEST"), enpRow.getString("ENDPOINT_NAME"),
								"dsp.endpoint.select_workstation", groupName);
					}
					
				HashSet<Long> enpIds = new HashSet<>(noActionEndpoints.keySet());
					newEndPointList.addAll(enpIds);
					LOGGER.log(Level.INFO,"For noAction Endpoints {0} updated cache...",new Object[]{enpIds});
				}
				catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Exception for GROUP noActionEndpoints ",e);
				}
			}
			
			// Unmapping has to come first: a DELETE with a null group removes every mapping row of
			// those endpoints, so running it after the ADD would erase the rows just written.
			groupEndpointAction(null, toBeUnMappedIds, GROUP_ENDPOINT_ACTION.DELETE);			
			groupEndpointAction(groupId, toBeMappedIds, GROUP_ENDPOINT_ACTION.ADD);

			// A request without policies throws here, which sends the save to the catch with
			// SUCCESS false.
			updateGroupPolicyMap(groupId, requestJSON.getJSONArray("policies"));

			EndpointManager.getInstance().updateConfiguredComputersList(false); 

			// Caches are refreshed before the configuration push and before the busy flag is
			// cleared.
			DevicesCacheHandler.updateDevicesCache(null);			  
			GroupCacheHandler.updateGroupsCache(null);
			PolicyCacheHandler.updatePolicyCache(null);
			
			EndpointManager.getInstance().updateConfigurationInEndpoint(newEndPointList, ConfigurationType.DEVICES);	
			
			updateGroup(groupId, null, null, true);
		}
		catch (Exception e) {
			status = false;
			// On failure the busy flag is still cleared, and the response below still reports the
			// endpoint count.
			updateGroup(groupId, null, null, true);
			LOGGER.log(Level.SEVERE,"saveGroupConfiguration exception : ",e);
		}
		

		returnMap.put("SUCCESS",status);	
		// SuccessCount is the number of endpoint rows that now carry this group id, not the number
		// configured by this call. ConfigFailCount is present only when at least one install
		// failed.
		returnMap.put("SuccessCount",getEnpCountForGroup(groupId));
		if(configFail>0) {
			returnMap.put("ConfigFailCount", configFail);
		}
		LOGGER.log(Level.INFO,"saveGroupConfiguration finished {0}",returnMap.toString());
		return returnMap;
	}
	
	/**
	 * Returns the SOURCE_ID of the first endpoint row in the group. A group with no endpoint rows
	 * makes this fail instead of returning null.
	 */
	public static Long getWorkGroupSourceID(Long groupId) throws DataAccessException {
		
		Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", 
				"GROUP_ID"), groupId, QueryConstants.EQUAL);
		return (Long)CommonUtil.getPersistence().get("DspEndpointDetails",criteria).getFirstRow("DspEndpointDetails").get("SOURCE_ID");
	}
	
	/**
	 * Returns an empty set when the group has no policy links or the lookup fails. The isEmpty
	 * check skips iterating over an empty result.
	 */
	public static HashSet<Long> getPolicyIdListForGroup(Long groupId) {
		HashSet<Long> policyIds = new HashSet<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("DspGroupPolicyMapping",
					new Criteria(Column.getColumn("DspGroupPolicyMapping", "GROUP_ID"), groupId,
							QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("DspGroupPolicyMapping");
				while (iterator.hasNext()) {
					Row tempMapRow = (Row) iterator.next();
					Long policyId = tempMapRow.getLong("POLICY_ID");
					policyIds.add(policyId);
				}
			}			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"getPolicyIdListForGroup exception: ", e);
		}
		return policyIds;
	}
	
	/**
	 * Counts ENDPOINT_ID values on endpoint details rows with this GROUP_ID. There is no try block
	 * here, so any error from the count reaches the caller.
	 */
	public int getEnpCountForGroup(Long groupId) {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("DspEndpointDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(new Column("DspEndpointDetails", "ENDPOINT_ID").count());
		return QueryUtil.getCount(selectQuery);
	}

}
