/*
 * Supplies sync details for an agent by looking up its endpoint in
 * EndpointManager.endpointAgentMap and returning that endpoint's configuration from
 * EndpointConfigurationHandler; getInstance hands out one lazily created, double-checked instance.
 */
package com.zennera.datasecurityplus.endpoint.modules.endpoint;

import com.manageengine.dsp.framework.objects.agent.SyncConfiguration;
import com.zennera.datasecurityplus.endpoint.modules.agent.EndpointConfigurationHandler;

import org.json.JSONObject;

public class EndpointSyncManager implements SyncConfiguration
{

    private static volatile EndpointSyncManager instance = null;


    public static EndpointSyncManager getInstance ( )
    {
        if( instance == null )
        {
            synchronized( EndpointSyncManager.class )
            {
                if( instance == null )
                {
                    instance = new EndpointSyncManager( );
                }

            }
        }

        return instance;
    }


    @Override
    public JSONObject getSyncDetails ( Long agentID )
    {
        // Stays null for an agent id that is absent from the map, so callers get null and not an
        // empty object.
        JSONObject returnObject = null;
        /*
             following method invoked to get details of sync properties
         */
        if( EndpointManager.endpointAgentMap.containsKey( agentID ) )
        {
            returnObject = EndpointConfigurationHandler.getInstance( ).getEndpointConfiguration( EndpointManager.endpointAgentMap.get( agentID ) );
        }
        return returnObject;
    }
}
