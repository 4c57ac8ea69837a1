/*
 * Builds the JSON configuration returned to a single endpoint. It reads the endpoint's row and,
 * for an enabled endpoint, first refreshes its shares on a separate thread that it waits for. It
 * then gathers file-copy, audit, incident, block-executable and removable-storage entries from
 * caches keyed by the endpoint's policy ids, and adds the endpoint's share and folder list. A
 * lazily created singleton loads a map from incident id to USB block mode once, at construction,
 * and incident lookups read that map. A static block flag and the unblock state held by
 * USBResponseManager are consumed while a configuration is built, so a pending USB action goes
 * into one response only.
 */
package com.zennera.datasecurityplus.endpoint.modules.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.zennera.datasecurityplus.endpoint.cache.AuditProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.BlockExecutableProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.FileCopyProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.IncidentProfileCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.PolicyCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.RSProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.UpdateEndpointSharesThread;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.response.USBResponseManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointConfigurationHandler {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed handler.
     */
    private static volatile EndpointConfigurationHandler instance = null;
    /**
     * Keys are incident ids as strings. Each value holds usbEnabledIncidentIds, isBlockRestrictAll
     * and isBlockRestrictConnected. The constructor fills the map, and setUsbEnabledForAlerts can
     * replace it as a whole.
     */
    private JSONObject usbEnabledIdMap = new JSONObject(); 
    /**
     * Static, so it is shared across the process rather than tied to the instance. It is set by
     * setBlockUSBResponse and cleared by the first configuration request that reports it.
     */
    private static final AtomicBoolean usbBlockResponse = new AtomicBoolean(false);

    /**
     * Runs once, inside getInstance. Any exception is logged and swallowed, which leaves the map
     * empty or holding only the rows read before the failure.
     */
    private EndpointConfigurationHandler() {
    	
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspIncidentResponseMapping"));
		// The inner join keeps only incident mappings that have a USB response row. Selecting "*"
		// brings both tables' columns into one DataObject.
		Join incRespMapping = new Join("DspIncidentResponseMapping", "DspUsbResponse", new String[] { "RESPONSE_ID" },
				new String[] { "RESPONSE_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(incRespMapping);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
    	
        try {
        	DataObject dataObject =  CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {

				// Each mapping row's USB response is looked up in the DataObject already fetched,
				// not with a new query.
				Iterator ruleRows = dataObject.getRows("DspIncidentResponseMapping");
				Row rule = null;
				JSONObject usbResponse = null;
				Criteria usbRespCriteria = null;
				Row usbRespMappingRow = null;
				
				while (ruleRows.hasNext()) {
					rule = (Row) ruleRows.next();
					usbResponse = new JSONObject();
					usbResponse.put("usbEnabledIncidentIds", rule.get("INCIDENT_ID"));
					usbRespCriteria = new Criteria(Column.getColumn("DspUsbResponse", "RESPONSE_ID"), rule.get("RESPONSE_ID"),
							QueryConstants.EQUAL);
					
					usbRespMappingRow = dataObject.getRow("DspUsbResponse", usbRespCriteria);

					// A mode of 2 restricts only connected devices and 1 restricts all. For
					// example, a mode of 2 yields isBlockRestrictAll false and
					// isBlockRestrictConnected true. Any other value adds neither key.
					if (usbRespMappingRow.getLong("BLOCK_ALL_OR_CONNECTED").equals(2L)) {
						usbResponse.put("isBlockRestrictAll", false);
						usbResponse.put("isBlockRestrictConnected", true);
					} else if (usbRespMappingRow.getLong("BLOCK_ALL_OR_CONNECTED").equals(1L)) {
						usbResponse.put("isBlockRestrictAll", true);
						usbResponse.put("isBlockRestrictConnected", false);
					}
					// Only modes 1 and 2 enter the map, so the has-check filters out the rest. The
					// key is the string form of the incident id (incident 5 gives "5"), and a
					// later row for the same incident overwrites an earlier one.
					if (usbResponse.has("isBlockRestrictAll")) {
						usbEnabledIdMap.put(String.valueOf(rule.get("INCIDENT_ID")), usbResponse);
					}
				}
			}
			LOGGER.log(Level.INFO, "Initialising UsbEnabledIncidentIDMap : {0}", usbEnabledIdMap.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception from EndpointConfigurationHandler() : {0}", e);
		}
    }

    /**
     * The unsynchronized first check skips locking once the instance exists. The second check
     * inside the lock stops two threads from both running the database-loading constructor.
     */
    public static EndpointConfigurationHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointConfigurationHandler.class) {
                if (instance == null) {
                    instance = new EndpointConfigurationHandler();
                }
            }
        }
        return instance;
    }
    
    /**
     * Swaps in a new map reference. Incident lookups that start afterwards read the new map in
     * place of the one loaded at construction.
     */
    public void setUsbEnabledForAlerts(JSONObject usbEnabledIdMap) {
		this.usbEnabledIdMap = usbEnabledIdMap;
	}
    
    /**
     * Sets the shared flag that getEndpointConfiguration later hands to one request, when that
     * request has no pending unblock for its endpoint.
     */
    public void setBlockUSBResponse(boolean usbBlockResponse) {
		EndpointConfigurationHandler.usbBlockResponse.set(usbBlockResponse);
	}

    /**
     * Collects audit profile objects for the given policies. Ids with no cached object (a null
     * result) are skipped. Any exception returns only the profiles gathered so far.
     */
    private JSONArray getProfilesForEndpoint(Long endpointId, HashSet<Long> policyIdList) {
        JSONArray profileList = new JSONArray();
        try {
            HashSet<Long> auditProfileIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
                    ConfigurationType.AUDIT);

            /**
             * Add the hidden audit profile
             */
            Long hiddenAdtProfID = AuditProfilesCacheHandler.getInstance().getHiddenAuditProfID();
            // The hidden audit profile is added only when the endpoint has at least one policy, so
            // an endpoint with no policies gets an empty list.
            if (!policyIdList.isEmpty() && !auditProfileIdList.contains(hiddenAdtProfID)) {
                auditProfileIdList.add(hiddenAdtProfID);
            }

            for (Long auditProfileId : auditProfileIdList) {
                JSONObject profileObject = AuditProfilesCacheHandler.getAuditProfileObject(auditProfileId);
                if (profileObject != null) {
                    profileList.put(profileObject);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception getting profiles List for the endpoint id: " + endpointId, ex);
        }
        return profileList;
    }

    private JSONArray getIncidentsForEndpoint(Long endpointId, HashSet<Long> policyIdList) {
        JSONArray incidentList = new JSONArray();
        
        // These two default incident ids are the only ones that get a "response" object attached.
        // They are read outside the try, so a failure here reaches the caller's handler, not this
        // method's.
        Long usbDefIncidentId1 = DBObjectUtil.getUVHValues(
				"DspIncidentProfiles", "DspIncidentProfiles:INCIDENT_ID:DEP_1");
		Long usbDefIncidentId2 = DBObjectUtil.getUVHValues(
				"DspIncidentProfiles", "DspIncidentProfiles:INCIDENT_ID:DEP_7");
        try {
            HashSet<Long> incidentProfileIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
                    ConfigurationType.INCIDENT);
            for (Long incidentProfileId : incidentProfileIdList) {
                JSONObject incidentObject = IncidentProfileCacheHandler.getIncidentProfileObject(incidentProfileId);
                JSONObject usbResponse = new JSONObject();
                if (incidentObject != null) {
                	  // The stored response object and the cached incident are copied before they
                	  // are changed, so endpoints fetching at the same time never change an object
                	  // another one is sending. Profiles absent from the map keep an empty response
                	  // object.
                	  if(usbEnabledIdMap != null && usbEnabledIdMap.length() != 0 && usbEnabledIdMap.has(String.valueOf(incidentProfileId))) {
                		  usbResponse = new JSONObject(((JSONObject)usbEnabledIdMap.get(String.valueOf(incidentProfileId))).toMap());
                		  usbResponse.put("isUsbEnabled", true);
                		  }
                	  // For a default incident that is in the map with mode 1, the response is
                	  // {usbEnabledIncidentIds, isBlockRestrictAll true, isBlockRestrictConnected
                	  // false, isUsbEnabled true}. A default incident missing from the map gets
                	  // {}. Other incidents are sent unchanged even when they are in the map.
                	  if (incidentProfileId.equals(usbDefIncidentId1) || incidentProfileId.equals(usbDefIncidentId2)) {
						incidentObject = new JSONObject(incidentObject, JSONObject.getNames(incidentObject));
						incidentObject.put("response", usbResponse);
					}
                    incidentList.put(incidentObject);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception getting profiles List for the endpoint id: " + endpointId, ex);
        }
        return incidentList;

    }

    /**
     * Same pattern as the audit lookup: resolve ids for the FILE_COPY type, skip null cache
     * entries, and on an exception return what was collected.
     */
    private JSONArray getFileCopyPoliciesForEndpoint(Long endpointId, HashSet<Long> policyIdList) {
        JSONArray fileCopyPoliciesList = new JSONArray();
        try {
            HashSet<Long> fileCopyPolicyIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
                    ConfigurationType.FILE_COPY);
            for (Long fileCopyPolicyId : fileCopyPolicyIdList) {
                JSONObject fileCopyObject = FileCopyProfilesCacheHandler.getFileCopyProfileObject(fileCopyPolicyId);
                if (fileCopyObject != null) {
                    fileCopyPoliciesList.put(fileCopyObject);
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception getting profiles List for the endpoint id: " + endpointId, ex);
        }
        return fileCopyPoliciesList;
    }

    /**
     * Each cached block-executable profile is an array of rules. These are flattened into one
     * list, so the result holds rules, not one entry per profile.
     */
    private JSONArray getBlockExecutableRulesForEndpoint(Long endpointId, HashSet<Long> policyIdList) {
        JSONArray blockExecutableRuleList = new JSONArray();
        try {
            HashSet<Long> blockExecutableProfilesIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
                    ConfigurationType.BLOCK_EXE);
            for (Long blockExecutableProfileId : blockExecutableProfilesIdList) {
                JSONArray blockExecutablePolicyObject = BlockExecutableProfilesCacheHandler.getBlockExecutableProfileObject(blockExecutableProfileId);
                if (blockExecutablePolicyObject != null) {
                    for (int i = 0; i < blockExecutablePolicyObject.length(); i++) {
                        blockExecutableRuleList.put(blockExecutablePolicyObject.getJSONObject(i));
                    }
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception getting profiles List for the endpoint id: " + endpointId, ex);
        }
        return blockExecutableRuleList;
    }

    private JSONArray getRemovableStorageProfilesForEndpoint(Long endpointId, HashSet<Long> policyIdList) {
        JSONArray removableStorageProfilesList = new JSONArray();
        try {
            HashSet<Long> removableStorageProfileIdList = PolicyCacheHandler.getIdListForPoliciesIdList(policyIdList,
                    ConfigurationType.STORAGE_CONTROL);
            for (Long removableStorageProfileId : removableStorageProfileIdList) {
                JSONObject removableStorageProfileObject = RSProfilesCacheHandler.getRemovableStorageProfileObject(removableStorageProfileId);
                // Profiles are dropped when their cached object has no keys. This is an emptiness
                // check rather than a null check.
                if (removableStorageProfileObject.length() != 0) {
                    removableStorageProfilesList.put(removableStorageProfileObject);
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception getting profiles List for the endpoint id: " + endpointId, ex);
        }
        return removableStorageProfilesList;
    }

    /**
     * Lists the shares and folders mapped to the endpoint, marking folders that are custom
     * objects. On an exception it returns the entries built so far.
     */
    private JSONArray getShareFolderListForEndpoint(Long endpointId, JSONObject endpointDetails) {
        JSONArray shareList = new JSONArray();
        try {
            SelectQuery shareQuery = new SelectQueryImpl(Table.getTable("DspEndpointSharesMapping"));
            Criteria mapCriteria = new Criteria(Column.getColumn("DspEndpointSharesMapping", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL);
            // The IS_DELETED condition is on the left-joined details table, so deleted shares are
            // filtered out of the result.
            mapCriteria = mapCriteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_DELETED"), false, QueryConstants.EQUAL));
            shareQuery.setCriteria(mapCriteria);
            shareQuery.addSelectColumn(Column.getColumn(null, "*"));
            Join mapJoin = new Join("DspEndpointSharesMapping", "DspShareGeneralDetails", new String[]{"SHARE_ID"}, new String[]{"SHARE_ID"}, Join.LEFT_JOIN);
            shareQuery.addJoin(mapJoin);

            DataObject foldersSharesDataObject = CommonUtil.getPersistence().get(shareQuery);
            boolean isCustomObjects = endpointDetails.getBoolean("HAS_CUSTOM_OBJECTS");

            // Without custom objects this stays an empty case-insensitive map, and containsKey
            // stays false. With custom objects it is replaced by the map EndpointFoldersHandler
            // returns.
            Map<String, Long> customFoldersMap = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
            if (isCustomObjects) {
                customFoldersMap = EndpointFoldersHandler.getInstance().getCustomFoldersMap(endpointId);
            }

            // The loop walks the joined DspShareGeneralDetails rows, so each output entry carries
            // share details, not mapping columns.
            Iterator<?> iterator = foldersSharesDataObject.getRows("DspShareGeneralDetails");
            while (iterator.hasNext()) {
                Row shareRow = (Row) iterator.next();
                JSONObject shareData = new JSONObject();
                shareData.put("SHARE_ID", shareRow.get("SHARE_ID"));
                shareData.put("SHARE_NAME", shareRow.get("SHARE_NAME"));
                shareData.put("HOST_COMPUTER", shareRow.get("HOST_COMPUTER"));
                shareData.put("SOURCE_ID", shareRow.get("SOURCE_ID"));
                shareData.put("LOCATION", shareRow.get("LOCATION"));
                shareData.put("LEVEL", shareRow.get("LEVEL"));
                String localPath = shareRow.getString("LOCAL_PATH");
                shareData.put("LOCAL_PATH", localPath);
                boolean isShare = (Boolean) shareRow.get("IS_SHARE");
                shareData.put("IS_SHARE", isShare);
                // True only for a folder (IS_SHARE false) on an endpoint with custom objects whose
                // local path is in the custom map. A share with the same path still gets false.
                shareData.put("IS_CUSTOM", (!isShare && isCustomObjects && customFoldersMap.containsKey(localPath)));
                shareList.put(shareData);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception getting shares and folders list for endpoint : " + endpointId, ex);
        }
        return shareList;
    }

    /**
     * Returns {} when no endpoint row matches. A disabled endpoint gets only IsEndpointEnabled. An
     * enabled one also gets every configuration section and any pending USB status.
     */
    public JSONObject getEndpointConfiguration(Long endpointId) {
        JSONObject returnObject = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL);
            DataObject endpointObject = CommonUtil.getPersistence().get("DspEndpointDetails", criteria);
            if (!endpointObject.isEmpty()) {
                Row endpointRow = endpointObject.getFirstRow("DspEndpointDetails");
                // Unboxing IS_ENABLED decides whether any configuration is built. The details
                // object below is passed to both the share refresh and the share list.
                if ((Boolean) endpointRow.get("IS_ENABLED")) {
                    JSONObject endpointDetails = new JSONObject();
                    String endpointName = endpointRow.getString("ENDPOINT_NAME");
                    Long sourceId = endpointRow.getLong("SOURCE_ID");
                    endpointDetails.put("ENDPOINT_NAME", endpointName);
                    endpointDetails.put("SOURCE_ID", sourceId);
                    endpointDetails.put("HAS_CUSTOM_OBJECTS", endpointRow.getBoolean("HAS_CUSTOM_OBJECTS"));

                    // The refresh runs on its own thread, but join blocks this request until it
                    // finishes, so the share list read below reflects the update. An interrupt
                    // during join is caught by the outer handler.
                    UpdateEndpointSharesThread updateEndpointSharesThread = new UpdateEndpointSharesThread(endpointId, endpointDetails);
                    Thread updateSharesThread = new Thread(updateEndpointSharesThread);
                    updateSharesThread.start();
                    updateSharesThread.join();

                    returnObject.put("profileTypeMap", EndpointCacheHandler.getProfileToProfileTypeObjectMap());
                    returnObject.put("incidentTypeMap", EndpointCacheHandler.getIncidentToProfileTypeObjectMap());

                    // The same policy id set drives every section lookup below. Each lookup
                    // catches its own failures, so one bad section yields an empty or partial
                    // array without losing the others.
                    HashSet<Long> policyIdList = DevicesCacheHandler.getPoliciesListForDevice(endpointId);
                    LOGGER.log(Level.INFO, "PolicyIdList {0} for the endpoint : " + endpointName, policyIdList);

                    returnObject.put("fileCopy", getFileCopyPoliciesForEndpoint(endpointId, policyIdList));
                    returnObject.put("profiles", getProfilesForEndpoint(endpointId, policyIdList));
                    returnObject.put("incidents", getIncidentsForEndpoint(endpointId, policyIdList));
                    returnObject.put("sharesList", getShareFolderListForEndpoint(endpointId, endpointDetails));
                    returnObject.put("blockexecutablerules", getBlockExecutableRulesForEndpoint(endpointId, policyIdList));
                    returnObject.put("storageControl", getRemovableStorageProfilesForEndpoint(endpointId, policyIdList));
                    // This flag is always sent as true for an enabled endpoint.
                    returnObject.put("dataClassification", true);
                    
                    // A pending unblock goes only to the endpoint it was asked for, and it is
                    // cleared here so the next request does not repeat it. When both are set,
                    // only the unblock is sent and the block flag stays set for a later request.
                    // The unblock is read and cleared under the lock it is set under, so it goes
                    // out once with the action and device it was set with; getAndSet hands the
                    // block flag to one request only.
                    synchronized (USBResponseManager.getInstance()) {
                        if(endpointId.equals(USBResponseManager.getInstance().usbUnblockEndpointId)) {
                        	returnObject.put("usbUnBlockStatus", true);
                        	returnObject.put("usbAction", USBResponseManager.getInstance().action);
                        	// Only action 2 also carries the device instance. Any other action
                        	// sends usbUnBlockStatus and usbAction alone.
                        	if(USBResponseManager.getInstance().action.equals(2L)) { 
                            	returnObject.put("DeviceInstance", USBResponseManager.getInstance().deviceInstance);
                        	}
                        	USBResponseManager.getInstance().usbUnblockEndpointId = null;
                        }
                        else if (usbBlockResponse.getAndSet(false)) {
                        	returnObject.put("usbBlockStatus", true);
                        	}
                    }

                }
                // Set for every endpoint found, enabled or not, and written after the sections, so
                // a disabled endpoint's response holds this key alone.
                returnObject.put("IsEndpointEnabled", endpointRow.get("IS_ENABLED"));
            }
        } catch (Exception ex) {
            // After an exception the caller receives whatever keys were put before the failure,
            // which may be none.
            LOGGER.log(Level.SEVERE, "getEndpointConfiguration exception for ENDPOINT_ID: " + endpointId, ex);
        }
        return returnObject;
    }
}
