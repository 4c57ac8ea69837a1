/*
 * Reacts to a directory-object refresh for a source by scanning the requested report inputs for
 * report ids 210 and 701. When 210 is among them, it refreshes the endpoint manager's configured
 * computers. If that refresh reports deleted ids, the device, group and policy caches are rebuilt
 * and the deletions are pushed to the endpoints as a device configuration change. One lazily
 * created instance serves all callers through getInstance.
 */
package com.zennera.datasecurityplus.endpoint.base;

import com.manageengine.dsp.framework.component.base.ADObjectsUpdateNotifier;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.PolicyCacheHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.schedule.ScheduleHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointADObjectsUpdateNotifier implements ADObjectsUpdateNotifier {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile EndpointADObjectsUpdateNotifier instance = null;

    public static EndpointADObjectsUpdateNotifier getInstance() {
        if(instance == null) {
            synchronized (EndpointADObjectsUpdateNotifier.class) {
                if(instance == null) {
                    instance = new EndpointADObjectsUpdateNotifier();
                }
            }
        }
        return instance;
    }

    private EndpointADObjectsUpdateNotifier() {
        LOGGER.log(Level.INFO,"Initialing Endpoint ADObjectsUpdateNotifier...");
    }

    @Override
    public void updateADObjects(Long sourceID, ArrayList reportIds) {
        LOGGER.log(Level.INFO,"updateADObjects for ENDPOINT started {0} : {1}", new Object[]{sourceID, reportIds});
        Hashtable inputs;
        Integer reportId;
        boolean isContainComputer = false, isContainOU = false;
        for (Object reportInput : reportIds) {
            inputs = (Hashtable) reportInput;
            reportId = (Integer) inputs.get("report_id");
            if (reportId.equals(210)) {
                isContainComputer = true;
            }
            if (reportId.equals(701)) {
                isContainOU = true;
            }
        }

        if (isContainComputer) {
            LOGGER.log(Level.INFO,"Starting EndpointManager updateConfiguredComputersList...");
            // The returned set holds the ids removed from the configured list. Only a non-empty
            // set triggers the cache rebuild and the endpoint update below.
            HashSet<Long> deletedIds = EndpointManager.getInstance().updateConfiguredComputersList(true);
            if(deletedIds.size() > 0) {
                DevicesCacheHandler.updateDevicesCache(null);
                GroupCacheHandler.updateGroupsCache(null);
                PolicyCacheHandler.updatePolicyCache(null);
                EndpointManager.getInstance().updateConfigurationInEndpoint(deletedIds,ConfigurationType.DEVICES);
            }
            // This check sits inside the 210 branch, so the workstation sync for this source runs
            // only when both 210 and 701 are requested; 701 alone does nothing.
            if(isContainOU) {
                LOGGER.log(Level.INFO,"Starting ScheduleHelper syncWorkstations...");
                ScheduleHelper.syncWorkstations(sourceID);
            }
        }
        LOGGER.log(Level.INFO,"updateADObjects for ENDPOINT finished...");
    }
}
