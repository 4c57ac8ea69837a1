/*
 * Manages configured endpoint devices: listing and counting them for a paged table, enabling,
 * disabling and deleting them, and saving their configuration with policy mappings. Persistence
 * goes through CommonUtil.getPersistence() against the DspEndpointDetails,
 * DspEndpointPolicyMapping, DspGroupPolicyMapping and DspComputerGeneralDetails tables.
 * EndpointManager's in-memory configured-computer rows are kept in step with those writes. Each
 * write path ends the same way: it writes to the database, rebuilds the device, group and policy
 * caches with null arguments, then calls EndpointManager.updateConfigurationInEndpoint for the
 * affected ids. Callers reach the single shared instance through getInstance().
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.objects.agent.AgentStatus;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.fap.common.server.DomainDetailsAPI;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.PolicyCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointAutoInstallManager;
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
import org.json.JSONObject;

/**
 * Singleton with no instance state besides the logger, so the one instance can be shared by all
 * request threads.
 */
public class EndpointDevicesHandler {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Volatile so that a thread reading a non-null value in the unsynchronized first check also
     * sees a fully constructed object.
     */
    private volatile static EndpointDevicesHandler instance = null;
    
    /**
     * Double-checked locking: the outer check avoids taking the class lock on every call, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static EndpointDevicesHandler getInstance() {
        if (EndpointDevicesHandler.instance == null) {
            synchronized (EndpointDevicesHandler.class) {
                if (EndpointDevicesHandler.instance == null) {
                    EndpointDevicesHandler.instance = new EndpointDevicesHandler();
                }
            }
        }
        return EndpointDevicesHandler.instance;
    }

    /**
     * Private so getInstance() is the only way to obtain the handler.
     */
    private EndpointDevicesHandler() {
    }
    
    /**
     * Checks if Endpoint is configured
     * @return boolean isEndpointConfigured
     */
    public boolean isEndpointConfigured(){
        // Stays false when the lookup throws, so a database error reads as "not configured" rather
        // than reaching the caller.
        boolean configured = false;
        try{
            // Fetches every DspEndpointDetails row with a null criteria; any row at all counts as
            // configured.
            DataObject endpointObject = CommonUtil.getPersistence().get("DspEndpointDetails", (Criteria)null);
            if(!endpointObject.isEmpty()){
                configured = true;
            }
        }
        catch(DataAccessException e){
            LOGGER.log(Level.SEVERE, "Exception checking isEndpointConfigured: ",e);
        }
        return configured;
    }
    
