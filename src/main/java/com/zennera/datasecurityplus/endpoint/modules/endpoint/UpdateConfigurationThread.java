/*
 * Runs as a task that turns a set of ids of one configuration type into endpoint ids. It then
 * pushes data to each of those endpoints through EndpointManager.sendDataToEndpoint. For DEVICES
 * the ids already are endpoint ids; each other handled type asks the matching group, policy or
 * profile cache which endpoints those ids cover.
 */
package com.zennera.datasecurityplus.endpoint.modules.endpoint;

import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.zennera.datasecurityplus.endpoint.cache.AuditProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.BlockExecutableProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.FileCopyProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.IncidentProfileCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.PolicyCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.RSProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateConfigurationThread implements Runnable
{

    /**
     * Kept by reference, not copied; for DEVICES the loop iterates this same set, so a change made
     * to it while run is going affects that loop.
     */
    HashSet<Long> ids;
    ConfigurationType configurationType;
    protected Logger logger = Logger.getLogger( LoggerConstants.ENDPOINT_LOGGER.getValue( ) );


    public UpdateConfigurationThread ( HashSet<Long> ids, ConfigurationType configurationType )
    {
        this.ids = ids;
        this.configurationType = configurationType;
    }

    @Override
    public void run()
    {
        // Starts empty, so a configuration type with no case below sends nothing.
        HashSet<Long> endpointsList = new HashSet<Long>();
        switch (configurationType) {
            case DEVICES -> endpointsList = ids;
            case GROUP -> endpointsList = CustomGroupsHandler.getInstance().getEndpointsIdForGroup(ids);
            // DEVICES is passed as the target type so that the ids come back in the same endpoint
            // form the other branches return.
            case POLICY -> endpointsList = PolicyCacheHandler.getIdListForPoliciesIdList(ids, ConfigurationType.DEVICES);
            case AUDIT -> endpointsList = AuditProfilesCacheHandler.getEndpointsForAuditProfilesList(ids);
            case INCIDENT -> endpointsList = IncidentProfileCacheHandler.getEndpointsForIncidentProfilesList(ids);
            case FILE_COPY -> endpointsList = FileCopyProfilesCacheHandler.getEndpointsForFileCopyProfilesList(ids);
            case BLOCK_EXE -> endpointsList = BlockExecutableProfilesCacheHandler.getEndpointsForBlockExecutableProfilesList(ids);
            case STORAGE_CONTROL -> endpointsList = RSProfilesCacheHandler.getEndpointsForRSProfilesList(ids);
        }
        // sendDataToEndpoint logs its own failures, so one failing endpoint does not stop the sends
        // to the remaining endpoints.
        try {
            for (Long endpointId : endpointsList) {
                EndpointManager.getInstance().sendDataToEndpoint(endpointId);
            }
        } catch (Exception ex) {
            // An exception that does escape the loop ends it, so the endpoints after it in the set
            // get no data from this run.
            logger.log(Level.SEVERE, "Exception in updateConfigurationInEndpoint: type: "+configurationType, ex);
        }

    }

}
