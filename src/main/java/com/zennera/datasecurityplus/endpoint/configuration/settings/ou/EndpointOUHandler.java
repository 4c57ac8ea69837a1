/*
 * Builds and maintains endpoint groups defined by organizational units (OUs).
 * completeOUAddUpdateHandler reads the request and has EndpointLicensingHandler sort OUs and
 * computers into sets to add, delete, disable or leave alone. It then creates or updates the group
 * and its policy map and passes those sets to handleAddUpdateDeleteOperationForGroupOU. That
 * method edits the DspEndpointGroupOUMapping rows, configures new endpoints, remaps existing ones
 * to the group, refreshes the device, group and policy caches, and pushes configuration to every
 * affected endpoint. The remaining methods read the same mapping table or list endpoints outside
 * OU groups.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.ou;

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
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.fap.common.server.DomainDetailsAPI;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.PolicyCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointLicensingHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.constants.GROUP_ENDPOINT_ACTION;
import com.zennera.datasecurityplus.endpoint.models.EndpointOUModel;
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

public class EndpointOUHandler
{
    /**
     * Must stay volatile for the double-checked locking in getInstance, so a thread that sees a
     * non-null value also sees a fully built object.
     */
    private static volatile EndpointOUHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private EndpointOUHandler(){}

    /**
     * The first null check skips the lock once the instance exists. The second, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static EndpointOUHandler getInstance()
    {
        if(instance==null)
        {
            synchronized (EndpointOUHandler.class)
            {
                if(instance==null)
                {
                    instance = new EndpointOUHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Expects isNew, groupId (only when isNew is false), selectedOUList, domainId, groupName and
     * policies, an optional domainName and groupDescription, and the servlet request under
     * HTTP_REQUEST. A validation or licensing failure returns SUCCESS false. An exception after
     * that point leaves returnMap as it stood, which is empty if the exception came before
     * handleAddUpdateDeleteOperationForGroupOU returned.
     */
    public HashMap<String, Object> completeOUAddUpdateHandler(JSONObject requestJSON)
    {
        LOGGER.log(Level.INFO, "EndpointOUHandler completeOUAddUpdateHandler started...");
        HashMap<String, Object> returnMap = new HashMap<>();
        HashMap<String, Object> resultMap = new HashMap<>();
        // For a new group this stays -1 through licensing, so the licensing model carries -1 as
        // its group id.
        long groupId = -1l;
        try
        {
            long domainId= -1l;
            boolean isNew = false;
            String groupName = null, groupDescription = null, domainName = null;
            HashSet<Long> oldOUIdList = new HashSet<>(), newOUIdList = new HashSet<>();
            try
            {
                isNew = requestJSON.getBoolean("isNew");

                if(!isNew)
                {
                    groupId = requestJSON.getLong("groupId");

                    Row groupRow = CustomGroupsHandler.getInstance().getGroupRowForId(groupId);
                    // An existing group is refused while its IS_DONE column is false. A missing
                    // row (null) passes this check.
                    if(groupRow != null && !groupRow.getBoolean("IS_DONE"))
                    {
                        returnMap.put("SUCCESS", false);
                        LOGGER.log(Level.SEVERE, "EndpointOUHandler completeOUAddUpdateHandler is_done : false {0}", returnMap);
                        return returnMap;
                    }

                    // Previous OU ids are loaded only for a group the cache marks as an OU group.
                    // For any other group the old set stays empty, so licensing sees every
                    // selected OU as new.
                    if(GroupCacheHandler.isOUGroup(groupId))
                    {
                        oldOUIdList = GroupCacheHandler.getOUIdListForGroup(groupId);
                    }
                }

                JSONArray selectedOUList = requestJSON.getJSONArray("selectedOUList");
                // Ids go into a HashSet, so an OU listed twice in the request counts once.
                for(int i=0; i < selectedOUList.length(); i++)
                {
                    newOUIdList.add(selectedOUList.getLong(i));
                }

                domainId = requestJSON.getLong("domainId");
                groupName = requestJSON.get("groupName").toString();

                if(requestJSON.has("domainName"))
                {
                    domainName = requestJSON.get("domainName").toString();
                }
                else
                {
                    // Used only when the request has no domainName; the name is then looked up
                    // from domainId.
                    domainName = DomainDetailsAPI.getDomainName(domainId);
                }

                // Licensing gets both the old and the new OU sets. Its result map later supplies
                // every set that handleAddUpdateDeleteOperationForGroupOU applies.
                resultMap = EndpointLicensingHandler.getInstance().processLicensingForOU(new EndpointOUModel(groupId, groupName, domainId, domainName, oldOUIdList, newOUIdList));

                // Only the presence of the no_ous key matters here, not its value.
                if(resultMap.containsKey("no_ous"))
                {
                    returnMap.put("SUCCESS", false);
                    LOGGER.log(Level.SEVERE, "EndpointOUHandler completeOUAddUpdateHandler failed since no OUs {0}", returnMap.toString());
                    return returnMap;
                }

                HashMap<String, Object> licenseMap = (HashMap<String, Object>)resultMap.get("licenseMap");

                // When configuration is not allowed, the whole licenseMap is copied into the
                // response next to SUCCESS false, so the caller receives the licensing details.
                if(!(boolean)licenseMap.get("canConfigure"))
                {
                    returnMap.put("SUCCESS", false);
                    returnMap.putAll(licenseMap);
                    LOGGER.log(Level.SEVERE, "EndpointOUHandler completeOUAddUpdateHandler license failed {0}", returnMap);
                    return returnMap;
                }

                // The description is read only after licensing passes. It stays null when the
                // request has none.
                if(requestJSON.has("groupDescription"))
                {
                    groupDescription = requestJSON.get("groupDescription").toString();
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception 1 ", e);
                returnMap.put("SUCCESS", false);
                return returnMap;
            }
            // For a new group the id only exists after addGroup. Every later step must use the id
            // returned here, not the -1 it started with, which addGroup also returns on failure.
            if(isNew)
            {
                groupId = CustomGroupsHandler.getInstance().addGroup(groupName, groupDescription, domainId);
                if(groupId == -1)
                {
                    returnMap.put("SUCCESS", false);
                    return returnMap;
                }
            }
            else
            {
                // This updateGroup call passes false as its last argument before any change is
                // applied. Both the normal path and the outer catch later pass true.
                CustomGroupsHandler.getInstance().updateGroup(groupId, groupName, groupDescription, false);
            }

            // getJSONArray throws when policies is missing. The outer catch then still calls
            // updateGroup with true, but the OU work is skipped.
            CustomGroupsHandler.getInstance().updateGroupPolicyMap(groupId, requestJSON.getJSONArray("policies"));

            // A fresh model is built because groupId may have changed from -1 to the id addGroup
            // returned. The HTTP_REQUEST value must be an HttpServletRequest object placed in the
            // JSON, since the cast fails otherwise; it is used only for audit logging.
            returnMap = handleAddUpdateDeleteOperationForGroupOU(new EndpointOUModel(groupId, groupName, domainId, domainName, oldOUIdList, newOUIdList), resultMap, (HttpServletRequest) requestJSON.get("HTTP_REQUEST"));

            CustomGroupsHandler.getInstance().updateGroup(groupId, null, null, true);
        }
        catch(Exception e)
        {
            // Repeats the closing updateGroup call so the last argument is set back to true even
            // when a step above threw.
            CustomGroupsHandler.getInstance().updateGroup(groupId, null, null, true);
            LOGGER.log(Level.SEVERE, "Exception in completeOUAddUpdateHandler ", e);
        }
        LOGGER.log(Level.INFO, "EndpointOUHandler completeOUAddUpdateHandler finished {0}", returnMap);
        return returnMap;
    }

    /**
     * Needs resultMap to hold toBeDeletedOUs, toBeAddedOUs, toBeDeletedEndpoints, newComps,
     * disabledEndpoints and noActionEndpoints. The two try blocks are independent: a failure while
     * editing OU mappings is only logged, and the endpoint work still runs. newEndPointList
     * gathers every endpoint that must receive fresh configuration at the end.
     */
    public HashMap<String, Object> handleAddUpdateDeleteOperationForGroupOU(EndpointOUModel endpointOUModel, HashMap<String, Object> resultMap, HttpServletRequest request)
    {
        HashMap<String, Object> returnMap = new HashMap<>();
        LOGGER.log(Level.INFO, "EndpointOUHandler handleAddUpdateDeleteOperationForGroupOU started...");
        boolean status = true;
        long groupId = endpointOUModel.getGroupId();
        String groupName = endpointOUModel.getGroupName();
        LOGGER.log(Level.INFO, "groupId : {0} || groupName : {1} || domainId : {2} || domainName : {3}", new Object[]{groupId, groupName, endpointOUModel.getSourceId(), endpointOUModel.getDomainName()});

        HashSet<Long> newEndPointList = new HashSet<>();
        // Counts new computers whose configuration failed or threw. It is reported as
        // ConfigFailCount only when above zero.
        long configFail = 0;

        try
        {
            // Old OU rows are removed before new ones are inserted. Each helper skips an empty
            // set.
            deleteOUGroupMapping(groupId, (HashSet<Long>) resultMap.get("toBeDeletedOUs"));

            createOUGroupMapping(groupId, (HashSet<Long>) resultMap.get("toBeAddedOUs"));

            HashMap<Long, Row> toBeDeletedEndpoints = (HashMap<Long, Row>)resultMap.get("toBeDeletedEndpoints");
            HashSet<Long> groupIds = new HashSet<>();
            groupIds.add(groupId);
            // deleteEndpointForGroup returns ids whose configuration must be resent, so they join
            // the push list.
            HashSet<Long> updateSet= EndpointManager.getInstance().deleteEndpointForGroup(toBeDeletedEndpoints, groupIds);
            newEndPointList.addAll(updateSet);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
        try
        {
            // If any of these three keys is absent, the loop or a size check below throws and the
            // method reports SUCCESS false.
            ArrayList<Row> newComps = (ArrayList<Row>)resultMap.get("newComps");
            HashMap<Long, Row> disabledEndpoints = (HashMap<Long, Row>)resultMap.get("disabledEndpoints");
            HashMap<Long, Row> noActionEndpoints = (HashMap<Long, Row>)resultMap.get("noActionEndpoints");

            HashSet<Long> toBeMappedIds = new HashSet<>();
            HashSet<Long> toBeUnMappedIds = new HashSet<>();

            // Each new computer gets its own try, so one failure does not stop the rest. Each
            // computer gets an ADD audit entry, passed or failed.
            for (Row compRow : newComps)
            {
                try
                {
                    String enpName = compRow.getString("NAME");
                    boolean isSuccess = true;
                    try
                    {
                        long startTime = System.nanoTime();

                        JSONObject endpointDetails = EndpointLicensingHandler.getInstance().putCommonDataFromRowToObject(compRow, endpointOUModel.getSourceId(), endpointOUModel.getDomainName());
                        // Every endpoint configured through this OU path is sent with
                        // IS_WORKSTATION set to false.
                        endpointDetails.put("IS_WORKSTATION", false);
                        HashMap<Object, Object> installMap = EndpointManager.getInstance().configureEndpoint(endpointDetails);
                        // A SUCCESS of false is counted as a failure and audited as a failed ADD.
                        boolean enpStatus = (boolean) installMap.get("SUCCESS");
                        if(enpStatus)
                        {
                            // The new endpoint id is read from the ROW that configureEndpoint
                            // returned. It is queued both for the group mapping and for the
                            // configuration push.
                            Row enpRow = (Row) installMap.get("ROW");
                            long endpointId  = enpRow.getLong("ENDPOINT_ID");
                            newEndPointList.add(endpointId);
                            toBeMappedIds.add(endpointId);
                        }
                        else
                        {
                            isSuccess = false;
                            configFail++;
                        }
                        long endTime = System.nanoTime();
                        long elapsedTime = endTime - startTime;
                        // Converts nanoseconds to seconds for the log; for example, 2,500,000,000
                        // ns gives 2.5.
                        double seconds = (double)elapsedTime / 1_000_000_000.0;
                        LOGGER.log(Level.INFO, "Endpoint {0} took {1} seconds for OU Group {2} : {3}... Status : {4}",new Object[]{enpName, seconds, groupId, groupName, enpStatus});
                    }
                    catch(Exception e)
                    {
                        // An exception counts as a configuration failure, the same as a SUCCESS of
                        // false, and the ADD audit below is logged as failed.
                        isSuccess = false;
                        configFail++;
                        LOGGER.log(Level.SEVERE, "Exception for OU GROUP " + enpName , e);
                    }
                    EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE, EndpointTechnicianAction.ADD, isSuccess , false, request, enpName, "dsp.endpoint.select_ou", groupName);
                }
                catch(Exception e){LOGGER.log(Level.SEVERE, "Exception for OU GROUP newComps ", e);}
            }
            // Sorting rule for endpoints that already exist. With no group they are only mapped to
            // this group. With another group they are unmapped and then mapped here. Already in
            // this group, their mapping is left unchanged.
            if(disabledEndpoints.size() > 0)
            {
                try
                {
                    for(Map.Entry<Long, Row> entry : disabledEndpoints.entrySet())
                    {
                        Long enpId = entry.getKey();
                        Row enpRow = entry.getValue();
                        Long tempGroupId = enpRow.getLong("GROUP_ID");

                        if(tempGroupId == null)
                        {
                            toBeMappedIds.add(enpId);
                        }
                        else if(tempGroupId != groupId)
                        {
                            toBeUnMappedIds.add(enpId);
                            toBeMappedIds.add(enpId);
                        }

                        // Logs a successful UPDATE audit for every disabled endpoint, even when
                        // its mapping does not change.
                        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE, EndpointTechnicianAction.UPDATE, true , false, request, enpRow.getString("ENDPOINT_NAME"), "dsp.endpoint.select_ou", groupName);
                    }
                    HashSet<Long> enpIds = new HashSet<>(disabledEndpoints.keySet());
                    // Every disabled endpoint gets a configuration push, including those already
                    // in this group.
                    newEndPointList.addAll(enpIds);
                    LOGGER.log(Level.INFO, "For disabled Endpoints {0} updated cache...", new Object[]{enpIds});
                }
                catch(Exception e){LOGGER.log(Level.SEVERE, "Exception for OU GROUP disabledEndpoints ", e);}
            }
            // Uses the same null, other-group and same-group rules as the disabled endpoints
            // above.
            if(noActionEndpoints.size() > 0)
            {
                try
                {
                    for(Map.Entry<Long, Row> entry : noActionEndpoints.entrySet())
                    {
                        Row enpRow = entry.getValue();
                        Long enpId = entry.getKey();
                        Long tempGroupId = enpRow.getLong("GROUP_ID");

                        if(tempGroupId == null)
                        {
                            toBeMappedIds.add(enpId);
                        }
                        else if(tempGroupId != groupId)
                        {
                            toBeUnMappedIds.add(enpId);
                            toBeMappedIds.add(enpId);
                        }

                        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.DEVICE, EndpointTechnicianAction.UPDATE, true , false, request, enpRow.getString("ENDPOINT_NAME"), "dsp.endpoint.select_ou", groupName);
                    }
                    HashSet<Long> enpIds = new HashSet<>(noActionEndpoints.keySet());
                    newEndPointList.addAll(enpIds);
                    LOGGER.log(Level.INFO, "For noAction Endpoints {0} updated cache...", new Object[]{enpIds});
                }
                catch(Exception e){LOGGER.log(Level.SEVERE, "Exception for OU GROUP noActionEndpoints ", e);}
            }

            // Passes null as the group and only the endpoint ids, and runs before the ADD below.
            // For example, endpoint 42 with GROUP_ID 7, joining group 9, is in both sets: the
            // DELETE runs first, then the ADD maps it to 9.
            CustomGroupsHandler.getInstance().groupEndpointAction(null, toBeUnMappedIds, GROUP_ENDPOINT_ACTION.DELETE);

            CustomGroupsHandler.getInstance().groupEndpointAction(groupId, toBeMappedIds, GROUP_ENDPOINT_ACTION.ADD);

            // The configured-computer list and the three caches are refreshed with null arguments
            // before configuration is pushed to the collected endpoints.
            EndpointManager.getInstance().updateConfiguredComputersList(false);

            DevicesCacheHandler.updateDevicesCache(null);
            GroupCacheHandler.updateGroupsCache(null);
            PolicyCacheHandler.updatePolicyCache(null);

            EndpointManager.getInstance().updateConfigurationInEndpoint(newEndPointList, ConfigurationType.DEVICES);
        }
        catch(Exception e)
        {
            status = false;
            LOGGER.log(Level.SEVERE, "Exception in handleAddUpdateDeleteOperationForGroupOU ", e);
        }
        // SUCCESS is false only when the second block threw. SuccessCount is the group's endpoint
        // count at this moment, read even after a failure.
        returnMap.put("SUCCESS", status);
        returnMap.put("SuccessCount", CustomGroupsHandler.getInstance().getEnpCountForGroup(groupId));
        if(configFail > 0)
        {
            returnMap.put("ConfigFailCount", configFail);
        }

        LOGGER.log(Level.INFO, "EndpointOUHandler handleAddUpdateDeleteOperationForGroupOU finished... {0}", returnMap);
        return returnMap;
    }

    /**
     * A null groupId means no criteria, so OU ids from every group come back. With isEqual false,
     * the result is the OUs mapped to any other group. On error the set collected so far is
     * returned, which may be empty.
     */
    public HashSet<Long> getOUIdsForGroup(Long groupId, boolean isEqual)
    {
        HashSet<Long> ouIdList = new HashSet<>();
        try
        {
            Criteria criteria = null;
            if(groupId != null)
            {
                criteria = new Criteria(Column.getColumn("DspEndpointGroupOUMapping", "GROUP_ID") , groupId, isEqual ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);
            }
            DataObject ouIdListObject = CommonUtil.getPersistence().get("DspEndpointGroupOUMapping", criteria);
            Iterator iterator = ouIdListObject.getRows("DspEndpointGroupOUMapping");
            while (iterator.hasNext())
            {
                Row ouIdRow = (Row) iterator.next();
                ouIdList.add(ouIdRow.getLong("OU_ID"));
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getOUIdsForGroup ", e);
        }
        return ouIdList;
    }

    /**
     * Builds one mapping row per OU and stores them all in a single add call. Errors, including a
     * null set, are only logged.
     */
    private void createOUGroupMapping(Long groupId, HashSet<Long> toBeAddedOUs)
    {
        try
        {
            if(toBeAddedOUs.size() > 0)
            {
                DataObject dObj = new WritableDataObject();
                for(Long ouId : toBeAddedOUs)
                {
                    Row row = new Row("DspEndpointGroupOUMapping");
                    row.set("GROUP_ID", groupId);
                    row.set("OU_ID", ouId);
                    dObj.addRow(row);
                }

                CommonUtil.getPersistence().add(dObj);

                LOGGER.log(Level.INFO, "Created DSPENDPOINTGROUPOUMAPPING for Group Id : {0} || OU Id(s) : {1}", new Object[]{groupId, toBeAddedOUs});
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in createOUGroupMapping ", e);
        }
    }

    public void deleteOUGroupMapping(Long groupId, HashSet<Long> toBeDeletedOUs)
    {
        try
        {
            // Skipping an empty set avoids running a delete with an empty IN list.
            if(toBeDeletedOUs.size() > 0)
            {
                Criteria deleteCriteria = new Criteria(Column.getColumn("DspEndpointGroupOUMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL);
                // Only rows matching both this group and one of the listed OUs are deleted. The
                // same OU mapped to other groups is left alone.
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("DspEndpointGroupOUMapping", "OU_ID"), toBeDeletedOUs.toArray(new Long[0]), QueryConstants.IN));

                CommonUtil.getPersistence().delete(deleteCriteria);

                LOGGER.log(Level.INFO, "Deleted DSPENDPOINTGROUPOUMAPPING for Group Id : {0} || OU Id(s) : {1}", new Object[]{groupId, toBeDeletedOUs});
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in deleteOUsForGroup ", e);
        }
    }

    /**
     * Returns each group id with the set of its OU ids. The inner join drops mapping rows whose
     * group has no DspGroupDetails row. A null sourceId returns groups of every source. For
     * example, rows (5,100), (5,101), (6,100) give {5:{100,101}, 6:{100}}.
     */
    public static HashMap<Long, HashSet<Long>> getGroupToOUIdMap(Long sourceId)
    {
        HashMap<Long, HashSet<Long>> groupToOUIdMap = new HashMap<>();
        try
        {
            SelectQuery idToListIdQuery = new SelectQueryImpl(Table.getTable("DspEndpointGroupOUMapping"));

            Join groupJoin = new Join("DspEndpointGroupOUMapping", "DspGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN);
            idToListIdQuery.addJoin(groupJoin);
            if(sourceId != null)
            {
                idToListIdQuery.setCriteria(new Criteria(Column.getColumn("DspGroupDetails", "SOURCE_ID"), sourceId, QueryConstants.EQUAL));
            }
            idToListIdQuery.addSelectColumn(Column.getColumn(null, "*"));

            DataObject idToListIdObject = CommonUtil.getPersistence().get(idToListIdQuery);
            Iterator idToListIdIterator = idToListIdObject.getRows("DspEndpointGroupOUMapping");
            while (idToListIdIterator.hasNext())
            {
                Row idToListIdRow = (Row) idToListIdIterator.next();
                Long groupId = idToListIdRow.getLong("GROUP_ID");
                Long ouId = idToListIdRow.getLong("OU_ID");
                // A new set is created only for a group seen for the first time. For later rows
                // the set is taken from the map and extended.
                HashSet<Long> ouIdList = new HashSet<>();
                if(groupToOUIdMap.containsKey(groupId))
                {
                    ouIdList = groupToOUIdMap.get(groupId);
                }
                ouIdList.add(ouId);
                groupToOUIdMap.put(groupId, ouIdList);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getGroupToOUIdMap ", e);
        }
        return groupToOUIdMap;
    }
    /**
     * groupId must not be null, because == -1 unboxes it. With -1 the query returns endpoints that
     * have any group. Otherwise it returns endpoints whose group differs from groupId. Unlike the
     * other readers, this method lets DataAccessException reach the caller.
     */
    public HashSet<String> getWorkstationGroupsEndpoints(Long groupId) throws DataAccessException
    {
        HashSet<String> otherGroupEndpointGuidList=new HashSet<>();
        Criteria criteria;
        if(groupId == -1)
        {
            criteria = new Criteria(Column.getColumn("DspEndpointDetails", "GROUP_ID"), null, QueryConstants.NOT_EQUAL);
        }
        else
        {
            criteria = new Criteria(Column.getColumn("DspEndpointDetails", "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL);
        }
        SelectQuery endpointDetailsQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
        endpointDetailsQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
        endpointDetailsQuery.setCriteria(criteria);
        DataObject endpointDetailsObject = CommonUtil.getPersistence().get(endpointDetailsQuery);
        Iterator<?> iterator = endpointDetailsObject.getRows("DspEndpointDetails");
        while (iterator.hasNext())
        {
            Row endpointDetailsRow = (Row) iterator.next();
            // Each row's group is checked against the group cache. Only endpoints in groups that
            // are not OU groups contribute their OBJECT_GUID.
            if(!GroupCacheHandler.isOUGroup(endpointDetailsRow.getLong("GROUP_ID")))
            {
                otherGroupEndpointGuidList.add(endpointDetailsRow.getString("OBJECT_GUID"));
            }
        }
        return otherGroupEndpointGuidList;
    }
}
