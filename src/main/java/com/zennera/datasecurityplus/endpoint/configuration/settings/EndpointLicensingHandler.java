/*
 * Works out which computers an endpoint configuration request covers, and whether the endpoint
 * license has room for it. getComputerEndpointObject builds a query over DspComputerGeneralDetails
 * left-joined to DspEndpointDetails. It also fills a caller-owned set of GUIDs that are leaving a
 * group. processLicensing takes a DataObject holding rows of both tables, plus that same set. It
 * sorts each computer into new, no-action, disabled or to-be-deleted, then compares the seats
 * needed with the seats left. processLicensingForOU does the same sorting for OU-based groups,
 * working from an EndpointOUModel. All callers share one lazily created instance.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.adobjects.OUHandler;
import com.manageengine.dsp.framework.constants.DspSourceConstants;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.base.EndpointLicenseNotifier;
import com.zennera.datasecurityplus.endpoint.configuration.settings.ou.EndpointOUHandler;
import com.zennera.datasecurityplus.endpoint.models.EndpointOUModel;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointLicensingHandler {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a half-constructed object.
     */
    private static volatile EndpointLicensingHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private EndpointLicensingHandler() {
    }

    /**
     * The lock is taken only while instance is still null; the second null check inside it stops
     * two racing threads from each creating an instance.
     */
    public static EndpointLicensingHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointLicensingHandler.class) {
                if (instance == null) {
                    instance = new EndpointLicensingHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Chooses the computer criteria from the request. With a selectedWorkstations list, it matches
     * exactly those GUIDs, filtered for groups. With both isAllWorkstations and isNew, it reuses
     * the criteria of WorkstationPopupHandler's query. Otherwise the criteria stays null. For an
     * existing group it also adds to toBeDeletedEndPointGuidList the members that are no longer
     * selected. Any exception is logged and rethrown.
     */
    public SelectQuery getComputerEndpointObject(Long domainId, JSONObject requestJSON, boolean isGroup, @NonNull HashSet<String> toBeDeletedEndPointGuidList) throws Exception {

        SelectQuery compQuery = new SelectQueryImpl(Table.getTable("DspComputerGeneralDetails"));

        try {
            Criteria criteria = null;

            if (requestJSON.has("selectedWorkstations")) {
                JSONArray workstationArray = requestJSON.getJSONArray("selectedWorkstations");
                // Each element goes through toString, so numeric entries become strings, and the
                // set drops duplicate GUIDs.
                HashSet<String> workstationGuidList = new HashSet<>();

                for (int i = 0; i < workstationArray.length(); i++) {
                    workstationGuidList.add(workstationArray.get(i).toString());
                }
                LOGGER.log(Level.INFO, "selectedWorkstations size : {0}", workstationGuidList.size());

                if (isGroup) {

                    // In group mode isNew is required, and groupId is required when isNew is
                    // false; a missing key throws out of getBoolean or getLong, and the exception
                    // is logged and rethrown.
                    boolean isNew = requestJSON.getBoolean("isNew");
                    final Long currGroupId = (isNew) ? null : requestJSON.getLong("groupId");
                    SelectQuery endpointDetailsQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
                    endpointDetailsQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
                    // Loads the endpoint rows of the selected GUIDs only to read their GROUP_ID;
                    // selected computers with no endpoint row are not affected by this filtering.
                    endpointDetailsQuery.setCriteria(new Criteria(Column.getColumn("DspEndpointDetails", "OBJECT_GUID"), workstationGuidList.toArray(new String[0]), QueryConstants.IN));
                    DataObject dataObject = CommonUtil.getPersistence().get(endpointDetailsQuery);
                    Iterator<?> iterator = dataObject.getRows("DspEndpointDetails");

                    while (iterator.hasNext()) {
                        // A failure on one row is logged and that row is skipped, so the remaining
                        // rows are still checked.
                        try {
                            Row enpRow=(Row)iterator.next();
                            String guid = enpRow.getString("OBJECT_GUID");
                            Long groupId = enpRow.getLong("GROUP_ID");

                            // A new group may not take any endpoint already in any group. An
                            // existing group drops only endpoints that belong to a different
                            // group. Example: when editing group 5, a row with GROUP_ID 7 is
                            // removed, while GROUP_ID 5 or null is kept.
                            if (isNew) {
                                if (groupId != null) {
                                    LOGGER.log(Level.WARNING, "Removing GUID 1 (Belongs to other group) : {0}", enpRow);
                                    workstationGuidList.remove(guid);
                                }
                            } else if (groupId != null && groupId.longValue() != currGroupId.longValue()) {
                                LOGGER.log(Level.WARNING, "Removing GUID 2 (Belongs to other group) : {0}", enpRow);
                                workstationGuidList.remove(guid);
                            }
                        }catch(Exception e){
                            LOGGER.log(Level.SEVERE, "Exception : ", e);
                        }
                    }
                    
                    // Members of the edited group that are no longer selected are queued for
                    // deletion. They are then added back to the query list so their rows come back
                    // and processLicensing can classify them. Example: old members {A,B} and
                    // selected {B,C} give deletion {A} and query list {A,B,C}.
                    if(!isNew){
                        HashSet<Long>groupIds=new HashSet<>();
                        groupIds.add(currGroupId);
                        HashSet<String>oldEndPointGuidList=CustomGroupsHandler.getInstance().getEndpointGuidListForGroup(groupIds);
                        LOGGER.log(Level.INFO, "oldEndPointGuidList size : {0}", oldEndPointGuidList.size());
                        for(String guid:oldEndPointGuidList){
                            if(!workstationGuidList.contains(guid)){
                                toBeDeletedEndPointGuidList.add(guid);
                            }
                        }
                        // Every entry of the caller's set is merged, including any it held before
                        // this call.
                        if(toBeDeletedEndPointGuidList.size()>0){
                            workstationGuidList.addAll(toBeDeletedEndPointGuidList);
                        }
                        LOGGER.log(Level.INFO, "toBeDeletedEndPointGuidList size : {0}", toBeDeletedEndPointGuidList.size());
                    }
                    
                }

                // Both the group and non-group paths end here; outside group mode the selection is
                // used exactly as sent.
                criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), workstationGuidList.toArray(new String[0]), QueryConstants.IN);
            } else if (requestJSON.has("isAllWorkstations") && requestJSON.has("isNew")) {
                boolean isNew = requestJSON.getBoolean("isNew");
                if (isNew) {
                    Criteria criteria1 = null;
                    if (isGroup) {
                        // For a new group, a GROUP_ID criteria with a null value is handed to
                        // WorkstationPopupHandler. Only the criteria of the returned query is
                        // reused, because the select columns and the join are rebuilt below.
                        criteria1 = new Criteria(Column.getColumn("DspEndpointDetails", "GROUP_ID"), null, QueryConstants.NOT_EQUAL);
                    }
                    SelectQuery selectQuery = WorkstationPopupHandler.getInstance().constructSelectQuery(null, domainId, criteria1);
                    criteria = selectQuery.getCriteria();
                } else {
                    Long groupId = requestJSON.getLong("groupId");
                    Criteria criteria1 = null;
                    if (isGroup) {
                        // For an existing group, a GROUP_ID not-equal criteria on the current
                        // group id is passed in place of the null-value one.
                        criteria1 = new Criteria(Column.getColumn("DspEndpointDetails", "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL);
                    }
                    SelectQuery selectQuery;
                    // Workgroup workstations are queried under the workgroup source instead of the given domain
                    if(requestJSON.has("WorkgroupWorkstationID") && requestJSON.getString("WorkgroupWorkstationID").equals("87718783")){
                            selectQuery = WorkstationPopupHandler.getInstance().constructSelectQuery(null, DspSourceConstants.DomainType.WORKGROUP_WORKSTATION, criteria1);
                    }else{
                            selectQuery = WorkstationPopupHandler.getInstance().constructSelectQuery(null, domainId, criteria1);
                    }
                     // A null query from WorkstationPopupHandler leaves the criteria null.
                     if (selectQuery != null) {
                        criteria = selectQuery.getCriteria();
                    }
                }
            }

            compQuery.setCriteria(criteria);
            compQuery.addSelectColumn(Column.getColumn(null, "*"));

            // The left join keeps computers that have no endpoint row yet. processLicensing treats
            // a missing DspEndpointDetails row as a new computer.
            Join endpointJoin = new Join("DspComputerGeneralDetails", "DspEndpointDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN);
            compQuery.addJoin(endpointJoin);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getComputerEndpointObject : ", ex);
            throw ex;
        }

        return compQuery;
    }

    /**
     * Copies the identity columns of a computer row into JSON, renaming NAME to ENDPOINT_NAME.
     * domainId must be non-null, since equals is called on it.
     */
    public JSONObject putCommonDataFromRowToObject(Row compRow, Long domainId, String domainName) {

        JSONObject endpointDetails = new JSONObject();
        endpointDetails.put("OBJECT_GUID", compRow.get("OBJECT_GUID"));
        endpointDetails.put("ENDPOINT_NAME", compRow.get("NAME"));
        endpointDetails.put("DNS_NAME", compRow.get("DNS_NAME"));

        // Workgroup computers keep the SOURCE_ID from their own row. Any other source uses the
        // given domainId for every row.
        if (domainId.equals(DspSourceConstants.DomainType.WORKGROUP_WORKSTATION)) {
            endpointDetails.put("SOURCE_ID", compRow.get("SOURCE_ID"));
        } else {
            endpointDetails.put("SOURCE_ID", domainId);
        }

        endpointDetails.put("SOURCE_NAME", domainName);

        return endpointDetails;
    }

    /**
     * Sorts every computer row of the DataObject into one of four buckets. It returns them with a
     * licenseMap, whose canConfigure flag tells whether the new seats fit the license. The
     * deletion set must be non-null and is only read. A failure on one row skips that row; a
     * failure of the whole loop still returns the buckets filled so far.
     */
    public HashMap<String, Object> processLicensing(DataObject compEndpointObject, boolean isGroup, @NonNull HashSet<String> toBeDeletedEndPointGuidList) {

        LOGGER.log(Level.INFO, "processLicensing started...");
        HashMap<String,Object>resultMap=new HashMap<>();

        ArrayList<Row> newComps = new ArrayList<>();
        HashMap<Long, Row> disabledEndpoints = new HashMap<>();
        HashMap<Long, Row> noActionEndpoints = new HashMap<>();
        HashMap<Long, Row> toBeDeletedEndpoints = new HashMap<>();
        HashMap<String, Object> licenseMap = new HashMap<>();
        int deletedCount = 0;

        try {
            // With an empty DataObject every bucket is empty and totalCount is 0, so canConfigure
            // is false only when the remaining seats are already negative.
            if (!compEndpointObject.isEmpty()) { 
                Criteria criteria;
                Row endpointRow;
                long endpointId;
                Iterator<?> iterator = compEndpointObject.getRows("DspComputerGeneralDetails");
                while (iterator.hasNext()) {
                    try {
                        Row compRow = (Row) iterator.next();
                        // Finds the endpoint row by GUID inside the same DataObject, so it only
                        // sees rows that the joined query returned.
                        criteria = new Criteria(new Column("DspEndpointDetails", "OBJECT_GUID"), compRow.get("OBJECT_GUID"), QueryConstants.EQUAL);
                        endpointRow = compEndpointObject.getRow("DspEndpointDetails", criteria);
                        // A computer without an endpoint row counts as new unless it is flagged
                        // deleted; deleted computers with no endpoint row are dropped from every
                        // bucket.
                        if (endpointRow == null) {
                            if(!compRow.getBoolean("IS_DELETED")){
                                newComps.add(compRow);
                            }
                        } else {
                            endpointId = endpointRow.getLong("ENDPOINT_ID");
                            boolean isEnabled = endpointRow.getBoolean("IS_ENABLED");
                            // For kept endpoints, enabled ones need no action. Disabled ones on a
                            // deleted computer also need no action. Disabled ones on a live
                            // computer go to disabledEndpoints.
                            if (!toBeDeletedEndPointGuidList.contains(endpointRow.getString("OBJECT_GUID"))) {
                                if (isEnabled) {
                                    noActionEndpoints.put(endpointId, endpointRow);
                                } else {
                                    if(compRow.getBoolean("IS_DELETED")){
                                        noActionEndpoints.put(endpointId, endpointRow);
                                    }else{
                                        disabledEndpoints.put(endpointId, endpointRow);
                                    }
                                }
                            } else {
                                // Only enabled endpoints whose IS_WORKSTATION is false raise
                                // deletedCount, and only deletedCount frees seats in the check
                                // below; disabled or workstation endpoints being removed free
                                // none.
                                if (isEnabled && !endpointRow.getBoolean("IS_WORKSTATION")) {
                                    ++deletedCount;
                                }
                                toBeDeletedEndpoints.put(endpointId, endpointRow);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception ", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in processLicensing : ", e);
        }
        
        resultMap.put("newComps", newComps);
        resultMap.put("noActionEndpoints", noActionEndpoints);
        resultMap.put("disabledEndpoints", disabledEndpoints);
        resultMap.put("toBeDeletedEndpoints", toBeDeletedEndpoints);
        
        // Groups count only new computers; a non-group request also counts disabled endpoints.
        // Example: 3 new and 2 disabled give 5 outside a group and 3 in a group.
        int totalCount = newComps.size() + ((!isGroup)?disabledEndpoints.size():0);
        int licenseCount = EndpointLicenseNotifier.getInstance().getLicenseCount();
        // Example: license 100, licensed endpoints 95, deletedCount 2 gives remaining 100 - (95 -
        // 2) = 7. A totalCount of 5 fits; 8 sets canConfigure false.
        int remainingEndpoints = licenseCount - (EndpointManager.getInstance().noOfLicensedEndpoints() - deletedCount);

        boolean canConfigure = true;
        // The three counts are added to licenseMap only when the request does not fit; otherwise
        // it holds just canConfigure.
        if (totalCount > remainingEndpoints) {
            canConfigure = false;
            licenseMap.put("totalCount", totalCount);
            licenseMap.put("licenseCount", licenseCount);
            licenseMap.put("remainingCount", remainingEndpoints);
        }
        licenseMap.put("canConfigure", canConfigure);
        resultMap.put("licenseMap", licenseMap);
        
        
        LOGGER.log(Level.INFO, "processLicensing isGroup : {0} || licenseMap : {1}", new Object[]{isGroup, licenseMap});
        LOGGER.log(Level.INFO, "processLicensing newComps : {0} || noActionEndpoints : {1} || disabledEndpoints : {2} || toBeDeletedEndpoints : {3}", new Object[]{newComps.size(),noActionEndpoints.size(),disabledEndpoints.size(),toBeDeletedEndpoints.size()});
        LOGGER.log(Level.INFO, "processLicensing finished...");

        return resultMap;
    }
    
    /**
     * Compares the old and new OU lists of a group, resolves the computers under them, and
     * classifies the endpoints as processLicensing does. It also returns the OU ids to add and to
     * delete, or only no_ous when no valid OU remains, or nothing when a step fails.
     */
    public HashMap<String, Object> processLicensingForOU(EndpointOUModel endpointOUModel){
    
         LOGGER.log(Level.INFO, "processLicensingForOU started...");

        HashMap<String,Object>resultMap=new HashMap<>();
        HashSet<Long> toBeDeletedOUs =new HashSet<>();
        HashSet<Long> toBeAddedOUs =new HashSet<>();

        ArrayList<Row> newComps = new ArrayList<>();
        HashMap<Long, Row> disabledEndpoints = new HashMap<>();
        HashMap<Long, Row> noActionEndpoints = new HashMap<>();
        HashMap<Long, Row> toBeDeletedEndpoints = new HashMap<>();
        HashMap<String, Object> licenseMap = new HashMap<>();
        int deletedCount = 0;

        try {
            
            HashSet<Long>oldOUIds=endpointOUModel.getOldOUIdList();
            HashSet<Long>newOUIds=endpointOUModel.getNewOUIdList();
        
            LOGGER.log(Level.INFO, "processLicensingForOU DomainID : {0} || GroupID: {1} || GroupName: {2} || oldOUIds : {3} || newOUIds : {4}", new Object[]{endpointOUModel.getSourceId(), endpointOUModel.getGroupId(), endpointOUModel.getGroupName(), oldOUIds, newOUIds});
            // Takes out of the set from getNewOUIdList any OU already mapped to another group of
            // the same source. The later OU comparison works on this reduced set.
            removeInvalidOUIds(endpointOUModel.getSourceId(), endpointOUModel.getGroupId(), newOUIds);
            LOGGER.log(Level.INFO, "processLicensingForOU newOUIds after removal : {0}", newOUIds);
            
            // An empty set here, whether sent empty or emptied by removeInvalidOUIds, returns a
            // map holding only no_ous, with no buckets and no licenseMap.
            if (newOUIds.size() < 1) {
                resultMap.put("no_ous", true);
                LOGGER.log(Level.SEVERE, "processLicensingForOU failed as there no OUs {0}", resultMap);
                return resultMap;
            }
            
            HashSet<Long> noActionOUs = new HashSet<>();

            // Example: old {1,2} and new {2,3} give toBeDeletedOUs {1}, toBeAddedOUs {3} and
            // noActionOUs {2}.
            for (Long oldOUId : oldOUIds) {
                if (!newOUIds.contains(oldOUId)) {
                    toBeDeletedOUs.add(oldOUId);
                }
            }

            for (Long newOUId : newOUIds) {
                if (oldOUIds.contains(newOUId)) {
                    noActionOUs.add(newOUId);
                } else {
                    toBeAddedOUs.add(newOUId);
                }
            }

            LOGGER.log(Level.INFO, "processLicensingForOU toBeDeletedOUs : {0} || toBeAddedOUs : {1} || noActionOUs : {2}", new Object[]{toBeDeletedOUs, toBeAddedOUs,noActionOUs});
            HashSet<String> oldEndPointGuidList = new HashSet<>();

            // With group id -1 no group lookup runs and oldEndPointGuidList stays empty, so only
            // the loops over OU computers fill the buckets.
            if (endpointOUModel.getGroupId()!= -1L) {
                HashSet<Long>groupIds=new HashSet<>();
                groupIds.add(endpointOUModel.getGroupId());
                oldEndPointGuidList=CustomGroupsHandler.getInstance().getEndpointGuidListForGroup(groupIds);
            }

            SelectQuery endpointDetailsQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
            endpointDetailsQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
            
            // Computers under the OUs must match the endpoint criteria, must not be flagged
            // deleted, and must not be endpoints of other groups. The endpoint query drops those
            // same GUIDs. When that set is empty, the endpoint query has no criteria and loads
            // every DspEndpointDetails row.
            Criteria enpCompCriteria=EndPointUtil.getEndpointCriteria();
            enpCompCriteria=enpCompCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
            HashSet<String> otherGroupEndpointGuidList=EndpointOUHandler.getInstance().getWorkstationGroupsEndpoints(endpointOUModel.getGroupId());
            if(otherGroupEndpointGuidList.size()>0){
                enpCompCriteria = enpCompCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), otherGroupEndpointGuidList.toArray(), QueryConstants.NOT_IN));
                endpointDetailsQuery.setCriteria(new Criteria(Column.getColumn("DspEndpointDetails", "OBJECT_GUID"), otherGroupEndpointGuidList.toArray(), QueryConstants.NOT_IN));
            }      
            
            // Computers under removed OUs are looked up separately. The target membership is every
            // computer under the kept and added OUs together.
            HashMap<String, Row> toBeDeletedComps = OUHandler.getComputersRowListForOU(toBeDeletedOUs, endpointOUModel.getSourceId(), enpCompCriteria);
            HashSet<Long>combinedOUs=new HashSet<>(toBeAddedOUs);
            combinedOUs.addAll(noActionOUs);
            HashMap<String, Row> toBeAddedComps=OUHandler.getComputersRowListForOU(combinedOUs, endpointOUModel.getSourceId(), enpCompCriteria);
            
            LOGGER.log(Level.INFO, "toBeAddedComps size : {0}", toBeAddedComps.size());
            LOGGER.log(Level.INFO, "toBeDeletedComps size : {0}", toBeDeletedComps.size());

            DataObject endpointDetailsObject = CommonUtil.getPersistence().get(endpointDetailsQuery);     
            Criteria criteria;
            Row endpointRow;

            // Walks the group's current members. A member still under a target OU is reclassified
            // by its endpoint row: enabled, disabled, or new if it has no row. A member no longer
            // under any target OU is queued for deletion, but only when it has an endpoint row.
            for (String guid : oldEndPointGuidList) {
                
                criteria = new Criteria(new Column("DspEndpointDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
                endpointRow = endpointDetailsObject.getRow("DspEndpointDetails", criteria);
                
                if (toBeAddedComps.containsKey(guid)) {
                    if (endpointRow != null) {
                        long endpointId = endpointRow.getLong("ENDPOINT_ID");
                        if (endpointRow.getBoolean("IS_ENABLED")) {
                            noActionEndpoints.put(endpointId, endpointRow);
                        } else {
                            disabledEndpoints.put(endpointId, endpointRow);
                        }
                    } else {
                        newComps.add(toBeAddedComps.get(guid));
                    }
                } else {
                    if (endpointRow != null) {
                        if (endpointRow.getBoolean("IS_ENABLED") && !endpointRow.getBoolean("IS_WORKSTATION")) {
                            ++deletedCount;
                        }
                        toBeDeletedEndpoints.put(endpointRow.getLong("ENDPOINT_ID"), endpointRow);
                    }
                }
            }
            
            // Walks every target computer. Endpoint rows are keyed by ENDPOINT_ID, so a repeat
            // from the first loop just overwrites the same entry. A computer with no row is added
            // as new only if it was not an old member, which keeps the first loop from adding it
            // twice.
            for (Map.Entry<String, Row> entry : toBeAddedComps.entrySet()) {
                criteria = new Criteria(new Column("DspEndpointDetails", "OBJECT_GUID"), entry.getKey(), QueryConstants.EQUAL);
                endpointRow = endpointDetailsObject.getRow("DspEndpointDetails", criteria);
                if (endpointRow != null) {
                    long endpointId = endpointRow.getLong("ENDPOINT_ID");
                    if (endpointRow.getBoolean("IS_ENABLED")) {
                        noActionEndpoints.put(endpointId, endpointRow);
                    } else {
                        disabledEndpoints.put(endpointId, endpointRow);
                    }
                } else {
                    if (!oldEndPointGuidList.contains(entry.getKey())) {
                        newComps.add(entry.getValue());
                    }
                }
            }

            // Adds endpoints of computers under removed OUs. Ones already queued by the member
            // loop are skipped, so deletedCount does not count the same endpoint twice.
            for (Map.Entry<String, Row> entry : toBeDeletedComps.entrySet()) {
                criteria = new Criteria(new Column("DspEndpointDetails", "OBJECT_GUID"), entry.getKey(), QueryConstants.EQUAL);
                endpointRow = endpointDetailsObject.getRow("DspEndpointDetails", criteria);
                if (endpointRow != null) {
                    long endpointId = endpointRow.getLong("ENDPOINT_ID");
                    if (!toBeDeletedEndpoints.containsKey(endpointId)) {
                        if (endpointRow.getBoolean("IS_ENABLED") && !endpointRow.getBoolean("IS_WORKSTATION")) {
                            ++deletedCount;
                        }
                        toBeDeletedEndpoints.put(endpointId, endpointRow);
                    }
                }
            }    
            
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in processLicensingForOU ", e);
            return resultMap;
        }
    
        resultMap.put("newComps", newComps);
        resultMap.put("noActionEndpoints", noActionEndpoints);
        resultMap.put("disabledEndpoints", disabledEndpoints);
        resultMap.put("toBeDeletedEndpoints", toBeDeletedEndpoints);
        resultMap.put("toBeDeletedOUs", toBeDeletedOUs);
        resultMap.put("toBeAddedOUs", toBeAddedOUs);
        
        // Unlike processLicensing for a non-group request, disabled endpoints are not counted
        // here; only computers without an endpoint row take new seats.
        int totalCount = newComps.size();
        int licenseCount = EndpointLicenseNotifier.getInstance().getLicenseCount();
        // Uses the same seat formula as processLicensing. Example: license 50, licensed 48,
        // deletedCount 1 gives 3 remaining seats.
        int remainingEndpoints = licenseCount - (EndpointManager.getInstance().noOfLicensedEndpoints() - deletedCount);

        boolean canConfigure = true;
        if (totalCount > remainingEndpoints) {
            canConfigure = false;
            licenseMap.put("totalCount", totalCount);
            licenseMap.put("licenseCount", licenseCount);
            licenseMap.put("remainingCount", remainingEndpoints);
        }
        licenseMap.put("canConfigure", canConfigure);
        resultMap.put("licenseMap", licenseMap);
        
        LOGGER.log(Level.INFO, "processLicensingForOU Group ID : {0} || licenseMap : {1}", new Object[]{endpointOUModel.getGroupId(), licenseMap});
        LOGGER.log(Level.INFO, "processLicensingForOU newComps size : {0} || noActionEndpoints size : {1} || disabledEndpoints size : {2} || toBeDeletedEndpoints size : {3}", new Object[]{newComps.size(),noActionEndpoints.size(),disabledEndpoints.size(),toBeDeletedEndpoints.size()});
        LOGGER.log(Level.INFO, "processLicensingForOU finished...");

        return resultMap;
    }
    

    /**
     * Collects the OU ids mapped to groups of the same source, leaving out the given group unless
     * its id is -1. Those ids are removed from newOUIds in place. On any failure the error is
     * logged and the set is left as it was, because removal is the last step.
     */
    private void removeInvalidOUIds(Long sourceId, Long groupId, HashSet<Long> newOUIds) {
        try {
            HashSet<Long> ouIdList = new HashSet<>();
            SelectQuery idToListIdQuery = new SelectQueryImpl(Table.getTable("DspEndpointGroupOUMapping"));

            // The inner join is needed because SOURCE_ID is read from DspGroupDetails; mappings
            // without a matching group row are ignored.
            Join groupJoin = new Join("DspEndpointGroupOUMapping", "DspGroupDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN);
            idToListIdQuery.addJoin(groupJoin);
            idToListIdQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("DspGroupDetails", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);

            if (groupId != -1L) {
                criteria = criteria.and(new Criteria(Column.getColumn("DspGroupDetails", "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL));
            }

            idToListIdQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(idToListIdQuery);
            Iterator<?> iterator = dataObject.getRows("DspEndpointGroupOUMapping");

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                ouIdList.add(row.getLong("OU_ID"));
            }

            newOUIds.removeIf(ouId -> ouIdList.contains(ouId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in removeInvalidOUIds ", e);
        }
    }
    
    
}