    /**
     * Get the DNS Name of the server from the common name
     * @param serverName common name of the server
     * @return DNS name
     */
    public String getServerFQDN(String serverName) {
    	try {
    		// Matches DspComputerGeneralDetails on COMMON_NAME using comparator code 2 from the
    		// query API, and reads only the first matching row.
    		Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "COMMON_NAME"), serverName, 2);
    		DataObject dataObject = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
    		Row row = dataObject.getFirstRow("DspComputerGeneralDetails");
    		return (String) row.get("DNS_NAME");
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
     	return null;
    }
    
    /**
     * Get list of endpoint guid
     * @param policyId policy id
     * @return list of guid
     */
    public ArrayList<String> getEndpointListForPolicy(Long policyId){
        // Returned even when a query fails, so the caller may get an empty or partial list instead
        // of an exception.
        ArrayList<String> guidList = new ArrayList<>();
        try{
            // First pass: collects the ENDPOINT_ID of every mapping row for the policy.
            ArrayList<Long> endpointList = new ArrayList<>();
            SelectQuery endpointQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicyMapping"));
            Criteria endpointCriteria = new Criteria(Column.getColumn("DspEndpointPolicyMapping","POLICY_ID"), policyId, QueryConstants.EQUAL);
            endpointQuery.setCriteria(endpointCriteria);
            endpointQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject endpointObject = CommonUtil.getPersistence().get(endpointQuery);
            Iterator<?> endpointIterator = endpointObject.getRows("DspEndpointPolicyMapping");
            while(endpointIterator.hasNext()){
                Row endpointRow = (Row)endpointIterator.next();
                endpointList.add((Long)endpointRow.get("ENDPOINT_ID"));
            }
            // Second pass: resolves those ids to OBJECT_GUID values with one IN query. Endpoints
            // that reach the policy only through a group mapping are not included, because only
            // DspEndpointPolicyMapping is read.
            SelectQuery guidQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
            Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails","ENDPOINT_ID"), endpointList.toArray(new Long[0]), QueryConstants.IN);
            guidQuery.setCriteria(criteria);
            guidQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject guidObject = CommonUtil.getPersistence().get(guidQuery);
            Iterator<?> iterator = guidObject.getRows("DspEndpointDetails");
            while(iterator.hasNext()){
                Row guidRow = (Row)iterator.next();
                guidList.add((String)guidRow.get("OBJECT_GUID"));
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "getEndpointList exception: ",ex);
        }
        return guidList;
    }
    
    /**
     * Sets IS_ENABLED for all given ids with one bulk update. The in-memory rows are patched only
     * after that update returns, so a DataAccessException from it leaves the cache unchanged and
     * reaches the caller.
     */
    public void enableDisableEndpoints(HashSet<Long> selectionList, boolean isEnable) throws DataAccessException{
        UpdateQuery update = new UpdateQueryImpl("DspEndpointDetails");
        Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), selectionList.toArray(new Long[0]), QueryConstants.IN);
        update.setUpdateColumn("IS_ENABLED", isEnable);
        update.setCriteria(criteria);
        CommonUtil.getPersistence().update(update);
        EndpointManager.getInstance();
        // Copies the new flag into EndpointManager's cached row for each id so readers of that
        // cache match the database without a full reload; ids with no cached row are only logged.
        for(Long endpointId : selectionList){
            Row endpointRow = EndpointManager.getInstance().getConfiguredComputerRow(endpointId);
            if(endpointRow != null){
                endpointRow.set("IS_ENABLED", isEnable);
                EndpointManager.getInstance().setConfiguredComputerRow(endpointId,endpointRow);
            }
            else{
                LOGGER.log(Level.SEVERE, "Endpoint row null in enableDisableEndpoints for endpoint id : "+endpointId);
            }
        }
    }
    
    /**
     * Dispatches on the "operation" field and returns STATUS ("true", "false" or a message key),
     * containsIsDelete and operateOnCount. Any exception turns STATUS into "false" but still
     * returns the map, with operateOnCount taken from whatever deviceList held at that point.
     */
    public HashMap<String,Object> operateOnDevices(JSONObject requestJSON){
        LOGGER.log(Level.INFO, "operateOnDevices started... {0}",requestJSON);
        HashMap<String,Object> statusMap = new HashMap<>();
        String status = "true";
        boolean containsIsDelete = false;
        // Holds the ids that are actually acted on; being a set, a selection that repeats an id is
        // counted and sent once.
        HashSet<Long> deviceList = new HashSet<>();
        try{
            JSONArray selectionList = requestJSON.getJSONArray("selectionList");
            // Unknown operations fall to the default branch and return STATUS "true" with a count
            // of 0.
            switch(requestJSON.get("operation").toString()){
                case "enable":
                    // Number of further endpoints the license allows. With none left, nothing is
                    // enabled and the license-limit key is returned.
                    int remaining = EndpointManager.getInstance().getRemainingEndpoints();
                    if(remaining > 0) {
                        for (int i = 0; i < selectionList.length(); i++) {
                            Long endpointID = selectionList.getLong(i);
                            // Reads EndpointManager's cached row; selected ids with no cached row
                            // are skipped silently.
                            Row endpointRow = EndpointManager.configuredComputersList.get(endpointID);
                            if (endpointRow != null) {
                                // Only endpoints that are currently disabled consume license
                                // capacity and get an audit entry. Ones already enabled are just
                                // added to deviceList so they still receive the re-sent
                                // configuration.
                                if (!endpointRow.getBoolean("IS_ENABLED")) {
                                    // check if this endpoint is running on license limit  
                                    if (remaining <= 0){
                                        status = "dsp.config.endpoint.endpoint_auditing_enable_failure_license_limit";
                                        // This break leaves only the for loop, so the enabling of
                                        // endpoints collected so far still runs.
                                        break;
                                    }
                                    String guid = endpointRow.getString("OBJECT_GUID");
                                    // Looks up the computer by GUID to see whether it is flagged
                                    // IS_DELETED. Deleted computers are not enabled and only set
                                    // containsIsDelete so the caller can report them.
                                    boolean isDeleted = CommonUtil.getPersistence().get("DspComputerGeneralDetails", new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL)).getFirstRow("DspComputerGeneralDetails").getBoolean("IS_DELETED");
                                    if (!isDeleted){
                                        deviceList.add(endpointID);
                                        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,EndpointTechnicianAction.ENABLE,true,false,(HttpServletRequest)requestJSON.get("HTTP_REQUEST"),endpointRow.getString("ENDPOINT_NAME"));
                                        --remaining;
                                    }
                                    else{
                                        containsIsDelete = true;
                                    }
                                } else {
                                    deviceList.add(endpointID);
                                }
                            }
                        }
                        // The bulk update, cache rebuilds and configuration push run once for the
                        // whole collected set, not per endpoint.
                        if(deviceList.size() > 0){
                            enableDisableEndpoints(deviceList,true);
                            DevicesCacheHandler.updateDevicesCache(null);
                            GroupCacheHandler.updateGroupsCache(null);
                            PolicyCacheHandler.updatePolicyCache(null);
                            EndpointManager.getInstance().updateConfigurationInEndpoint(deviceList, ConfigurationType.DEVICES);
                        }
                    } else {
                        status = "dsp.endpoint.license.license_limit_exceeded";
                    }
                    break;
                case "disable":
                    // Every selected id is disabled without a license or deleted-state check. The
                    // contains test makes each id produce one audit entry even if the selection
                    // repeats it.
                    for (int i = 0; i < selectionList.length(); i++) {
                        Long deviceID = selectionList.getLong(i);
                        if(!deviceList.contains(deviceID)){
                            // The endpoint name comes from the cached row, so the id is expected
                            // to be in EndpointManager.configuredComputersList.
                            String endpointName = (String)EndpointManager.configuredComputersList.get(deviceID).get("ENDPOINT_NAME");
                            EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,EndpointTechnicianAction.DISABLE,true,false,(HttpServletRequest)requestJSON.get("HTTP_REQUEST"),endpointName);
                            deviceList.add(deviceID);
                        }
                        deviceList.add(deviceID);
                    }
                    if(deviceList.size() > 0){
                        enableDisableEndpoints(deviceList,false);
                        DevicesCacheHandler.updateDevicesCache(null);
                        GroupCacheHandler.updateGroupsCache(null);
                        PolicyCacheHandler.updatePolicyCache(null);
                        EndpointManager.getInstance().updateConfigurationInEndpoint(deviceList, ConfigurationType.DEVICES);
                    }
                    break;
                case "delete":
                    // Collects the selected ids and writes one DELETE audit entry per distinct id,
                    // before any deletion is attempted.
                    for (int i = 0; i < selectionList.length(); i++) {
                        Long deviceID = selectionList.getLong(i);
                        if(!deviceList.contains(deviceID)){
                            String endpointName = (String)EndpointManager.configuredComputersList.get(deviceID).get("ENDPOINT_NAME");
                            EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,EndpointTechnicianAction.DELETE,true,false,(HttpServletRequest)requestJSON.get("HTTP_REQUEST"),endpointName);
                            deviceList.add(deviceID);
                        }
                    }
                    if(deviceList.size() > 0){
                        // deleteEndpoint reports two sets: "DeletedList" for ids removed and
                        // "ConvertedList" for ids it kept in another form. Each set is handled
                        // separately below.
                        HashMap<String,HashSet<Long>> deletionMap = EndpointManager.getInstance().deleteEndpoint(deviceList, false, null);
                        // Also drops the ids from automatic installation, using the full selection
                        // rather than only the deleted subset.
                        EndpointAutoInstallManager.getInstance().removeAutoInstallEndpoint(deviceList);
                        // Removes the deleted ids from the device cache before the caches are
                        // rebuilt from the database.
                        DevicesCacheHandler.removeDeviceIdsFromCache(deletionMap.get("DeletedList"));
                        DevicesCacheHandler.updateDevicesCache(null);
                        GroupCacheHandler.updateGroupsCache(null);
                        PolicyCacheHandler.updatePolicyCache(null);
                        // Replaces deviceList so operateOnCount reports only the endpoints
                        // actually deleted, not the number selected.
                        deviceList = deletionMap.get("DeletedList");
                        // Only converted endpoints get a configuration push; deleted ones no
                        // longer have a configuration to receive.
                        EndpointManager.getInstance().updateConfigurationInEndpoint(deletionMap.get("ConvertedList"), ConfigurationType.DEVICES);
                    }
                    break;
                default:
                    break;
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "operateOnDevices exception: ", ex);
            status = "false";
        }
        statusMap.put("STATUS",status);
        statusMap.put("containsIsDelete", containsIsDelete);
        statusMap.put("operateOnCount",deviceList.size());
        LOGGER.log(Level.INFO, "operateOnDevices finished... {0}",statusMap);
        return statusMap;
    }
    
    /**
     * Gets configured endpoints that matches given endpoint table criteria
     * @param emberTable endpoint table
     * @return list of configured endpoints
     */
    public ArrayList<HashMap<String,Object>> getConfiguredEndpoints(EmberTable emberTable){
        // Returned as built so far if anything throws, so a failure midway gives a shorter page
        // instead of an error.
        ArrayList<HashMap<String,Object>> endpointList = new ArrayList<>();
        try{
            SelectQuery endpointQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
            // Uses the table's search filter, sort column and range together, so this returns just
            // the rows of the requested page; getConfiguredEndpointsCount applies the same filter
            // for the total.
            endpointQuery.setCriteria(emberTable.getSearchCriteria("DspEndpointDetails"));
            endpointQuery.addSelectColumn(Column.getColumn(null, "*"));
            
            //sort
            endpointQuery.addSortColumn(emberTable.getSortColumn("DspEndpointDetails"));
            
            //range
            Range range = emberTable.getRange();
            endpointQuery.setRange(range);
            
            DataObject endpointObject = CommonUtil.getPersistence().get(endpointQuery);
            Iterator<?> iterator = endpointObject.getRows("DspEndpointDetails");
            while(iterator.hasNext()){
                Row endpointRow = (Row)iterator.next();
                // One map per endpoint row, keyed by the column names the table view reads.
                HashMap<String,Object> endpointMap = new HashMap<>();
                Long endpointId = endpointRow.getLong("ENDPOINT_ID");
                endpointMap.put("ENDPOINT_ID", endpointId);
                endpointMap.put("IS_ENABLED",endpointRow.get("IS_ENABLED"));
                Long groupId = endpointRow.getLong("GROUP_ID");
                // Group name comes from CustomGroupsHandler; an endpoint with no group, or a group
                // id it cannot resolve, is shown as "-".
                Row groupRowForEndpoint = CustomGroupsHandler.getInstance().getGroupRowForId(groupId);
                if(groupRowForEndpoint == null){
                    endpointMap.put("MEMBER_OF","-");
                }
                else{
                    endpointMap.put("MEMBER_OF",groupRowForEndpoint.get("GROUP_NAME"));
                }
                endpointMap.put("OBJECT_GUID", endpointRow.getString("OBJECT_GUID"));
                endpointMap.put("ENDPOINT_NAME",endpointRow.getString("ENDPOINT_NAME"));
                Long agentId = endpointRow.getLong("AGENT_ID");
                endpointMap.put("AGENT_ID", agentId);
                // Runs getPoliciesForEndpoint for each row, which means two more queries per
                // endpoint plus a group lookup. The value is the count of distinct direct and
                // group policies.
                endpointMap.put("POLICIES_APPLIED", getPoliciesForEndpoint(endpointId).size());
                endpointMap.put("LAST_EVENT_TIME",endpointRow.get("LAST_EVENT_TIME"));
                // AGENT_STATUS and SEVERITY are added only when AgentManager has an object for the
                // agent id, so consumers must allow those keys to be missing.
                AgentObject aObj = AgentManager.getInstance().getAgentObject(agentId);
                if (aObj != null) {
                	AgentStatus agentStatus = aObj.getStatus();
					endpointMap.put("AGENT_STATUS", agentStatus.getStatus());
					endpointMap.put("SEVERITY", agentStatus.getSeverity());
                }
                endpointList.add(endpointMap);
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "getConfiguredEndpoints exception", ex);
        }
        return endpointList;
    }
    
    /**
     * Count for getConfiguredEndpoints
     * @param emberTable endpoint table
     * @return count
     */
    public int getConfiguredEndpointsCount(EmberTable emberTable){
        // Same search criteria as getConfiguredEndpoints but with no sort or range, so it gives
        // the total number of matches needed for paging. Unlike the list method, query failures
        // are not caught here.
        SelectQuery configuredEndpointCountQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
        configuredEndpointCountQuery.setCriteria(emberTable.getSearchCriteria("DspEndpointDetails"));
        configuredEndpointCountQuery.addSelectColumn(new Column("DspEndpointDetails","ENDPOINT_ID").count());
        return QueryUtil.getCount(configuredEndpointCountQuery);
    }
    
    /**
     * Get applied policies for given endpoint id
     * @param endpointId from DspEndpointDetails
     * @return List of policies
     * @throws DataAccessException 
     */
    public HashSet<Long> getPoliciesForEndpoint(Long endpointId) throws DataAccessException{
        
        // Gathers the union of policies mapped directly to the endpoint and policies mapped to its
        // custom group. Example: direct {1, 2} and group {2, 3} give {1, 2, 3}, a count of 3.
        SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicies"));
        Criteria policyCriteria = new Criteria(Column.getColumn("DspEndpointPolicyMapping","ENDPOINT_ID"), endpointId, QueryConstants.EQUAL);
        // The inner join keeps only policies that have a mapping row, and the criteria on the
        // mapping table narrows that to this endpoint.
        Join policyJoin = new Join("DspEndpointPolicies", "DspEndpointPolicyMapping", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN);
        policyQuery.addJoin(policyJoin);
        policyQuery.setCriteria(policyCriteria);
        policyQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject policyObject = CommonUtil.getPersistence().get(policyQuery);
        HashSet<Long> uniquePolicyList = new HashSet<>();
        Iterator polIter = policyObject.getRows("DspEndpointPolicies");
        while(polIter.hasNext()) {
            Row row = (Row)polIter.next();
            // The cast to long unboxes the column value before it is boxed again into the set.
            uniquePolicyList.add((long)row.get("POLICY_ID"));
        }

        // Group policies are added only when the endpoint belongs to a group; otherwise the result
        // holds direct mappings alone.
        Row groupRowForEndpoint = CustomGroupsHandler.getInstance().getGroupRowForEndpoint(endpointId);
        if (groupRowForEndpoint != null){
            long groupId = (long) groupRowForEndpoint.get("GROUP_ID");
            Criteria groupPolCri = new Criteria(Column.getColumn("DspGroupPolicyMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
            DataObject groupPolicyDataObject = CommonUtil.getPersistence().get("DspGroupPolicyMapping",groupPolCri);
            Iterator iterator = groupPolicyDataObject.getRows("DspGroupPolicyMapping");
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                // The set removes duplicates, so a policy mapped both directly and through the
                // group is counted once.
                uniquePolicyList.add((long) row.get("POLICY_ID"));
            }
        }
        return uniquePolicyList;
    }
    
    /**
     * Adds map between Endpoint and Policy Id
     * @param endpointIdList List of endpoint id
     * @param policyArray List of policy id
     * @throws Exception 
     */
    private void updatePolicyMapForEndpoint(HashSet<Long> endpointIdList, JSONArray policyArray) throws Exception {
        // Replaces the policy mappings of every given endpoint with the checked policies. The old
        // rows are deleted first, so the end state holds only the new selection; an empty or fully
        // unchecked policy array simply clears the mappings.
        DataObject mapObject = new WritableDataObject();
        SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicyMapping"));
        Criteria criteria = new Criteria(Column.getColumn("DspEndpointPolicyMapping","ENDPOINT_ID"), endpointIdList.toArray(new Long[0]), QueryConstants.IN);
        policyQuery.setCriteria(criteria);
        policyQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Delete old Mapping Data
        if (!CommonUtil.getPersistence().get(policyQuery).isEmpty()){
            CommonUtil.getPersistence().delete(criteria);
        }
        HashSet<Long> policyList = new HashSet<>();
        for (int i=0; i < policyArray.length(); i++) {
            JSONObject policyObject = policyArray.getJSONObject(i);
            // Entries whose isChecked is false are skipped; a missing isChecked or policyId key
            // makes the JSON getter throw, and the exception propagates to the caller.
            if(policyObject.getBoolean("isChecked")){
                policyList.add(policyObject.getLong("policyId"));
            }
        }
        Criteria updateCriteria = new Criteria(new Column("DspEndpointDetails", "ENDPOINT_ID"), endpointIdList.toArray(new Long[0]),QueryConstants.IN);
        UpdateQuery updateQuery = new UpdateQueryImpl("DspEndpointDetails");
        updateQuery.setCriteria(updateCriteria);
        // Every endpoint saved through this path is marked as a workstation, whatever its earlier
        // value was.
        updateQuery.setUpdateColumn("IS_WORKSTATION", true);
        CommonUtil.getPersistence().update(updateQuery);
        // Builds the cross product of endpoints and checked policies. Example: 2 endpoints and 3
        // checked policies give 6 mapping rows, added in one call below.
        for(Long endpointId : endpointIdList){
            for(Long policyId : policyList){
                //Mapping Object
                Row mapRow = new Row("DspEndpointPolicyMapping");
                mapRow.set("ENDPOINT_ID", endpointId);
                mapRow.set("POLICY_ID", policyId);
                mapObject.addRow(mapRow);
            }
        }
        CommonUtil.getPersistence().add(mapObject);
    }
    
    /**
     * Configure Endpoint and its policies
     * @param requestJSON request json
     * @return result map with SUCCESS status and counts
     */
    public HashMap<String,Object> saveEndpointConfiguration(JSONObject requestJSON){
        // Two modes chosen by "isNew". New configuration runs a license check, then configures new
        // computers, re-enables previously disabled endpoints and keeps unchanged ones. An update
        // just takes the single given endpointId. In both modes the collected ids then get their
        // policy mappings, folder rows, caches and configuration push.
        LOGGER.log(Level.INFO, "saveEndpointConfiguration started {0}", requestJSON.toString());
        boolean status = true;
        HashMap<String,Object> returnMap = new HashMap<>();
		// Collects every endpoint id whose mappings and configuration are saved in the final step;
		// it also feeds SuccessCount.
		HashSet<Long> endpointList = new HashSet<>();
		// Counts new computers whose configureEndpoint call failed or threw; the counter is
		// reported only when above zero.
		long configFail = 0l;
        try{
        	JSONArray objectsList = requestJSON.getJSONArray("allObjectsList");
        	// Stays null when allObjectsList is empty; it is passed to each audit entry as the
        	// number of selected objects.
        	String objectsLen = null;
    		if(objectsList.length() > 0){
    			objectsLen = String.valueOf(objectsList.length());
    		}
            if(requestJSON.getBoolean("isNew")){
        		Long domainId = requestJSON.getLong("domainId");
        		// Builds the computer and endpoint query for the domain through
        		// EndpointLicensingHandler, runs it, then asks processLicensing to sort the
        		// results into new, disabled and no-action endpoints along with a licenseMap.
        		DataObject compEnpObject = CommonUtil.getPersistence().get(EndpointLicensingHandler.getInstance().getComputerEndpointObject(domainId,requestJSON,false,new HashSet<>()));
        		
        		HashMap<String, Object> resultMap = EndpointLicensingHandler.getInstance().processLicensing(compEnpObject, false, new HashSet<>());
        		HashMap<String, Object> licenseMap = (HashMap<String, Object>) resultMap.get("licenseMap");
        		boolean canConfigure = (boolean) licenseMap.get("canConfigure");
        		// When licensing refuses, nothing is configured: the licenseMap entries are copied
        		// into the result and the final save step is skipped.
        		if(canConfigure) {
        			LOGGER.log(Level.INFO,"canConfigure {0}",licenseMap.toString());
        			ArrayList<Row> newComps = (ArrayList<Row>) resultMap.get("newComps");
    				HashMap<Long,Row> disabledEndpoints = (HashMap<Long,Row>) resultMap.get("disabledEndpoints");
    				HashMap<Long,Row> noActionEndpoints = (HashMap<Long,Row>) resultMap.get("noActionEndpoints");
    				
    				// Uses the domainName from the request when present and looks it up by
    				// domainId otherwise.
    				String domainName = requestJSON.has("domainName") ? requestJSON.get("domainName").toString() : DomainDetailsAPI.getDomainName(requestJSON.getLong("domainId"));
   			 	
    				for(Row compRow : newComps) {
    					// The outer try keeps an audit-log failure for one computer from stopping
    					// the rest; the inner try counts a configuration failure for that
    					// computer.
    					try {	
    						String enpName = compRow.getString("NAME");
    						boolean isSuccess = true;
    						try {
        						long startTime = System.nanoTime();
    							JSONObject endpointDetails = EndpointLicensingHandler.getInstance().putCommonDataFromRowToObject(compRow,domainId,domainName);
    							endpointDetails.put("IS_WORKSTATION", true);
    							HashMap<Object,Object> installMap = EndpointManager.getInstance().configureEndpoint(endpointDetails);
    							// Only a successful configureEndpoint returns a ROW whose
    							// ENDPOINT_ID is added. A failed one is counted in configFail, and
    							// that computer gets no policy mapping.
    							boolean enpStatus = (boolean) installMap.get("SUCCESS");
    							if(enpStatus){
    								Row enpRow = (Row)installMap.get("ROW");
    								endpointList.add(enpRow.getLong("ENDPOINT_ID"));
    							} else {
									isSuccess = false;
									++ configFail;
								}
        						long elapsedTime = System.nanoTime() - startTime;
        						// Converts nanoseconds to seconds for the log, for example
        						// 1_500_000_000 ns elapsed gives 1.5.
        						double seconds = (double) elapsedTime / 1_000_000_000.0;
        						LOGGER.log(Level.INFO, "Endpoint {0} took {1} seconds... Status : {2}",new Object[]{enpName,seconds,enpStatus});
        					} catch(Exception e) {
        						isSuccess = false;
								++ configFail;
        						LOGGER.log(Level.SEVERE, "Exception for "+enpName, e);
        					}
							EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,EndpointTechnicianAction.ADD,isSuccess,false,(HttpServletRequest)requestJSON.get("HTTP_REQUEST"),enpName,objectsLen);
    					} catch(Exception e) {
    						LOGGER.log(Level.SEVERE, "Exception for newComps ", e);
    					}
    				}
    				
    				// Endpoints that exist but are disabled are re-enabled with one bulk update
    				// and join the save list. An error here is logged, but the ids added before it
    				// stay in endpointList.
    				if(disabledEndpoints.size() > 0) {
    					try {
	    					HashSet<Long> enpIds = new HashSet<>();
	    					for(Map.Entry<Long, Row> entry : disabledEndpoints.entrySet()) {
	    						Long enpId = entry.getKey();
	    						enpIds.add(enpId);
	    						endpointList.add(enpId);
								Row enpRow = entry.getValue();
	    						EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,EndpointTechnicianAction.UPDATE,true,false,(HttpServletRequest)requestJSON.get("HTTP_REQUEST"),enpRow.getString("ENDPOINT_NAME"),objectsLen);
	    					}
	    					UpdateQuery updateQuery = new UpdateQueryImpl("DspEndpointDetails");
	    					Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), enpIds.toArray(new Long[0]),QueryConstants.IN);
	    					updateQuery.setUpdateColumn("IS_ENABLED", true);
	    					updateQuery.setCriteria(criteria);
	    					CommonUtil.getPersistence().update(updateQuery);
	    					LOGGER.log(Level.INFO,"For endpoints {0} updated IS_ENABLED to true...",new Object[] {enpIds});
    					} catch(Exception e) {
    						LOGGER.log(Level.SEVERE, "Exception for disabledEndpoints ", e);
    					}
					}
    				
    				// Endpoints already configured and enabled need no database change; they are
    				// only audited and added to endpointList so their policies and folders are
    				// still rewritten.
    				if(noActionEndpoints.size() > 0) {
    					try {
	    					HashSet<Long> enpIds = new HashSet<>();
	    					for(Map.Entry<Long, Row> entry : noActionEndpoints.entrySet()) {
	    						Long enpId = entry.getKey();
	    						enpIds.add(enpId);
	    						endpointList.add(enpId);
								Row enpRow = entry.getValue();
	    						EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,EndpointTechnicianAction.UPDATE,true,false,(HttpServletRequest)requestJSON.get("HTTP_REQUEST"),enpRow.getString("ENDPOINT_NAME"),objectsLen);
	    					}
	    					LOGGER.log(Level.INFO,"For endpoints {0} no action needed...",new Object[] {enpIds});	    					
    					} catch(Exception e) {
    						LOGGER.log(Level.SEVERE, "Exception for noActionEndpoints ", e);
    					}
					}
        		} else {
        			LOGGER.log(Level.SEVERE,"saveEndpointConfiguration license fail...");
    	        	status = false;
    	        	returnMap.putAll(licenseMap);
    			}
            }
            else {
            	// Update mode: the request names one existing endpoint, which is audited as UPDATE
            	// without a license check.
            	long endpointId = requestJSON.getLong("endpointId");
				EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE,EndpointTechnicianAction.UPDATE,true,false,(HttpServletRequest)requestJSON.get("HTTP_REQUEST"),requestJSON.getString("endpointName"),objectsLen);
            	endpointList.add(endpointId);
            }
            
            // Runs for both modes unless licensing failed. The mapping rewrite must come before
            // the cache rebuild and push so these read the new mappings.
            if(status) {
            	LOGGER.log(Level.INFO,"Final endpoints list {0}",new Object[] {endpointList});
            	updatePolicyMapForEndpoint(endpointList, requestJSON.getJSONArray("policies"));
            	// Rewrites the endpoints' custom folder rows from allObjectsList;
            	// HAS_CUSTOM_OBJECTS is read as a required boolean.
            	EndpointFoldersHandler.getInstance().updateCustomRows(endpointList, requestJSON.getBoolean("HAS_CUSTOM_OBJECTS"), objectsList);
            	// Called before the cache rebuild and configuration push, so they run after
            	// EndpointManager's configured-computer list is refreshed.
            	EndpointManager.getInstance().updateConfiguredComputersList(false);
	            DevicesCacheHandler.updateDevicesCache(null);
	            PolicyCacheHandler.updatePolicyCache(null);
                EndpointManager.getInstance().updateConfigurationInEndpoint(endpointList, ConfigurationType.DEVICES);
            }   
        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, "saveEndpointConfiguration exception : ", ex);
            // Any exception escaping the steps above marks the whole save as failed, even if some
            // endpoints were already configured.
            status = false;
        }
        returnMap.put("SUCCESS", status);
        if(status) {
        	// SuccessCount is the size of endpointList, so re-enabled and no-action endpoints
        	// count as successes alongside newly configured ones.
        	returnMap.put("SuccessCount", endpointList.size());
        }
        // A result can report SUCCESS true and a ConfigFailCount together when only some new
        // computers failed.
        if(configFail > 0l) {
        	returnMap.put("ConfigFailCount",configFail);
        }
        LOGGER.log(Level.INFO, "saveEndpointConfiguration finished {0}",returnMap.toString());
        return returnMap;
    }
    
    /**
     * Method to check whether a particular guid is already configured or not.
     *
     * @param objectGUID computer object guid
     * @return Boolean guid exist (true), guid donot exist (false)
     */
    public static Boolean isConfiguredGUID(String objectGUID) throws DataAccessException {
        // Exact GUID match on DspEndpointDetails; a DataAccessException is thrown to the caller
        // rather than logged.
        Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
        // Static and reads through DataAccess directly, so it can be called without the singleton
        // instance.
        DataObject dataObject =	DataAccess.get("DspEndpointDetails", criteria);
        if(!dataObject.isEmpty()){
            return true;
        }
        return false;
    }
}
