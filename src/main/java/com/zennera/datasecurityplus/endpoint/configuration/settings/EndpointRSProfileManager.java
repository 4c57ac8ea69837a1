/*
 * Manages removable-storage profiles and the blacklisted-device list, and keeps the database, the
 * profile cache and the endpoints in step. Each method that changes data writes through
 * RemovableStorageDBHandler first. It then refreshes RSProfilesCacheHandler for the affected
 * profile ids, and last asks EndpointManager to push configuration to endpoints. Outcomes come
 * back as the strings "true", "false" or "DUPLICATE"; most methods catch exceptions, but
 * addBlackListedDevices lets them propagate. Both blacklist methods send their status to
 * sendDevInstPathForConfigProfilesToEndpoint, which refreshes and pushes only when the status is
 * "true".
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.RSProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.storagecontrol.RemovableStorageDBHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.models.RSBlackListDevices;
import com.zennera.datasecurityplus.endpoint.models.RemovableStorageProfile;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointRSProfileManager {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Volatile together with the double-checked locking in getInstance, so that one fully built
     * instance is seen by every thread.
     */
    private static volatile EndpointRSProfileManager instance = null;

    private static final RemovableStorageDBHandler REMOVABLE_STORAGE_DB_HANDLER = RemovableStorageDBHandler.getInstance();

    public static EndpointRSProfileManager getInstance() {
        if (instance == null) {
            synchronized (EndpointRSProfileManager.class) {
                if (instance == null) {
                    instance = new EndpointRSProfileManager();
                }
            }
        }
        return instance;
    }


    /**
     * With a null profileId the result holds only REG_POLICY_LIST. Otherwise it is a copy of the
     * cached profile JSON with REG_POLICY_LIST added. Any exception is logged, not thrown.
     */
    public JSONObject getRemovableStorageConfiguration(Long profileId) {
        JSONObject profiles = new JSONObject();
        try {
            if (profileId != null) {
                // The cached profile is copied through a toString round trip, so adding
                // REG_POLICY_LIST below leaves the cache entry unchanged. If the cache has no
                // entry for the id, org.json's getJSONObject throws, and the empty object is
                // returned without REG_POLICY_LIST.
                profiles = new JSONObject(RSProfilesCacheHandler.removableStorageProfilesCache.getJSONObject(String.valueOf(profileId)).toString());
            }
            profiles.put("REG_POLICY_LIST", REMOVABLE_STORAGE_DB_HANDLER.getDefaultRegPolicy());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getRemovableStorageConfiguration exception: ", ex);
        }
        LOGGER.log(Level.INFO, "ReturnObject : " + profiles);
        return profiles;
    }


    public JSONObject saveRemovableStorageConfiguration(JSONObject requestJSON) {
        JSONObject returnObject = new JSONObject();
        HashSet<Long> removStorageProfileArr = new HashSet<>();
        String status = "true";
        try {
            RemovableStorageProfile rsprofObj = new RemovableStorageProfile(requestJSON);

            // The duplicate check takes both the name and the id. On a match nothing is written,
            // the cache is not touched and nothing is pushed.
            if (REMOVABLE_STORAGE_DB_HANDLER.doesProfileExist(rsprofObj.getProfileName(), rsprofObj.getProfileId())) {
                status = "DUPLICATE";
            } else {
                // The new profile's id is wrapped in a one-element set because the cache refresh
                // and the endpoint push both take sets. The cache is refreshed before the
                // STORAGE_CONTROL push.
                removStorageProfileArr.add(REMOVABLE_STORAGE_DB_HANDLER.addRemovableStorageProfile(rsprofObj));
                RSProfilesCacheHandler.updateRSProfileCache(removStorageProfileArr);
                EndpointManager.getInstance().updateConfigurationInEndpoint(removStorageProfileArr, ConfigurationType.STORAGE_CONTROL);
            }
        } catch (Exception ex) {
            // Any failure, including a malformed request in the RemovableStorageProfile
            // constructor, is logged at INFO and reported as "false".
            LOGGER.log(Level.INFO, "Exception in saveRemovableStorageConfiguration : " + ex);
            status = "false";
        }
        returnObject.put("status", status);
        return returnObject;
    }

    /**
     * Applies "enable", "disable" or "delete" to every profile id in selectionList, writes one
     * audit entry per stored profile, and then pushes DEVICES configuration to the endpoints that
     * use those profiles.
     */
    public String operateOnRemovableStorageProfiles(JSONObject requestJSON) {
        String status = "true";
        Persistence persistence = CommonUtil.getPersistence();
        try {
            String operation = requestJSON.getString("operation");
            JSONArray arr = requestJSON.getJSONArray("selectionList");
            // The set drops repeated ids, so a profile listed twice is audited and changed once.
            // The same criteria is used below for both the read and the update.
            HashSet<Long> idList = new HashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                idList.add(arr.getLong(i));
            }
            Criteria criteria = new Criteria(Column.getColumn("DspRemovableStorageProfiles", "PROFILE_ID"), idList.toArray(new Long[0]), QueryConstants.IN);
            DataObject dataObject = persistence.get("DspRemovableStorageProfiles", criteria);

            Iterator<Row> rowsIterator = dataObject.getRows("DspRemovableStorageProfiles");
            // Audit entries are written before the change is applied, one per row actually found.
            // An id with no row gets no entry.
            rowsIterator.forEachRemaining(profileRow -> {
                boolean isDefault = profileRow.getBoolean("IS_DEFAULT");
                String  profileName = profileRow.getString("PROFILE_NAME");
                if(isDefault){
                    // Default profiles store their name as an I18N key, so it is resolved to
                    // display text before logging.
                    profileName = I18NUtils.getInstance().getString(profileName);
                }
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.EDC_CONFIG,
                        EndpointInternalAuditingUtil.getActionForOperation(operation), true, isDefault, (HttpServletRequest) requestJSON.get("HTTP_REQUEST"), profileName);
            });

            UpdateQuery update = new UpdateQueryImpl("DspRemovableStorageProfiles");
            HashSet<Long> endpointList = new HashSet<>();
            // An operation that matches no case changes nothing, leaves status "true" and leaves
            // endpointList empty for the push below.
            switch (operation) {
                case "enable":
                    update.setUpdateColumn("IS_ENABLED", true);
                    update.setCriteria(criteria);
                    Objects.requireNonNull(persistence).update(update);
                    RSProfilesCacheHandler.updateRSProfileCache(idList);
                    endpointList = RSProfilesCacheHandler.getEndpointsForRSProfilesList(idList);
                    break;

                case "disable":
                    update.setUpdateColumn("IS_ENABLED", false);
                    update.setCriteria(criteria);
                    // Unlike enable, the endpoints are looked up here before the write and the
                    // cache refresh, so the lookup sees the cache as it was before these profiles
                    // were disabled.
                    endpointList = RSProfilesCacheHandler.getEndpointsForRSProfilesList(idList);
                    Objects.requireNonNull(persistence).update(update);
                    RSProfilesCacheHandler.updateRSProfileCache(idList);
                    break;

                case "delete":
                    // Endpoints are looked up before deletion, while the cache still holds these
                    // profiles.
                    endpointList = RSProfilesCacheHandler.getEndpointsForRSProfilesList(idList);
                    for (long profId : idList) {
                        // One failed delete sets status "false", but the loop carries on with the
                        // remaining ids. The cache removal below covers every id whether or not
                        // its delete succeeded.
                        if (REMOVABLE_STORAGE_DB_HANDLER.deleteRemovableStorageProfile(profId, true).equals("false")) {
                            status = "false";
                        }
                    }
                    RSProfilesCacheHandler.removeRSProfilesListFromCache(idList);
                    break;
            }
            // This push carries endpoint ids with DEVICES, whereas the save and blacklist paths
            // pass profile ids with STORAGE_CONTROL.
            EndpointManager.getInstance().updateConfigurationInEndpoint(endpointList, ConfigurationType.DEVICES);
        } catch (Exception ex) {
            status = "false";
            LOGGER.log(Level.SEVERE, "Exception operating on removable storage profiles : ", ex);
        }
        return status;
    }

    //Update devInstPath to the endpoints when there is any change in DspBlackListedDevices table
    public void sendDevInstPathForConfigProfilesToEndpoint(String status) {
        if (status.equals("true")) {
            // The call takes no argument, so the profile set cannot be narrowed to the device just
            // changed; every profile it returns is refreshed and re-pushed.
            HashSet<Long> devInstRemovStrgProfileMapList = REMOVABLE_STORAGE_DB_HANDLER.getRSProfileIDsForBLDevices();
            RSProfilesCacheHandler.updateRSProfileCache(devInstRemovStrgProfileMapList);
            EndpointManager.getInstance().updateConfigurationInEndpoint(devInstRemovStrgProfileMapList, ConfigurationType.STORAGE_CONTROL);
        } else {
            LOGGER.log(Level.SEVERE, "Error while adding/updating the device Instances");
        }
    }

    public String operateOnRemovableStorageDevices(JSONObject requestJSON) {
        String status;
        try {
            JSONArray arr = requestJSON.getJSONArray("selectionList");
            // The array keeps any repeated ids; the IN criteria matches each device row only once.
            Long [] selectedArr = new Long[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                selectedArr[i] = arr.getLong(i);
            }
            Criteria criteria = new Criteria(Column.getColumn("DspBlackListedDevices", "DEVICE_ID"), selectedArr, QueryConstants.IN);
            // Log each device being deleted for internal auditing
            Persistence persistence = CommonUtil.getPersistence();
            DataObject dataObject = persistence.get("DspBlackListedDevices", criteria);
            Iterator<Row> rowsIterator = dataObject.getRows("DspBlackListedDevices");
            // Each matching device is audited before deletion, with its instance path used as the
            // logged name.
            rowsIterator.forEachRemaining(deviceRow -> {
                String  deviceName = deviceRow.getString("DEVICE_INSTANCE_PATH");
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.EDC_DEVICE,
                        EndpointTechnicianAction.DELETE, true, false, (HttpServletRequest) requestJSON.get("HTTP_REQUEST"), deviceName);
            });

            // The delete uses the same criteria as the audit read, so the logged devices are
            // exactly the ones targeted.
            status = REMOVABLE_STORAGE_DB_HANDLER.deleteBlackListedDevices(criteria);
            sendDevInstPathForConfigProfilesToEndpoint(status);
        } catch (Exception ex) {
            // A failure in the read, the audit or the delete returns "false", and no endpoint push
            // happens.
            status = "false";
            LOGGER.log(Level.SEVERE, "Exception operating on incident: ", ex);
        }
        return status;
    }


    /**
     * There is no try block here, so exceptions from the model or the DB handler reach the caller.
     */
    public String addBlackListedDevices(String deviceName) {
        RSBlackListDevices rsBlackListDevices = new RSBlackListDevices(deviceName);
        String status;
        status = REMOVABLE_STORAGE_DB_HANDLER.addRSBlacklistDevice(rsBlackListDevices);
        sendDevInstPathForConfigProfilesToEndpoint(status);
        return status;
    }
}
