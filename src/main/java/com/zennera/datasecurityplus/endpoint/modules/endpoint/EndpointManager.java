/*
 * Keeps a process-wide cache of configured endpoints in three static maps: endpoint id to its
 * DspEndpointDetails row, agent id to endpoint id, and object GUID to endpoint id. The singleton
 * fills the cache when it is built, by reading endpoint rows joined to computer rows; the same
 * pass copies computer names onto endpoint names and can disable endpoints whose computer is
 * flagged deleted. Configuring an endpoint reuses or creates a DspServers row for the GUID,
 * registers an agent, stores a new endpoint row and adds it to the maps. Deleting removes entries
 * from the maps, the agent module and the table, or turns grouped endpoints into group-only
 * endpoints. Licence checks compare the enabled rows in the cache with the licence count.
 */
package com.zennera.datasecurityplus.endpoint.modules.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.constants.DspSourceConstants;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.ShareGeneralDetailsUtil;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.util.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointManager
{

    private static final Logger LOGGER                    = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Entries are added by the reload, by endpoint configuration and by conversion, and removed
     * only by deleteEndpoint; several methods lock on this map so that a lookup and the reload it
     * may trigger happen together.
     */
    public static ConcurrentHashMap<Long, Row> configuredComputersList  = new ConcurrentHashMap<Long, Row>();    // Has Endpoint id and Computer Row key value pair
    public static HashMap<Long, Long> endpointAgentMap     = new HashMap<Long, Long>();                        // Has Agent id and Endpoint id key value pair
    /**
     * Read by getIdListFromGuidList to turn GUIDs into endpoint ids; it is updated in the same
     * places as configuredComputersList.
     */
    public static HashMap<String, Long> guidToId              = new HashMap<String, Long>();                        // HasObjectGuid and Endpoint id

    /**
     * Volatile so that a thread which sees a non-null value from the unlocked check in getInstance
     * also sees a fully built object.
     */
    private static volatile EndpointManager instance         = null;

    /**
     * Creates the singleton lazily; the first call runs initialize, which queries the database, so
     * it can be slow and depends on persistence being available.
     */
    public static EndpointManager getInstance()
    {
        if (null == instance)
        {
            synchronized (EndpointManager.class)
            {
                // Checked again under the lock so that two threads that both saw null do not build
                // two instances, which would reload the cache twice.
                if (null == instance)
                {
                    instance = new EndpointManager();
                }
            }
        }
        return instance;
    }

    /**
     * trigger initialize method
     */
    private EndpointManager()
    {
        initialize();
    }

    /**
     * On a cache miss the whole table is reloaded once and the map is read again; the result is
     * still null if the id has no endpoint row with a matching computer row. Holding the lock
     * makes callers that miss at the same time wait rather than all reloading.
     */
    public Row getConfiguredComputerRow(Long endpointId)
    {
        Row endpointRow;
        synchronized (configuredComputersList)
        {
            if (!configuredComputersList.containsKey(endpointId))
            {
                updateConfiguredComputersList(false);
            }
            endpointRow = configuredComputersList.get(endpointId);
        }
        return endpointRow;
    }

    /**
     * The count includes disabled endpoints; use noOfLicensedEndpoints for enabled ones only.
     */
    public int getConfiguredComputersCount()
    {
        synchronized (configuredComputersList)
        {
            return configuredComputersList.size();
        }
    }

    /**
     * Replaces any row already cached for the id.
     */
    public void setConfiguredComputerRow(Long endpointId, Row endpointRow)
    {
        synchronized (configuredComputersList)
        {
            configuredComputersList.put(endpointId, endpointRow);
        }
    }

    public Set<Long> getConfiguredComputerIds()
    {
        // This returns the live key set, not a copy. Changes made by other methods show through
        // it; the map is concurrent, so iterating it while they change it does not throw.
        return configuredComputersList.keySet();
    }

    /**
     * Reloads the cache from the database and returns the ids of endpoints it disabled in this
     * run, which is empty when disableIsDeleted is false or when the load fails. It only adds or
     * overwrites map entries, so ids that have left the table stay cached until deleteEndpoint
     * removes them.
     */
    public HashSet<Long> updateConfiguredComputersList(boolean disableIsDeleted)
    {
        HashSet<Long> isDeletedIds = new HashSet<>();
        SelectQuery endpointsQuery = null;
        Join computerJoin = null;
        DataObject endpointDataObject = null;
        try
        {
            LOGGER.log(Level.INFO, "EndpointManager :: updateConfiguredComputersList started... disableIsDeleted : {0}", disableIsDeleted);
            endpointsQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
            // Selecting every column brings the joined computer rows into the result, which the
            // lookup for each endpoint below reads without another query.
            endpointsQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Each endpoint row is expected to match a computer row by OBJECT_GUID.
            computerJoin = new Join("DspEndpointDetails", "DspComputerGeneralDetails", new String[]
            {
                "OBJECT_GUID"
            }, new String[]
            {
                "OBJECT_GUID"
            }, Join.INNER_JOIN);
            endpointsQuery.addJoin(computerJoin);
            // No criteria, so every endpoint row that has a matching computer row is loaded.
            endpointsQuery.setCriteria(null);
            endpointDataObject = CommonUtil.getPersistence().get(endpointsQuery);
            if (!endpointDataObject.isEmpty())
            {
                boolean isUpdate = false;
                HashMap<Long, ArrayList< Pair<String, String>>> oldNewEndpointNames = new HashMap<>();
                // Changed endpoint rows are marked in this sub-object and written in one update
                // after the loop.
                DataObject updateDataObject = endpointDataObject.getDataObject("DspEndpointDetails", null);
                Row endpointRow;
                String endpointName;
                Long endpointId;
                Iterator<?> endpointsIterator = endpointDataObject.getRows("DspEndpointDetails");
                while (endpointsIterator.hasNext())
                {
                    // Errors are caught for each row, so a row that fails, for example one whose
                    // computer row or name is missing, is logged and skipped while the others
                    // still load.
                    try
                    {
                        endpointRow = (Row) endpointsIterator.next();
                        endpointId = (Long) endpointRow.get("ENDPOINT_ID");
                        Criteria computerCriteria = new Criteria(
                            Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), endpointRow.getString("OBJECT_GUID"), QueryConstants.EQUAL);
                        Row computerRow = endpointDataObject.getRow("DspComputerGeneralDetails", computerCriteria);
                        String name = computerRow.getString("NAME");
                        endpointName = endpointRow.getString("ENDPOINT_NAME");

                        // The computer name wins. Example: endpoint "PC-OLD" whose computer is now
                        // "PC-NEW" gets ENDPOINT_NAME "PC-NEW", and the pair ("PC-OLD", "PC-NEW")
                        // is recorded under the row's SOURCE_ID so share details can be renamed
                        // afterwards.
                        if (!name.equals(endpointName))
                        {
                            LOGGER.log(Level.INFO, "EndpointManager :: Updating endpoint name from {0} to {1}", new Object[]
                            {
                                endpointName,
                                name
                            });
                            endpointRow.set("ENDPOINT_NAME", name);
                            Long sourceId = (Long) endpointRow.get("SOURCE_ID");
                            if (oldNewEndpointNames.containsKey(sourceId))
                            {
                                oldNewEndpointNames.get(sourceId).add(new Pair<String, String>(endpointName, name));
                            }
                            else
                            {
                                ArrayList<Pair<String, String>> arrayList = new ArrayList<>();
                                arrayList.add(
                                        new Pair<String, String>(endpointName, name));
                                oldNewEndpointNames.put(sourceId, arrayList);
                            }
                            // Keeps the local name current so that the disable log below shows the
                            // new name.
                            endpointName = name;
                            updateDataObject.updateRow(endpointRow);
                            isUpdate = true;
                        }
                        // Only endpoints that are still enabled are disabled and reported; an
                        // already disabled endpoint on a deleted computer is not added to
                        // isDeletedIds.
                        if (disableIsDeleted && computerRow.getBoolean("IS_DELETED") && endpointRow.getBoolean("IS_ENABLED"))
                        {
                            LOGGER.log(Level.INFO, "EndpointManager :: Disabling endpoint {0} since is_deleted...", new Object[]
                            {
                                endpointName
                            });

                            endpointRow.set("IS_ENABLED", false);
                            updateDataObject.updateRow(endpointRow);
                            isUpdate = true;
                            isDeletedIds.add(endpointId);
                        }
                        // The cache gets the same row object that was changed above, so it holds
                        // the new name and flag before the database write.
                        configuredComputersList.put(endpointId, endpointRow);
                        endpointAgentMap.put((Long) endpointRow.get("AGENT_ID"), endpointId);
                        guidToId.put((String) endpointRow.get("OBJECT_GUID"), endpointId);
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "EndpointManager :: Exception ", e);
                    }
                }
                // One write covers renames and disables. If it throws, the outer catch logs it,
                // share details are not renamed, and the cache already holds the new values.
                if (isUpdate)
                {
                    CommonUtil.getPersistence().update(updateDataObject);
                    ShareGeneralDetailsUtil.updateEndpointNameForShareGeneralDetails(oldNewEndpointNames);
                }
            }
            LOGGER.log(Level.INFO, "EndpointManager :: updateConfiguredComputersList finished...");
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "EndpointManager :: Error while updateConfiguredComputersList ", e);
        }
        return isDeletedIds;
    }

    /**
     * Public reload entry point; it refreshes entries but does not clear the maps first.
     */
    public void initialize()
    {
        updateConfiguredComputersList(false);
    }

    /**
     * Produces ids in the same order as the GUIDs; a GUID not in guidToId is looked up as null
     * instead of raising an error.
     */
    public JSONArray getIdListFromGuidList(JSONArray guidList)
    {
        JSONArray idList = new JSONArray();
        try
        {
            for (int i = 0; i < guidList.length(); i++)
            {
                idList.put(guidToId.get(guidList.get(i)));
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception converting GUID into Endpoint id: " + ex);
        }
        return idList;
    }

    /**
     * Queries the table directly, not the cache. With several rows of the same name the first row
     * is used; a null name, no matching row or any query failure leaves the result null.
     */
    public static Long getEndpointID(String endpointName)
    {
        Long endpointId = null;

        try
        {
            if (endpointName != null)
            {
                SelectQuery endpointQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
                Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_NAME"), endpointName, QueryConstants.EQUAL);
                endpointQuery.setCriteria(criteria);
                endpointQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
                DataObject endpointObject = CommonUtil.getPersistence().get(endpointQuery);
                Row endpointData = endpointObject.getFirstRow("DspEndpointDetails");
                endpointId = (Long) endpointData.get("ENDPOINT_ID");
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in Gettind endpoint Info", ex);
        }
        return endpointId;
    }

    /**
     * Records a USB unblock response. The status stored is a resource key and is set only for the
     * two known actions; any other action leaves the status unset. A null unBlockAction throws out
     * of the method, since only DataAccessException is caught.
     */
    public static void addUsbResponseRow(Long responseId, String endpointID, Long time, Long unBlockAction, String userName)
    {
        try
        {
            ResourceBundleMgr.getInstance().getBundle();
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("DspUsbUnBlockResponseReport");
            row.set("RESPONSE_ID", responseId);
            row.set("ENDPOINT_ID", endpointID);
            row.set("USB_UNBLOCKED_TIME", time);
            if (unBlockAction.equals(EndpointConstants.USB_ACTION_1))
            {
                row.set("USB_UNBLOCK_RESPONSE_STATUS", "dsp.endpoint.response.usb_unblocked_via_unblock_all");
            }
            else if (unBlockAction.equals(EndpointConstants.USB_ACTION_2))
            {
                row.set("USB_UNBLOCK_RESPONSE_STATUS", "dsp.endpoint.response.usb_unblocked_via_only_connected_usb");
            }
            row.set("UNBLOCKED_BY", userName);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
        catch (DataAccessException e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * The given row is used for the first id only. After that each row is read from the table. An
     * endpoint with no group, or any endpoint when isGroupDelete is true, is removed from the
     * three maps and its agent module is deleted. A grouped endpoint in a non-group delete is
     * taken out of the caller's set and converted instead. Example: ids {1, 2}, endpoint 1 has no
     * group and endpoint 2 has group 5, with isGroupDelete false: 1 is deleted, 2 is converted,
     * DeletedList is {1} and ConvertedList is {2}.
     */
    public HashMap<String, HashSet<Long>> deleteEndpoint(HashSet<Long> endpointIDList, boolean isGroupDelete, Row endpointRow)
    {
        Iterator<Long> iterator = endpointIDList.iterator();
        HashMap<String, HashSet<Long>> deletionMap = new HashMap<>();
        HashMap<Long, Row> convertEndpointMap = new HashMap<>();
        while (iterator.hasNext())
        {
            Long endpointID = iterator.next();
            try
            {
                if (endpointRow == null)
                {
                    Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointID, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointDetails", criteria);
                    if (!dataObject.isEmpty())
                    {
                        endpointRow = dataObject.getFirstRow("DspEndpointDetails");
                    }
                }
                // An id with no row found stays in the deletion set; the maps are left alone and
                // the table delete below matches nothing for it.
                if (endpointRow != null)
                {
                    Long groupId = endpointRow.getLong("GROUP_ID");
                    if (isGroupDelete || groupId == null)
                    {
                        LOGGER.log(Level.WARNING, "Deleting Endpoint : {0} || isGroupDelete : {1}", new Object[]
                        {
                            endpointRow,
                            isGroupDelete
                        });
                        Long agentId = (Long) endpointRow.get("AGENT_ID");
                        endpointAgentMap.remove(agentId);
                        String objectGUID = (String) endpointRow.get("OBJECT_GUID");
                        guidToId.remove(objectGUID);
                        configuredComputersList.remove(endpointID);
                        AgentManager.getInstance().deleteModule(agentId, EndpointConstants.MODULE_ID, true);
                    }
                    else
                    {
                        // Removing through the iterator avoids a ConcurrentModificationException;
                        // it also changes the set the caller passed in.
                        iterator.remove();
                        convertEndpointMap.put(endpointID, endpointRow);
                    }
                }
                // Only the row passed in for the first id may be reused; the next id must read its
                // own row.
                endpointRow = null;
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception in removing endpoint with id " + endpointID + "from maps: ", ex);
                // Reset here too, so the next id is not handled with this id's row.
                endpointRow = null;
            }
        }
        // Conversion runs before the delete, and converted ids were already removed from
        // endpointIDList, so their rows are updated and not deleted.
        convertEndpointsToOnlyGroup(convertEndpointMap);
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointIDList.toArray(new Long[0]), QueryConstants.IN);
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in deleting endpoints from DSPENDPOINTDETAILS: ", ex);
        }
        // This is the caller's own set, trimmed of converted ids, not a copy.
        deletionMap.put("DeletedList", endpointIDList);
        // Copied so that the result does not share the internal map's key view.
        deletionMap.put("ConvertedList", new HashSet<>(convertEndpointMap.keySet()));
        return deletionMap;
    }

    /**
     * Removes group mapping rows whose group is in groupIds and whose endpoint is in the given
     * map. Each non-workstation endpoint is then deleted outright as a group delete, while each
     * workstation keeps its endpoint row with GROUP_ID set to null. Returns the workstation ids.
     * Example: endpoints {7: server, 8: workstation} give a full delete of 7 and a GROUP_ID reset
     * of 8, and the method returns {8}.
     */
    public HashSet<Long> deleteEndpointForGroup(HashMap<Long, Row> toBeDeletedEndpoints, HashSet<Long> groupIds)
    {
        HashSet<Long> updateSet = new HashSet<>();
        if (toBeDeletedEndpoints.size() > 0)
        {
            try
            {
                LOGGER.log(Level.INFO, "Deleting existing group(s) {0} workstation(s) {1}", new Object[]
                {
                    groupIds,
                    toBeDeletedEndpoints.keySet()
                });
                Criteria deleteCriteria = new Criteria(Column.getColumn("DspGroupEndpointMapping", "GROUP_ID"), groupIds.toArray(new Long[]
                {}), QueryConstants.IN);
                deleteCriteria = deleteCriteria.and(
                        new Criteria(Column.getColumn("DspGroupEndpointMapping", "ENDPOINT_ID"), toBeDeletedEndpoints.keySet().toArray(new Long[]
                        {}), QueryConstants.IN));
                CommonUtil.getPersistence().delete(deleteCriteria);
                HashSet<Long> deleteSet = new HashSet<>();
                for (Map.Entry<Long, Row> entry : toBeDeletedEndpoints.entrySet())
                {
                    Row enpRow = entry.getValue();
                    if (!enpRow.getBoolean("IS_WORKSTATION"))
                    {
                        HashSet<Long> ids = new HashSet<>();
                        ids.add(entry.getKey());
                        deleteSet.add(entry.getKey());
                        // Passing the row and isGroupDelete true makes deleteEndpoint skip the
                        // table read and the group check.
                        deleteEndpoint(ids, true, entry.getValue());
                    }
                    else
                    {
                        updateSet.add(entry.getKey());
                    }
                }
                if (updateSet.size() > 0)
                {
                    LOGGER.log(Level.INFO, "Updating GROUP_ID TO null for {0}", new Object[]
                    {
                        updateSet
                    });
                    UpdateQuery update = new UpdateQueryImpl("DspEndpointDetails");
                    update.setCriteria(new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), updateSet.toArray(new Long[]
                    {}), QueryConstants.IN));
                    update.setUpdateColumn("GROUP_ID", null);
                    CommonUtil.getPersistence().update(update);
                }
                if (deleteSet.size() > 0)
                {
                    // Only fully deleted endpoints are dropped from the device cache; workstations
                    // stay.
                    DevicesCacheHandler.removeDeviceIdsFromCache(deleteSet);
                }

            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception in deleteEndpointForGroup ", e);
            }
        }
        return updateSet;
    }

    /**
     * A refresh reloads rows but does not drop stale ids; the array is a snapshot taken after
     * that.
     */
    protected Long[] getEndpointIds(Boolean refresh)
    {
        if (refresh)
        {
            initialize();
        }
        Set<Long> endpointSetLong = configuredComputersList.keySet();
        return endpointSetLong.toArray(new Long[0]);
    }

    public Integer noOfLicensedEndpoints()
    {
        Integer licensedEndpoints = 0;
        // Only enabled endpoints count against the licence. The shared map is concurrent, so
        // other threads may change it while this counts.
        for (Row endpointRow : configuredComputersList.values())
        {
            if ((Boolean) endpointRow.get("IS_ENABLED"))
            {
                licensedEndpoints++;
            }
        }
        return licensedEndpoints;
    }

    /**
     * Strictly less than, so with a licence count of 10 and 10 enabled endpoints no more can be
     * enabled.
     */
    public boolean checkIfEndpointCanBeEnabled()
    {
        return noOfLicensedEndpoints() < EndpointLicenseNotifier.getInstance().getLicenseCount();
    }

    /**
     * Can be negative when more endpoints are enabled than licensed, for example 8 licences and 10
     * enabled gives -2.
     */
    public int getRemainingEndpoints()
    {
        return EndpointLicenseNotifier.getInstance().getLicenseCount() - noOfLicensedEndpoints();
    }

    /**
     * SUCCESS is true only when getEndpointRow returned a row. getEndpointRow catches its own
     * errors and then returns a map with no ROW, so a failure shows up as SUCCESS false.
     */
    public HashMap<Object,Object> configureEndpoint(JSONObject jsonData)
    {
        HashMap<Object,Object> messageMap = new HashMap<Object,Object>();
        boolean status = false;
        try
        {
            HashMap<String, Object> rowMap = getEndpointRow(jsonData);
            if (rowMap.containsKey("ROW"))
            {
                messageMap.put("ROW", rowMap.get("ROW"));
                status = true;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in configureEndpoint : ", e);
        }
        messageMap.put("SUCCESS", status);
        return messageMap;
    }

    /**
     * Builds, stores and caches a new endpoint row. The DspServers SERVER_ID for the GUID becomes
     * the endpoint id, so an endpoint shares its id with the server entry for the same GUID.
     */
    private HashMap<String, Object> getEndpointRow(JSONObject endpointDetails)
    {
        HashMap<String, Object> rowMap = new HashMap<String, Object>();
        try
        {
            String objectGuid;
            // Without OBJECT_GUID, the endpoint name is used as the GUID; if both are missing the
            // get throws and an empty map is returned.
            if (endpointDetails.has("OBJECT_GUID"))
            {
                objectGuid = endpointDetails.get("OBJECT_GUID").toString();
            }
            else
            {
                objectGuid = endpointDetails.get("ENDPOINT_NAME").toString();
            }
            Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
            DataObject serversObj = CommonUtil.getPersistence().get("DspServers", criteria);
            Row serverRow;
            // A GUID not yet in DspServers gets a new row; otherwise the row already stored is
            // reused.
            if (serversObj.isEmpty())
            {
                serverRow = new Row("DspServers");
                serverRow.set("OBJECT_GUID", objectGuid);
                serversObj.addRow(serverRow);
                CommonUtil.getPersistence().update(serversObj);
            }
            else
            {
                serverRow = serversObj.getRow("DspServers");
            }
            Long endPointID = (Long) serverRow.get("SERVER_ID");
            String endpointName = endpointDetails.getString("ENDPOINT_NAME");
            // A DNS name of "-" is ignored. Example: DNS "pc01.corp.local" is cut to "pc01"; if
            // ENDPOINT_NAME is "PC-02" the name becomes "pc01", but if it is "PC01" the given name
            // and its casing are kept.
            if (endpointDetails.has("DNS_NAME") && !endpointDetails.getString("DNS_NAME").equals("-"))
            {
                String dnsName = endpointDetails.getString("DNS_NAME");

                int index = dnsName.indexOf(".");
                if (index != -1)
                {
                    dnsName = dnsName.substring(0, index);
                }

                if (!dnsName.equalsIgnoreCase(endpointName))
                {
                    endpointName = dnsName;
                }
            }
            Row endpointConfigRow = new Row("DspEndpointDetails");
            endpointConfigRow.set("ENDPOINT_ID", endPointID);
            endpointConfigRow.set("OBJECT_GUID", objectGuid);
            endpointConfigRow.set("ENDPOINT_NAME", endpointName);
            if (endpointDetails.has("SOURCE_ID"))
            {
                Long sourceID = endpointDetails.getLong("SOURCE_ID");
                // Workgroup workstations take their source id from DspWorkgroupConfiguration for
                // this GUID instead of the one sent in.
                if (sourceID.equals(DspSourceConstants.DomainType.WORKGROUP_WORKSTATION))
                {
                    endpointConfigRow.set("SOURCE_ID", EndpointManager.getInstance().getWGEndpointSourceID(objectGuid));

                }
                else
                {
                    endpointConfigRow.set("SOURCE_ID", sourceID);
                }
                endpointConfigRow.set("MACHINE_TYPE", 11);
            }

            // Checked before this endpoint is counted, so it is enabled only if a licence is still
            // free.
            if (checkIfEndpointCanBeEnabled())
            {
                endpointConfigRow.set("IS_ENABLED", Boolean.TRUE);
            }
            else
            {
                endpointConfigRow.set("IS_ENABLED", Boolean.FALSE);
            }

            // The agent is configured before the row is built so that its id can be stored in the
            // row.
            Long agentID = AgentManager.getInstance().configureAgent(objectGuid, EndpointConstants.MODULE_ID, Boolean.TRUE);

            endpointConfigRow.set("AGENT_ID", agentID);
            if (endpointDetails.has("IS_WORKSTATION"))
            {
                endpointConfigRow.set("IS_WORKSTATION", endpointDetails.getBoolean("IS_WORKSTATION"));
            }

            DataObject endpointConfigObj = new WritableDataObject();
            endpointConfigObj.addRow(endpointConfigRow);
            CommonUtil.getPersistence().add(endpointConfigObj);

            // The caches are filled once the row is persisted, so a failed add leaves them as
            // they were.
            EndpointManager.endpointAgentMap.put(agentID, endPointID);
            configuredComputersList.put(endPointID, endpointConfigRow);
            guidToId.put(objectGuid, endPointID);
            rowMap.put("ROW", endpointConfigRow);
            LOGGER.log(Level.INFO, "Agent {0} mapped to the Endpoint {1} successfully", new Object[]
            {
                agentID,
                endpointName
            });
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "GetEndpointRow exception", ex);
        }
        return rowMap;
    }

    /**
     * Reads only the cache and does not reload on a miss, unlike getConfiguredComputerRow; an
     * uncached id or any error gives null.
     */
    public AgentObject getAgentObject(Long endpointId)
    {
        AgentObject agentObject = null;
        try
        {
            Row endpointRow = configuredComputersList.get(endpointId);
            if (endpointRow != null)
            {
                Long agentId = (Long) endpointRow.get("AGENT_ID");
                agentObject = AgentManager.getInstance().getAgentObject(agentId);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception sending data to endpoint: ", ex);
        }
        return agentObject;
    }
    /**
     * Works on cached endpoints only. An uncached id does nothing, and a missing agent object
     * fails at the sync call and is logged.
     */
    public void sendDataToEndpoint(Long endpointId)
    {
        try
        {
            Row endpointRow = configuredComputersList.get(endpointId);
            if (endpointRow != null)
            {
                Long agentId = (Long) endpointRow.get("AGENT_ID");
 
                AgentObject aObj = AgentManager.getInstance().getAgentObject(agentId);
                aObj.syncConfiguration(EndpointConstants.MODULE_ID);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception sending data to endpoint: ", ex);
        }

    }

    /**
     * The configuration push runs on a new thread, so this returns at once; a null or empty id set
     * starts nothing.
     */
    public void updateConfigurationInEndpoint(HashSet<Long> ids, ConfigurationType configurationType)
    {
        if (ids != null && ids.size() > 0)
        {
            LOGGER.log(Level.INFO, "updateConfigurationInEndpoint started for {0} || type : {1}", new Object[]
            {
                ids,
                configurationType
            });
            UpdateConfigurationThread updateThreadObject = new UpdateConfigurationThread(ids, configurationType);
            Thread updateThread = new Thread(updateThreadObject);
            updateThread.start();
        }
    }

    /**
     *
     * Updates LAST_EVENT_TIME in the DspEndpointDetails table
     *
     * @param endpointId
     * @param lastEventTime
     * @throws DataAccessException
     */
    public void updateLastEventTime(Long endpointId, Long lastEventTime) throws DataAccessException
    {
        // Changes the table only; the cached row keeps its old LAST_EVENT_TIME. Failures reach the
        // caller.
        UpdateQuery update = new UpdateQueryImpl("DspEndpointDetails");
        update.setCriteria(new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
        update.setUpdateColumn("LAST_EVENT_TIME", lastEventTime);
        CommonUtil.getPersistence().update(update);
    }
    
    /**
     * Uses the first matching workgroup configuration row; query failures reach the caller.
     */
    public Long getWGEndpointSourceID(String objectGuid) throws DataAccessException 
    {
        Criteria cri = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
        DataObject dObj = com.manageengine.fap.common.server.util.CommonUtil.getPersistence().get("DspWorkgroupConfiguration", cri);
        Row row = dObj.getFirstRow("DspWorkgroupConfiguration");
        return row.getLong("SOURCE_ID");
    }

    /**
     * Removes the endpoints' policy mappings and custom folders, then marks them as not
     * workstations. The cache gets IS_WORKSTATION false, while HAS_CUSTOM_OBJECTS is cleared only
     * in the table. An empty map does nothing.
     */
    private void convertEndpointsToOnlyGroup(HashMap<Long, Row> convertEndpointMap)
    {
        if (!convertEndpointMap.isEmpty())
        {
            LOGGER.log(Level.INFO, "convertEndpointsToOnlyGroup started... {0}", convertEndpointMap);
            try
            {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspEndpointPolicyMapping", "ENDPOINT_ID"),
                                                                convertEndpointMap.keySet().toArray(new Long[0]),
                                                                QueryConstants.IN));
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspEndpointCustomFolders", "ENDPOINT_ID"),
                                                                convertEndpointMap.keySet().toArray(new Long[0]),
                                                                QueryConstants.IN));

                for (Map.Entry<Long, Row> entry : convertEndpointMap.entrySet())
                {
                    Row endpointRow = entry.getValue();
                    endpointRow.set("IS_WORKSTATION", false);
                    configuredComputersList.put(entry.getKey(), endpointRow);
                }

                UpdateQuery query = new UpdateQueryImpl("DspEndpointDetails");
                query.setCriteria(new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"),
                                               convertEndpointMap.keySet().toArray(new Long[0]),
                                               QueryConstants.IN));
                query.setUpdateColumn("IS_WORKSTATION", false);
                query.setUpdateColumn("HAS_CUSTOM_OBJECTS", false);
                // One update covers every converted id; a failure here is logged after the cache
                // has already been changed.
                CommonUtil.getPersistence().update(query);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error in convertEndpointToOnlyGroup ", e);
            }
            LOGGER.log(Level.INFO, "convertEndpointsToOnlyGroup finished...");
        }

    }

}
