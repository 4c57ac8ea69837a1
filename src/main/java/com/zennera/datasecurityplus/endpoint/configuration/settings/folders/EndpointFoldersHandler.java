/*
 * Keeps the endpoint folder-monitoring settings: a global folder list in
 * DspEndpointDefaultFolders, per-endpoint folders in DspEndpointCustomFolders, and the
 * HAS_CUSTOM_OBJECTS flag in DspEndpointDetails. One lazily created instance shares a single
 * Persistence handle. Global folders are listed through constructQuery and getFolderList, saved by
 * setUpdateFolderData and bulk-changed by operateOnFolders. Both of those record a technician
 * audit entry, and a successful write rebuilds the DevicesCacheHandler folder map and pushes the
 * DEVICES configuration to enabled devices. Per-endpoint folders are replaced wholesale by
 * updateCustomRows, which sets the flag to match, and are read by getCustomFoldersMap, getObjects
 * and getCustomStatus.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.folders;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.fileaudit.component.server.shares.ShareProperties;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointFoldersHandler {

    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed instance, not a partly published one.
     */
    private static volatile EndpointFoldersHandler instance = null;

    private final Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Fetched once when the singleton is built and shared by every read and write below, so all of
     * them go through the same persistence handle.
     */
    private final Persistence persistence = CommonUtil.getPersistence();

    private EndpointFoldersHandler() {

    }

    /**
     * Double-checked locking: the outer test skips the class lock once the instance exists, and
     * the inner test stops two threads that both saw null from each creating one.
     */
    public static EndpointFoldersHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointFoldersHandler.class) {
                if (instance == null) {
                    instance = new EndpointFoldersHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the caller's query, normally built by constructQuery with onlyCount false, and turns
     * each DspEndpointDefaultFolders row into a display map. Rows of other tables in the result
     * are ignored. ENP_STATE is exposed as IS_ENABLED and IS_DEFAULT as ENP_IS_DEFAULT.
     */
    public ArrayList<HashMap<String, Object>> getFolderList(@NonNull final SelectQuery folderSelectQuery) throws Exception {
        ArrayList<HashMap<String, Object>> blocksData = new ArrayList<HashMap<String, Object>>();
        DataObject folderObject = persistence.get(folderSelectQuery);
        Iterator iterator = folderObject.getRows("DspEndpointDefaultFolders");
        while (iterator.hasNext()) {
            HashMap<String, Object> blockData = new HashMap<String, Object>();
            Row folderRow = (Row) iterator.next();
            blockData.put("FOLDER_PATH_ID", folderRow.get("FOLDER_PATH_ID"));
            blockData.put("FOLDER_PATH", folderRow.get("FOLDER_PATH"));
            blockData.put("LEVEL", folderRow.get("LEVEL"));
            blockData.put("IS_ENABLED", folderRow.get("ENP_STATE"));
            blockData.put("ENP_IS_DEFAULT", folderRow.get("IS_DEFAULT"));
            // ARCHIVE_STATE gives IS_DEFAULT precedence over the enabled flag: a disabled default
            // row still reads DEFAULT, an enabled non-default row reads ENABLED, and anything else
            // reads DISABLED.
            if (folderRow.getBoolean("IS_DEFAULT")) {
                blockData.put("ARCHIVE_STATE", "DEFAULT");
            } else if (folderRow.getBoolean("ENP_STATE")) {
                blockData.put("ARCHIVE_STATE", "ENABLED");
            } else {
                blockData.put("ARCHIVE_STATE", "DISABLED");
            }

            blocksData.add(blockData);
        }
        return blocksData;
    }

    /**
     * Adds a folder when FOLDER_PATH_ID is -1 and otherwise edits the row with that id, returning
     * ERROR plus a message key. Input whose trimmed path or level fails validation returns early
     * with ERROR true, and with no database change, cache refresh or audit entry.
     */
    public JSONObject setUpdateFolderData(@NonNull final JSONObject folderData, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "setUpdateFolderData started... {0}", folderData);
        JSONObject returnObj = new JSONObject();

        // Trimming first means the regex, the duplicate check and the stored value all see the
        // same text, so surrounding spaces never make a path invalid or distinct.
        final String folderPath = folderData.getString("FOLDER_PATH").trim();
        final long level = folderData.getLong("LEVEL");

        if (isValidPath(folderPath) && isValidLevel(level)) {
            boolean flag = false;
            boolean isNew;
            long folderId = folderData.getLong("FOLDER_PATH_ID");
            // -1 marks a new folder. Passing it to isFolderExists also skips the id exclusion
            // there, so any existing row with this path counts as a duplicate.
            if (folderId == -1L) {
                isNew = true;
                if (isFolderExists(folderPath, folderId)) {
                    returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_dup");
                } else {
                    DataObject folderObject = new WritableDataObject();
                    Row folderRow = new Row("DspEndpointDefaultFolders");
                    folderRow.set("FOLDER_PATH", folderPath);
                    folderRow.set("LEVEL", level);
                    // A folder added here starts enabled and is never a default one, so it can
                    // later be edited, disabled or deleted.
                    folderRow.set("ENP_STATE", true);
                    folderRow.set("IS_DEFAULT", false);
                    folderObject.addRow(folderRow);
                    persistence.add(folderObject);
                    flag = true;
                    returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_new");
                }
            } else {
                isNew = false;
                // An id that matches no row yields an empty DataObject, which is reported as an
                // invalid id rather than raised as an exception.
                DataObject folderObject = getDataObj(folderId);
                if (folderObject.isEmpty()) {
                    returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_inv_id");
                } else {
                    Row folderRow = folderObject.getFirstRow("DspEndpointDefaultFolders");
                    // Default folders are read-only here: an edit to one fails before any
                    // duplicate check or write.
                    if (folderRow.getBoolean("IS_DEFAULT")) {
                        returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_fail");
                    } else {
                        if (isFolderExists(folderPath, folderId)) {
                            returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_dup");
                        } else {
                            // Only path and level change; ENP_STATE and IS_DEFAULT keep their
                            // stored values.
                            folderRow.set("FOLDER_PATH", folderPath);
                            folderRow.set("LEVEL", level);
                            folderObject.updateRow(folderRow);
                            persistence.update(folderObject);
                            flag = true;
                            returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_success");
                        }
                    }
                }
            }
            // flag is set only by an actual add or update, so every rejection path ends with ERROR
            // true.
            if (flag) {
                returnObj.put("ERROR", false);
                // The folder map is rebuilt before the DEVICES configuration is sent, and the send
                // targets only the devices that DevicesCacheHandler reports as enabled.
                DevicesCacheHandler.updateFoldersMap();

                EndpointManager.getInstance().updateConfigurationInEndpoint(DevicesCacheHandler.getEnabledDeviceIds(), ConfigurationType.DEVICES);
            } else {
                returnObj.put("ERROR", true);
            }

            // The audit entry is written for success and failure alike. ADD or UPDATE is taken
            // from the id, and the outcome is read back from ERROR. An audit failure is only
            // logged, so it cannot change the returned result.
            try {
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(
                        EndpointActionType.FOLDER,
                        isNew ? EndpointTechnicianAction.ADD : EndpointTechnicianAction.UPDATE,
                        !returnObj.getBoolean("ERROR"),
                        false, request, folderPath);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception ", e);
            }
            logger.log(Level.INFO, "setUpdateFolderData finished... {0}", returnObj);
            return returnObj;
        }

        returnObj.put("ERROR", true);
        returnObj.put("MESSAGE", "dsp.endpoint.enter_the_path_correct_format");
        return returnObj;
    }

    /**
     * Applies one action (enable, disable or delete) to each selected id against a single
     * in-memory copy of the whole table, then writes all changes back in one update. Enable and
     * disable count every found row as a success, even one already in the target state. Delete
     * counts only non-default rows, and an unknown action counts none. For example, deleting three
     * ids where one is default and one is missing gives SuccessCount 1 and a failure count of 2.
     */
    public JSONObject operateOnFolders(@NonNull final JSONArray selectedList, @NonNull final String action, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "operateOnFolders started... {0} : {1}", new Object[]{selectedList, action});
        JSONObject returnObj = new JSONObject();
        int successCount = 0;
        // Stays ENABLE unless a disable or delete case runs on at least one found row; because one
        // action covers the whole list, it then matches that action for the audit entries.
        EndpointTechnicianAction technicianAction = EndpointTechnicianAction.ENABLE;

        // Failure is the starting result, replaced only when at least one item succeeds.
        returnObj.put("ERROR", true);
        returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_fail");
        // A null criteria loads every row of the table, so the lookups below and the final update
        // all work on this one DataObject.
        DataObject foldersDataObject = persistence.get("DspEndpointDefaultFolders", (Criteria) null);
        for (int i = 0, size = selectedList.length(); i < size; i++) {
            JSONObject folderObj = selectedList.getJSONObject(i);
            long folderId = folderObj.getLong("FOLDER_PATH_ID");

            // The EQUAL criteria selects the row with this id from the already loaded table, so each
            // selected item costs no extra query.
            Row folderRow = foldersDataObject.getRow("DspEndpointDefaultFolders", new Criteria(
                    Column.getColumn("DspEndpointDefaultFolders", "FOLDER_PATH_ID"),
                    folderId,
                    QueryConstants.EQUAL));
            if (folderRow != null) {
                boolean currEnpState = folderRow.getBoolean("ENP_STATE");
                switch (action) {
                    case "enable" ->
                    {
                        // A row already in the wanted state is not marked as changed, so it adds
                        // nothing to the update, yet it still counts toward successCount.
                        if (!currEnpState) {
                            folderRow.set("ENP_STATE", true);
                            foldersDataObject.updateRow(folderRow);
                        }
                        successCount++;
                    }
                    case "disable" ->
                    {
                        // Same rule as enable, mirrored: only a currently enabled row is marked as
                        // changed.
                        if (currEnpState) {
                            folderRow.set("ENP_STATE", false);
                            foldersDataObject.updateRow(folderRow);
                        }
                        successCount++;
                        technicianAction = EndpointTechnicianAction.DISABLE;
                    }
                    case "delete" ->
                    {
                        // Default folders cannot be deleted and are counted as failures
                        if (!folderRow.getBoolean("IS_DEFAULT")) {
                            // The removal is only recorded in the DataObject here; it reaches the
                            // database through the single update below.
                            foldersDataObject.deleteRow(folderRow);
                            successCount++;
                        }
                        technicianAction = EndpointTechnicianAction.DELETE;
                    }
                    default ->
                    {
                    }
                }
            } else {
                // A missing id reapplies the failure result, but the success block below
                // overwrites it if any other item succeeded, so mixed batches report ERROR false.
                returnObj.put("ERROR", true);
                returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_fail");
            }
        }

        // Persisting, the cache refresh and the device push happen once per call, not once per
        // item, and only when some item succeeded.
        if (successCount != 0) {
            persistence.update(foldersDataObject);
            DevicesCacheHandler.updateFoldersMap();
            EndpointManager.getInstance().updateConfigurationInEndpoint(DevicesCacheHandler.getEnabledDeviceIds(), ConfigurationType.DEVICES);
            returnObj.put("ERROR", false);
            returnObj.put("MESSAGE", "dsp.endpoint.configuration.folder_success");
            returnObj.put("SuccessCount", successCount);
        }

        try {
            // Failures are whatever was selected but not counted, so missing ids, protected
            // default rows and unknown actions all end up here. Successes and failures get
            // separate audit entries that carry only their counts.
            int failCount = selectedList.length() - successCount;
            if (successCount != 0) {
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.FOLDER, technicianAction, true, false, request, String.valueOf(successCount));
            }
            if (failCount != 0) {
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.FOLDER, technicianAction, false, false, request, String.valueOf(failCount));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
        }
        logger.log(Level.INFO, "operateOnFolders finished... {0}", returnObj);
        return returnObj;
    }

    /**
     * Returns the path, level and flags for one global folder. An unknown id yields a map holding
     * only IS_DEFAULT true, so a caller that checks that flag treats the missing folder like an
     * uneditable default.
     */
    public HashMap<String, Object> getFolderData(long folderID) throws Exception {
        HashMap<String, Object> folderData = new HashMap<String, Object>();
        DataObject folderObject = getDataObj(folderID);
        if (folderObject.isEmpty()) {
            folderData.put("IS_DEFAULT", true);
        } else {
            Row folderRow = folderObject.getFirstRow("DspEndpointDefaultFolders");
            folderData.put("FOLDER_PATH_ID", folderRow.get("FOLDER_PATH_ID"));
            folderData.put("FOLDER_PATH", folderRow.get("FOLDER_PATH"));
            folderData.put("LEVEL", folderRow.get("LEVEL"));
            folderData.put("IS_DEFAULT", folderRow.get("IS_DEFAULT"));
        }
        return folderData;
    }

    /**
     * Collects every enabled global folder, default or added, as a map from path to level. The
     * case-insensitive TreeMap merges paths that differ only in case, keeping the level of the row
     * read last, and orders keys alphabetically without regard to case. A read failure is logged
     * and returns whatever was gathered so far, possibly an empty map.
     */
    public Map<String, Long> getDefaultFolders() {
        Map<String, Long> folderMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            DataObject folderObject = persistence.get("DspEndpointDefaultFolders", new Criteria(Column.getColumn("DspEndpointDefaultFolders", "ENP_STATE"), true, QueryConstants.EQUAL));
            Iterator iterator = folderObject.getRows("DspEndpointDefaultFolders");
            while (iterator.hasNext()) {
                Row folderRow = (Row) iterator.next();

                folderMap.put(folderRow.getString("FOLDER_PATH"), folderRow.getLong("LEVEL"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception getDefaultRows ", ex);
        }
        return folderMap;
    }

    /**
     * Builds the same shape from one endpoint's DspEndpointCustomFolders rows, keyed by
     * LOCAL_PATH. An endpoint with no rows, or a failed read, gives an empty map rather than an
     * exception.
     */
    public Map<String, Long> getCustomFoldersMap(Long endpointId) {
        Map<String, Long> customFoldersMap = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
        try {
            SelectQuery customSelectQuery = new SelectQueryImpl(Table.getTable("DspEndpointCustomFolders"));
            customSelectQuery.setCriteria(new Criteria(Column.getColumn("DspEndpointCustomFolders", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
            customSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject customObject = persistence.get(customSelectQuery);
            Iterator iterator = customObject.getRows("DspEndpointCustomFolders");
            while (iterator.hasNext()) {
                Row customRow = (Row) iterator.next();
                customFoldersMap.put(customRow.getString("LOCAL_PATH"), customRow.getLong("LEVEL"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception getCustomFoldersMap for {0} ", new Object[]{endpointId});
            logger.log(Level.SEVERE, "Exception ", e);
        }
        return customFoldersMap;
    }

    /**
     * Reads HAS_CUSTOM_OBJECTS, the flag that updateCustomRows keeps in step with the custom rows.
     * It is false when the endpoint has no details row or the flag cannot be read; only the query
     * itself can throw.
     */
    public boolean getCustomStatus(Long endpointId) throws DataAccessException {
        boolean customStatus = false;
        DataObject dataObject = persistence.get("DspEndpointDetails", new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            try {
                Row statusRow = dataObject.getRow("DspEndpointDetails");
                customStatus = statusRow.getBoolean("HAS_CUSTOM_OBJECTS");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception getCustomStatus ", ex);
            }
        }
        return customStatus;
    }

    /**
     * For each endpoint, replaces its whole set of custom folders with the same list. Existing
     * rows are deleted first, then the list is inserted when customStatus is true and the list is
     * non-null. HAS_CUSTOM_OBJECTS ends true only if at least one row was added, so an empty list,
     * a null list or customStatus false all clear both the folders and the flag.
     */
    public void updateCustomRows(final HashSet<Long> endpointIds, final boolean customStatus, final JSONArray allObjectsList) throws Exception {
        for (Long endpointId : endpointIds) {
            // Deleting by criteria before rebuilding means a path dropped from the list
            // disappears, and a path kept in the list is not inserted twice.
            persistence.delete(new Criteria(Column.getColumn("DspEndpointCustomFolders", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
            if (customStatus && allObjectsList != null) {
                boolean flag = false;
                DataObject customObject = new WritableDataObject();
                // Paths are de-duplicated case-insensitively
                HashMap<String, Integer> duplicateMap = new HashMap<String, Integer>();
                for (int i = 0; i < allObjectsList.length(); i++) {
                    JSONObject eachObject = allObjectsList.getJSONObject(i);
                    String localPath = eachObject.getString("Local_Path").trim();
                    String lowLocalPath = localPath.toLowerCase();
                    // The first spelling of a path wins. With C:\Data followed by " c:\DATA ", the
                    // second entry trims and lowercases to the same key and is skipped, so the
                    // stored row keeps the first entry's case and level.
                    if (!duplicateMap.containsKey(lowLocalPath)) {
                        JSONObject levelMap = eachObject.getJSONObject("currentLevel");
                        // OBJECT_ID carries a preset level, in the same nested shape that
                        // getObjects produces. A value of -1 means no preset was chosen, and the
                        // numeric customLevel field is used instead.
                        long level = levelMap.getLong("OBJECT_ID");
                        if (level == -1L) {
                            level = eachObject.getLong("customLevel");
                        }
                        Row customRow = new Row("DspEndpointCustomFolders");
                        customRow.set("ENDPOINT_ID", endpointId);
                        customRow.set("LOCAL_PATH", localPath);
                        customRow.set("LEVEL", level);
                        customObject.addRow(customRow);
                        flag = true;
                    }
                    // Recorded after the check, so every later repeat of this path is skipped.
                    duplicateMap.put(lowLocalPath, 0);
                }
                if (flag) {
                    persistence.add(customObject);
                    updateCustomStatus(endpointId, true);
                } else {
                    updateCustomStatus(endpointId, false);
                }

            } else {
                updateCustomStatus(endpointId, false);
            }
        }
    }

    /**
     * Builds display rows for one endpoint's custom folders. The name is the text after the last
     * backslash, so C:\Data\Reports gives Reports, and a path with no backslash is used whole.
     * LEVEL becomes a nested map: OBJECT_ID holds the stored number, and OBJECT_NAME holds the
     * matching ShareProperties.LEVELS entry or the Custom label. This is the currentLevel shape
     * that updateCustomRows reads back.
     */
    public ArrayList<HashMap<String, Object>> getObjects(Long endpointID) throws DataAccessException {
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
        SelectQuery customSelectQuery = new SelectQueryImpl(Table.getTable("DspEndpointCustomFolders"));
        Criteria endpointIdCriteria = new Criteria(Column.getColumn("DspEndpointCustomFolders", "ENDPOINT_ID"), endpointID, QueryConstants.EQUAL);
        customSelectQuery.setCriteria(endpointIdCriteria);
        customSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject customObject = persistence.get(customSelectQuery);
        Iterator iterator = customObject.getRows("DspEndpointCustomFolders");
        while (iterator.hasNext()) {
            Row customRow = (Row) iterator.next();
            String folderPath = (String) customRow.get("LOCAL_PATH");
            String name = folderPath.substring(folderPath.lastIndexOf("\\") + 1);
            HashMap<String, Object> rowMap = new HashMap<String, Object>();
            rowMap.put("SHARE_ID", customRow.get("UNIQUE_ID"));
            rowMap.put("SHARE_NAME", name);
            rowMap.put("OBJECT_NAME", name);
            rowMap.put("OBJECT_TYPE", "fap.monitor_object.folder");
            rowMap.put("LOCAL_PATH", folderPath);
            rowMap.put("IS_SHARE", false);
            // The stored value is converted through its string form to an int, the key type used
            // for the LEVELS lookup.
            int level = Integer.parseInt(customRow.get("LEVEL").toString());
            HashMap<String, Object> levelMap = new HashMap<String, Object>();
            if (ShareProperties.LEVELS.containsKey(level)) {
                levelMap.put("OBJECT_NAME", ShareProperties.LEVELS.get(level));
                levelMap.put("OBJECT_ID", level);
            } else {
                levelMap.put("OBJECT_NAME", "dsp.File_Audit.server_config.level.Custom");
                levelMap.put("OBJECT_ID", level);
            }
            rowMap.put("LEVEL", levelMap);
            shareList.add(rowMap);
        }
        return shareList;
    }

    /**
     * Builds the query used for both the folder list and its count. With isDefault false, only
     * non-default rows are selected, and a search criteria is ANDed onto that or otherwise used
     * alone. With onlyCount true, the query counts FOLDER_PATH_ID and ignores sort and range.
     * Otherwise it selects all columns, pages by range when one is given, and sorts by IS_DEFAULT
     * before the caller's sortColumn, so the caller's order applies within each group.
     */
    public SelectQuery constructQuery(final boolean isDefault, final SortColumn sortColumn, final Criteria searchCriteria, final Range range, boolean onlyCount) {
        SelectQuery folderSelectQuery = new SelectQueryImpl(Table.getTable("DspEndpointDefaultFolders"));
        Criteria criteria = null;
        if (!isDefault) {
            criteria = new Criteria(Column.getColumn("DspEndpointDefaultFolders", "IS_DEFAULT"), false, QueryConstants.EQUAL);
        }
        if (searchCriteria != null) {
            if (criteria != null) {
                criteria = criteria.and(searchCriteria);
            } else {
                criteria = searchCriteria;
            }
        }

        if (criteria != null) {
            folderSelectQuery.setCriteria(criteria);
        }
        if (onlyCount) {
            folderSelectQuery.addSelectColumn(new Column("DspEndpointDefaultFolders", "FOLDER_PATH_ID").count());
        } else {
            folderSelectQuery.addSortColumn(new SortColumn("DspEndpointDefaultFolders", "IS_DEFAULT", true));
            if (sortColumn != null) {
                folderSelectQuery.addSortColumn(sortColumn);
            }
            if (range != null) {
                folderSelectQuery.setRange(range);
            }
            folderSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        }
        return folderSelectQuery;
    }

    /**
     * Counts other rows with exactly this path, across default and added folders alike, because
     * isDefault is passed as true. A failed count is logged and reported as a duplicate, so the
     * caller rejects the save instead of writing.
     */
    private boolean isFolderExists(final String location, Long folderId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspEndpointDefaultFolders", "FOLDER_PATH"), location, QueryConstants.EQUAL);
            if (folderId != -1L) {
                // NOT_EQUAL excludes the row being edited, so saving a folder under its own
                // unchanged path is not reported as a duplicate.
                criteria = criteria.and(new Criteria(Column.getColumn("DspEndpointDefaultFolders", "FOLDER_PATH_ID"), folderId, QueryConstants.NOT_EQUAL));
            }
            SelectQuery folderSelectQuery = constructQuery(true, null, criteria, null, true);
            if (QueryUtil.getCount(folderSelectQuery) != 0) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            return true;
        }
        return false;
    }

    /**
     * Loads the rows matching this id with all columns. An unknown id gives an empty DataObject,
     * which callers test with isEmpty.
     */
    private DataObject getDataObj(long folderId) throws Exception {
        SelectQuery folderSelectQuery = new SelectQueryImpl(Table.getTable("DspEndpointDefaultFolders"));
        folderSelectQuery.setCriteria(new Criteria(Column.getColumn("DspEndpointDefaultFolders", "FOLDER_PATH_ID"), folderId, QueryConstants.EQUAL));
        folderSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return persistence.get(folderSelectQuery);
    }

    /**
     * Sets HAS_CUSTOM_OBJECTS on the endpoint's details row and saves it. With no details row,
     * nothing is written and no error is raised.
     */
    private void updateCustomStatus(Long endpointId, boolean status) throws DataAccessException {
        DataObject endpointObj = persistence.get("DspEndpointDetails", new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
        if (!endpointObj.isEmpty()) {
            Row endpointRow = endpointObj.getFirstRow("DspEndpointDetails");
            endpointRow.set("HAS_CUSTOM_OBJECTS", status);
            endpointObj.updateRow(endpointRow);
            persistence.update(endpointObj);
        }
    }

    // A drive letter or *OSDIR* root followed by backslash-separated path segments
    private boolean isValidPath(String path) {
        // C:\Users\Public and *OSDIR*\Temp match. A bare C: matches with no segments, while C:\
        // fails because each backslash needs at least one following character. A forward slash,
        // colon, wildcard or quote inside a segment also fails.
        return Pattern.matches("^(([A-Za-z]:)|(\\*OSDIR\\*))(\\\\[^\\\\:/*?\"<>|\\r\\n]+)*$", path);
    }

    /**
     * Inclusive bounds: 0 and 999 pass, while -1 and 1000 are rejected before any lookup or write.
     */
    private boolean isValidLevel(long level) {
        return level >= 0 && level <= 999;
    }
}
