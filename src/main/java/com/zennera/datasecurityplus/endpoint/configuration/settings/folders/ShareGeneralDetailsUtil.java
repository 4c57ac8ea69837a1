/*
 * Keeps the DspShareGeneralDetails table in step with the folders and shares that an endpoint's
 * native poll reports, matching rows by host computer, source ID and local path. The folder and
 * share sync methods follow one pattern: load the stored rows for the host and source, refresh
 * each row whose local path is still reported or flag it as deleted, add rows for the leftover
 * paths, then persist all changes with a single update call. A separate method moves stored rows
 * from old host names to new ones, and another fills a caller's folder map from the
 * DspEndpointCustomFolders table.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.folders;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.fileaudit.component.server.shares.ShareProperties;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.util.Pair;

/**
 * All members are static, and the class holds no state beyond the logger and the two OBJECT_TYPE
 * constants.
 */
public class ShareGeneralDetailsUtil {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Written to OBJECT_TYPE on every folder row that is refreshed or added, so folder and share
     * rows in the same table can be told apart.
     */
    public static final String DLP_FOLDER = "DLP_FOLDER";
    /**
     * Written to OBJECT_TYPE on every share row that is refreshed or added.
     */
    public static final String DLP_SHARE = "DLP_SHARE";

    /**
     * Update or add folders from the native poll data to the
     * DspShareGeneralDetails table
     *
     * @param sourceId
     * @param endpointName
     * @param allFolders
     */
    public static void setUpdateShareGeneralDetailsForFolders(Long sourceId, String endpointName, Map<String, Long> allFolders) {
        try {
            // Only folder rows (IS_SHARE false) for this host and source are loaded, so the sync
            // never touches share rows even when they share a local path.
            Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), endpointName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), sourceId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), false, QueryConstants.EQUAL));
            DataObject foldersDataObject = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
            Iterator iterator = foldersDataObject.getRows("DspShareGeneralDetails");
            // Each stored row is matched by exact LOCAL_PATH string, so a path reported with
            // different casing or a trailing backslash counts as a different folder.
            while (iterator.hasNext()) {
                Row folderRow = (Row) iterator.next();
                String localPath = folderRow.getString("LOCAL_PATH");
                try {
                    if (allFolders.containsKey(localPath)) {
                        folderRow.set("LEVEL", allFolders.get(localPath));
                        folderRow.set("OBJECT_TYPE", DLP_FOLDER);
                        folderRow.set("IS_DELETED", false);
                        // Removing matched paths leaves only new folders in allFolders for the
                        // insert loop below. This mutates the caller's map, so after the call it
                        // holds just the folders that were added; callers pass their own copy.
                        allFolders.remove(localPath);
                    } else {
                        // Stored folders missing from the poll are soft-deleted rather than
                        // removed, so an unreported folder keeps its row and can be revived by a
                        // later poll.
                        folderRow.set("IS_DELETED", true);
                    }
                    // Both branches change the row, so it is marked for update either way; nothing
                    // reaches the database until the single update call after both loops.
                    foldersDataObject.updateRow(folderRow);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception for folder update {0} : {1}", new Object[]{endpointName, localPath});
                    LOGGER.log(Level.SEVERE, "Exception ", e);
                }
            }
            // Rows that are not matching the rows from the query will be treated as new rows
            for (Map.Entry<String, Long> eachFolder : allFolders.entrySet()) {
                String localPath = eachFolder.getKey();
                Long level = eachFolder.getValue();
                try {
                    Row folderRow = new Row("DspShareGeneralDetails");
                    // The display name is the text after the last backslash, so "C:\Data\Reports"
                    // gives "Reports". With no backslash, lastIndexOf returns -1 and the whole
                    // path becomes the name.
                    String name = localPath.substring(localPath.lastIndexOf("\\") + 1);
                    folderRow.set("SHARE_NAME", name);
                    folderRow.set("OBJECT_NAME", name);
                    folderRow.set("HOST_COMPUTER", endpointName);
                    folderRow.set("SOURCE_ID", sourceId);
                    folderRow.set("LOCATION", localPath);
                    folderRow.set("LOCAL_PATH", localPath);
                    // The l suffix makes this a long literal, which the compiler requires because
                    // the value is above the int range.
                    folderRow.set("MAX_USER_COUNT", 4294967295l);
                    folderRow.set("IS_SHARE", false);
                    folderRow.set("IS_DELETED", false);
                    folderRow.set("LEVEL", level);
                    folderRow.set("OBJECT_TYPE", DLP_FOLDER);
                    foldersDataObject.addRow(folderRow);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception for folder add {0} : {1}", new Object[]{endpointName, localPath});
                    LOGGER.log(Level.SEVERE, "Exception ", e);
                }
            }
            // One call persists both the updated and the newly added rows. If the initial get
            // fails, the outer catch logs it and the table is left untouched.
            CommonUtil.getPersistence().update(foldersDataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during setUpdateShareGeneralDetailsForFolders for " + endpointName, e);
        }
    }

    /**
     * Update or add shares from the native poll data to the
     * DspShareGeneralDetails table
     *
     * @param sourceId
     * @param endpointName
     * @param shares
     */
    public static void setUpdateShareGeneralDetailsForShares(Long sourceId, String endpointName, Properties shares) {
        try {
            // A null shares argument does nothing at all, while an empty one goes to the bulk
            // soft-delete branch below.
            if (shares != null) {
                Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), endpointName, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), sourceId, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"), true, QueryConstants.EQUAL));
                
                if (!shares.isEmpty()) {
                    DataObject sharesDataObject = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
                    // The native data holds its share list under the "shares" key, with one
                    // Properties object for each share.
                    ArrayList sharesList = (ArrayList) shares.get("shares");
                    HashMap<String, Row> sharesMap = new HashMap<>(sharesList.size());

                    LOGGER.log(Level.INFO, "Share(s) details size for {0} : {1}", new Object[]{endpointName, sharesList.size()});
                    for (Object object : sharesList) {
                        Row newRow = new Row("DspShareGeneralDetails");
                        String localPath = null;
                        Properties properties = (Properties) object;
                        // The three ShareProperties arrays are read in parallel by index, so
                        // SHARE_PROP_DATA_TYPE and SHARE_PROP_COLUMNS must be at least as long as
                        // NATIVE_SHARE_PROPS and in the same order.
                        for (int i = 0; i < ShareProperties.NATIVE_SHARE_PROPS.length; i++) {
                            ArrayList<String> arrayList = (ArrayList) properties.get(ShareProperties.NATIVE_SHARE_PROPS[i]);
                            if (arrayList != null && !arrayList.isEmpty()) {
                                // Each native property arrives as a list, and only its first value
                                // is used. Missing or empty lists leave that column unset on the
                                // new row.
                                String shareProperty = arrayList.get(0);
                                if (ShareProperties.SHARE_PROP_DATA_TYPE[i].equalsIgnoreCase("Long")) {
                                    newRow.set(ShareProperties.SHARE_PROP_COLUMNS[i], CommonUtil.getLong(shareProperty));
                                } else {
                                    newRow.set(ShareProperties.SHARE_PROP_COLUMNS[i], shareProperty);
                                }
                                if (ShareProperties.SHARE_PROP_COLUMNS[i].equalsIgnoreCase("LOCAL_PATH")) {
                                    localPath = shareProperty;
                                }
                            }
                        }
                        // Shares with no LOCAL_PATH value cannot be matched and are dropped. When
                        // two shares report the same path, the later one replaces the earlier in
                        // the map.
                        if (localPath != null) {
                            sharesMap.put(localPath, newRow);
                        }
                    }

                    Iterator iterator = sharesDataObject.getRows("DspShareGeneralDetails");
                    while (iterator.hasNext()) {
                        Row shareRow = (Row) iterator.next();
                        String localPath = shareRow.getString("LOCAL_PATH");
                        try {
                            // Matched rows take their descriptive columns from the freshly built
                            // native row, but SOURCE_ID and OBJECT_NAME keep their stored values.
                            if (sharesMap.containsKey(localPath)) {
                                Row detailsRow = sharesMap.get(localPath);
                                shareRow.set("SHARE_NAME", detailsRow.get("SHARE_NAME"));
                                shareRow.set("DESCRIPTION", detailsRow.get("DESCRIPTION"));
                                shareRow.set("HOST_COMPUTER", detailsRow.get("HOST_COMPUTER"));
                                shareRow.set("LOCATION", detailsRow.get("LOCATION"));
                                shareRow.set("MAX_USER_COUNT", detailsRow.get("MAX_USER_COUNT"));
                                shareRow.set("CURRENT_USER_COUNT", detailsRow.get("CURRENT_USER_COUNT"));
                                shareRow.set("LOCAL_PATH", localPath);
                                shareRow.set("OBJECT_TYPE", DLP_SHARE);
                                shareRow.set("IS_DELETED", false);
                                // Removing the match leaves only unmatched shares in the local
                                // map, and the loop below inserts exactly those.
                                sharesMap.remove(localPath);
                            } else {
                                // Share no longer reported by native, so mark it as deleted
                                shareRow.set("IS_DELETED", true);
                            }
                            // Marked for update in both branches. A per-row failure is logged and
                            // does not stop the other shares.
                            sharesDataObject.updateRow(shareRow);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception for share update {0} : {1}", new Object[]{endpointName, localPath});
                            LOGGER.log(Level.SEVERE, "Exception ", e);
                        }
                    }

                    // Rows that are not matching the rows from the query will be treated as new rows
                    for (Map.Entry<String, Row> eachShare : sharesMap.entrySet()) {
                        String localPath = eachShare.getKey();
                        Row newDetailsRow = eachShare.getValue();
                        try {
                            // New rows lack SOURCE_ID and OBJECT_NAME because the native
                            // properties do not fill them, so both are set here, with OBJECT_NAME
                            // copied from SHARE_NAME.
                            newDetailsRow.set("SOURCE_ID", sourceId);
                            newDetailsRow.set("OBJECT_NAME", newDetailsRow.get("SHARE_NAME"));
                            newDetailsRow.set("OBJECT_TYPE", DLP_SHARE);
                            sharesDataObject.addRow(newDetailsRow);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception for share add {0} : {1}", new Object[]{endpointName, localPath});
                            LOGGER.log(Level.SEVERE, "Exception ", e);
                        }
                    }
                    // One update persists every share change for this host and source together.
                    CommonUtil.getPersistence().update(sharesDataObject);
                } else {
                    LOGGER.log(Level.INFO, "Since no share(s) received from native, marking the existing shares as is_deleted for {0}", new Object[]{endpointName});
                    // Reuses the same host, source and IS_SHARE true criteria, so a single UPDATE
                    // soft-deletes every stored share for this endpoint without loading the rows.
                    UpdateQuery updateQuery = new UpdateQueryImpl("DspShareGeneralDetails");
                    updateQuery.setUpdateColumn("IS_DELETED", true);
                    updateQuery.setCriteria(criteria);
                    CommonUtil.getPersistence().update(updateQuery);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during setUpdateShareGeneralDetailsForShares for " + sourceId + " : " + endpointName, e);
        }
    }
    
    /**
     * Update the endpoint names against the old endpoint name in
     * DspShareGeneralDetails
     * 
     * @param oldNewEndpointNames 
     */
    public static void updateEndpointNameForShareGeneralDetails(HashMap<Long, ArrayList<Pair<String, String>>> oldNewEndpointNames) {
        try {
            // An empty map skips all work, including the start and finish log lines.
            if (!oldNewEndpointNames.isEmpty()) {
                LOGGER.log(Level.INFO, "updateEndpointNameForShareGeneralDetails started... {0}", oldNewEndpointNames);
                for (Map.Entry<Long, ArrayList<Pair<String, String>>> eachName : oldNewEndpointNames.entrySet()) {
                    // Each source ID is renamed in its own try and its own update call, so a
                    // failure for one source does not roll back or block the others.
                    try {
                        Long sourceId = eachName.getKey();
                        ArrayList<Pair<String, String>> oldNewNameList = eachName.getValue();
                        Criteria sourceIdCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), sourceId, QueryConstants.EQUAL);
                        // Each pair is (old host name, new host name) within one source ID. The
                        // rows are read under their old names before any is renamed, so chained
                        // or swapped renames move each computer's rows to its own new name.
                        HashMap<String, String> newNames = new HashMap<>();
                        for (Pair<String, String> eachPair : oldNewNameList) {
                            // When the same old name appears twice, the later pair wins because
                            // HashMap.put replaces the earlier value.
                            newNames.put(eachPair.getFirst(), eachPair.getSecond());
                        }
                        // Loads only this source's rows whose HOST_COMPUTER is one of the old
                        // names, covering folder and share rows alike.
                        DataObject sharesDataObject = CommonUtil.getPersistence().get("DspShareGeneralDetails", sourceIdCriteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), newNames.keySet().toArray(new String[0]), QueryConstants.IN)));
                        Iterator iterator = sharesDataObject.getRows("DspShareGeneralDetails");
                        while (iterator.hasNext()) {
                            Row shareRow = (Row) iterator.next();
                            // Every loaded row's host is one of the map's keys, so this lookup
                            // finds its new name, e.g. a row on "PC1" with pair (PC1, PC2) becomes
                            // "PC2".
                            shareRow.set("HOST_COMPUTER", newNames.get(shareRow.getString("HOST_COMPUTER")));
                            sharesDataObject.updateRow(shareRow);
                        }
                        CommonUtil.getPersistence().update(sharesDataObject);
                    } catch(Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception 2 ", e);
                    }
                }
                LOGGER.log(Level.INFO, "updateEndpointNameForShareGeneralDetails finished...");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during updateEndpointNameForShareGeneralDetails", e);
        }
    }
    
    /**
     * Fetches the custom folders
     *
     * @param defaultFolders
     * @param endpointId
     * @throws DataAccessException
     */
    public static void getCustomFolders(Map<String, Long> defaultFolders, Long endpointId) throws DataAccessException {
        // Unlike the sync methods, this one has no catch, so a DataAccessException from the query
        // reaches the caller and leaves the map unchanged.
        DataObject customObject = CommonUtil.getPersistence().get("DspEndpointCustomFolders", new Criteria(Column.getColumn("DspEndpointCustomFolders", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL));
        Iterator iterator = customObject.getRows("DspEndpointCustomFolders");
        while (iterator.hasNext()) {
            Row customRow = (Row) iterator.next();
            // Entries are added to the caller's map in place. A custom folder whose path is
            // already a key replaces that entry's level, so custom folders take precedence over
            // defaults with the same path.
            defaultFolders.put(customRow.getString("LOCAL_PATH"), customRow.getLong("LEVEL"));
        }
    }

}
