/*
 * Refreshes the folder and share records for one endpoint, then reconciles that endpoint's rows in
 * DspEndpointSharesMapping. run reads ENDPOINT_NAME and SOURCE_ID from endpointDetails, writes
 * folders and then shares into the general share details through ShareGeneralDetailsUtil, and maps
 * the result last, so the mapping sees the share rows just written. The folder step, the share
 * step and the mapping step each catch and log their own exceptions, so a failure in one does not
 * stop the next.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.fap.common.server.ADHandler;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.ShareGeneralDetailsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpdateEndpointSharesThread implements Runnable {

    private final static Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private final Long endpointId;
    /**
     * Must hold ENDPOINT_NAME, SOURCE_ID and HAS_CUSTOM_OBJECTS. If either of the first two is
     * missing, run stops before any sync.
     */
    private final JSONObject endpointDetails;

    public UpdateEndpointSharesThread(Long endpointId, JSONObject endpointDetails) {
        this.endpointId = endpointId;
        this.endpointDetails = endpointDetails;
    }

    @Override
    public void run() {
        try {
            // Using get(...).toString() accepts a name stored as any JSON type, not only as a
            // string.
            String endpointName = endpointDetails.get("ENDPOINT_NAME").toString();
            Long sourceId = endpointDetails.getLong("SOURCE_ID");
            setFoldersAndSharesForEndpoint(sourceId, endpointName);
            setEndpointMapping(sourceId, endpointName);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in UpdateEndpointSharesThread for {0} : {1}", new Object[]{endpointId, endpointDetails});
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
    }

    private void setFoldersAndSharesForEndpoint(Long sourceID, String computerName) {
        try {
            Map<String, Long> cachedFolders = DevicesCacheHandler.getFoldersMap();
            // The sync works on its own copy (paths ignore case, as in the cache), so the shared
            // folders cache is never changed below. When the folder cache is null or empty, the
            // default folder set is used instead.
            Map<String, Long> allFolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            allFolders.putAll(cachedFolders == null || cachedFolders.isEmpty() ? EndpointFoldersHandler.getInstance().getDefaultFolders() : cachedFolders);

            // A missing HAS_CUSTOM_OBJECTS key throws here. That skips the folder write, but the
            // share step below still runs.
            if(endpointDetails.getBoolean("HAS_CUSTOM_OBJECTS")) {
                // Custom folders for this endpoint are added to this copy, which is written
                // below.
                ShareGeneralDetailsUtil.getCustomFolders(allFolders, endpointId);
            }
            LOGGER.log(Level.INFO, "Folders size for {0} : {1} is {2}", new Object[]{sourceID, computerName, allFolders.size()});
            ShareGeneralDetailsUtil.setUpdateShareGeneralDetailsForFolders(sourceID, computerName, allFolders);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception setting FOLDERS for {0} : {1}", new Object[]{sourceID, computerName});
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
        try {
            // A failed share lookup is only logged and leaves null. Null is still passed to
            // setUpdateShareGeneralDetailsForShares, just as an empty result would be.
            Properties shareProperties = null;
            try {
                shareProperties = ADHandler.getSharesForServer(sourceID, computerName);
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception getSharesForEndpoint for {0} : {1} : {2}", new Object[]{sourceID, computerName, e.getMessage()});
            }
            // These checks only choose a log message; both null and empty go on to the share
            // update.
            if(shareProperties != null){
                if(shareProperties.isEmpty()) {
                    LOGGER.log(Level.INFO, "No share(s) for {0} : {1}", new Object[]{sourceID, computerName});
                }
                else {
                    LOGGER.log(Level.INFO, "Share(s) refreshed successfully for {0} : {1}", new Object[]{sourceID, computerName});
                }
            }
            ShareGeneralDetailsUtil.setUpdateShareGeneralDetailsForShares(sourceID, computerName, shareProperties);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception setting SHARES for {0} : {1}", new Object[]{sourceID, computerName});
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
    }

    private void setEndpointMapping(Long sourceID, String computerName){
        try {
            // Existing mappings for this endpoint, keyed by SHARE_ID, so each share row below can
            // be matched in constant time.
            HashMap<Long, Row> shareIdMap = new HashMap<>();
            Criteria mapCriteria = new Criteria(Column.getColumn("DspEndpointSharesMapping", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL);
            DataObject mapDataObject = CommonUtil.getPersistence().get("DspEndpointSharesMapping", mapCriteria);
            Iterator iterator = mapDataObject.getRows("DspEndpointSharesMapping");
            while(iterator.hasNext()){
                Row mapRow = (Row) iterator.next();
                shareIdMap.put(mapRow.getLong("SHARE_ID"), mapRow);
            }

            // Share rows are matched by host computer name plus source id, which are the same keys
            // the folder and share writes above used.
            Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), computerName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SOURCE_ID"), sourceID, QueryConstants.EQUAL));
            DataObject foldersSharesDataObject = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);

            iterator = foldersSharesDataObject.getRows("DspShareGeneralDetails");
            while(iterator.hasNext()){
                Row shareRow = (Row) iterator.next();
                Boolean isDeleted = shareRow.getBoolean("IS_DELETED");
                Long shareId = shareRow.getLong("SHARE_ID");
                // Deleted shares drop their mapping, and live shares gain one if it is missing.
                // Mappings whose share has no row for this host are left untouched. For example,
                // with mappings {5, 7} and share rows 5 (deleted), 7 and 9 (live), the mapping for
                // 5 is removed, 7 is kept and 9 is added.
                if(isDeleted){
                    if(shareIdMap.containsKey(shareId)) {
                        mapDataObject.deleteRow(shareIdMap.get(shareId));
                    }
                }
                else {
                    if(!shareIdMap.containsKey(shareId)){
                        Row row = new Row("DspEndpointSharesMapping");
                        row.set("ENDPOINT_ID", endpointId);
                        row.set("SHARE_ID", shareId);
                        mapDataObject.addRow(row);
                    }
                }
            }
            // One update call writes the additions and removals collected in mapDataObject
            // together.
            CommonUtil.getPersistence().update(mapDataObject);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception setEndpointMapping for {0} : {1}", new Object[]{sourceID, computerName});
            LOGGER.log(Level.SEVERE, "Exception ", e);
        }
    }
}
