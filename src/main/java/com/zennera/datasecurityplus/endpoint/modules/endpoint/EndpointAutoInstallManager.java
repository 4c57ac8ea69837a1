/*
 * Keeps a record of endpoints requested for automatic agent install. Each request is stored as a
 * DspEndpointAutoInstallInfo row, and its GUID is cached upper-cased in a static set that is
 * filled from the table when the class first loads. isGuidExists reads only that cache, so the
 * cache and the table agree only while the table is changed through addAutoInstallEndpoint or
 * removeAutoInstallEndpoint. configureEndpoint is separate from the cache: it saves a new endpoint
 * configuration for one GUID with the default policy list.
 */
package com.zennera.datasecurityplus.endpoint.modules.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndpointAutoInstallManager
{

    protected static Logger logger = Logger.getLogger( LoggerConstants.ENDPOINT_LOGGER.getValue( ) );
    /**
     * Created lazily by getInstance; volatile is what lets the unlocked first check there see a
     * fully built object.
     */
    private static volatile EndpointAutoInstallManager instance = null;
    /**
     * Synchronised set, shared by concurrent requests; a reload holds its lock. GUIDs are held
     * upper-cased, whether loaded at startup or added later.
     */
    private static Set<String> autoInstalledEptGUIDs = Collections.synchronizedSet( new HashSet<>( ) );

    /**
     * Runs once, when the class is initialised, so the set is filled before any static method can
     * read it; a failed load is only logged, leaving the set empty or partly filled.
     */
    static
    {
        loadautoInstalledEptGUIDs();
        logger.log( Level.INFO, "EndpointAutoInstallRequestMap : {0}", autoInstalledEptGUIDs.size( ) );
    }


    public static EndpointAutoInstallManager getInstance ( )
    {
        if( instance == null )
        {
            synchronized( EndpointAutoInstallManager.class )
            {
                // Checked a second time under the lock, so two threads that both saw null still
                // create only one instance.
                if( instance == null )
                {
                    instance = new EndpointAutoInstallManager( );
                }
            }
        }

        return instance;
    }


    public static int getAutoInstalledEptGUIDsSize ( )
    {
        return autoInstalledEptGUIDs.size( );
    }


    /**
     * Matches in any letter case, as the set holds GUIDs upper-cased.
     */
    public static boolean isGuidExists ( String guid )
    {
        // A null guid throws NullPointerException here rather than returning false.
        return autoInstalledEptGUIDs.contains( guid.toUpperCase( ) );
    }


    private static void loadautoInstalledEptGUIDs ( )
    {
        // OBJECT_GUID is not null
        Criteria cri = new Criteria( Column.getColumn( "DspEndpointAutoInstallInfo", "OBJECT_GUID" ), null, QueryConstants.NOT_EQUAL );
        // Adds to the set without clearing it first; the static initialiser starts from an empty
        // set, and removeAutoInstallEndpoint clears the set itself before calling this.
        try
        {
            DataObject dobj = CommonUtil.getPersistence( ).get( "DspEndpointAutoInstallInfo", cri );
            if( !dobj.isEmpty( ) )
            {
                Iterator iterRows = dobj.getRows( "DspEndpointAutoInstallInfo" );
                while( iterRows.hasNext( ) )
                {
                    Row row = (Row) iterRows.next( );
                    String objGUID = (row.get( "OBJECT_GUID" ).toString( ));
                    // Upper-cased, as addAutoInstallEndpoint stores and isGuidExists looks up.
                    autoInstalledEptGUIDs.add( objGUID.toUpperCase( ) );
                }
            }
        }
        catch( Exception e )
        {
            // An exception ends the load at the row it reached, and the GUIDs added before it stay
            // in the set.
            logger.log( Level.SEVERE, "Exception while getting rows from  DspEndpointAutoInstallInfo.TABLE : {0}", e.toString( ) );
        }
    }


    /**
     * Builds the request that saveEndpointConfiguration takes for a new endpoint. It holds the
     * GUID as the only selected workstation, every policy from getPolicyListForList(0L, false)
     * turned map by map into JSON, the domain name, the agent's source ID as domainId and the
     * servlet request itself. The GUID is not added to the auto-install cache here.
     */
    public void configureEndpoint ( AgentObject agentObj, String objectGUID, String domainName, HttpServletRequest request ) throws JSONException
    {
        ArrayList<HashMap<String, Object>> policyList = EndpointPolicyHandler.getInstance( ).getPolicyListForList( 0L, false );
        JSONArray defSelectedPolicyArr = new JSONArray( );
        for (HashMap<String, Object> stringObjectHashMap : policyList) {
            JSONObject jObj = new JSONObject( stringObjectHashMap );
            defSelectedPolicyArr.put( jObj );
        }
        JSONArray guidArr = new JSONArray( );
        guidArr.put( objectGUID );
        JSONObject saveConfiguredEndpoints = new JSONObject( );
        saveConfiguredEndpoints.put( "isNew", Boolean.TRUE );
        saveConfiguredEndpoints.put( "selectedWorkstations", guidArr );
        saveConfiguredEndpoints.put( "policies", defSelectedPolicyArr );
        saveConfiguredEndpoints.put( "domainName", domainName );
        saveConfiguredEndpoints.put( "domainId", agentObj.getSourceID( ) );
        saveConfiguredEndpoints.put( "HTTP_REQUEST", request );
        saveConfiguredEndpoints.put( "HAS_CUSTOM_OBJECTS", false );
        saveConfiguredEndpoints.put( "allObjectsList", new JSONArray( ) );
        logger.log( Level.INFO, "EndpointAutoInstallManager configureEndpoint : {0}", saveConfiguredEndpoints.toString( ) );
        EndpointDevicesHandler.getInstance( ).saveEndpointConfiguration( saveConfiguredEndpoints );
    }


    public void addAutoInstallEndpoint ( Long serverId, String serverName, String guid )
    {
        try
        {
            // Writes one row per call; the set keeps a single upper-cased entry for a GUID however
            // often that GUID is added.
            DataObject dObj = new WritableDataObject( );
            Row row = new Row( "DspEndpointAutoInstallInfo" );
            row.set( "ENDPOINT_NAME", serverName );
            row.set( "OBJECT_GUID", guid );
            // Request time in milliseconds since the epoch.
            row.set( "AUTO_INSTALL_REQUEST_TIME", System.currentTimeMillis( ) );
            row.set( "ENDPOINT_ID", serverId );
            dObj.addRow( row );
            Objects.requireNonNull( CommonUtil.getPersistence( ) ).add( dObj );
            // The GUID is cached once the row is stored, so a failed add leaves it out of the set.
            autoInstalledEptGUIDs.add( guid.toUpperCase( ) );
        }
        catch( Exception e )
        {
            logger.log( Level.SEVERE, "Exception while adding rows into DspEndpointAutoInstallInfo.TABLE : {0}", e.getMessage( ) );
        }
    }


    public void removeAutoInstallEndpoint ( HashSet<Long> endpointIDList )
    {
        boolean status = true;
        try
        {
            // Rows are matched by ENDPOINT_ID rather than by GUID, so the GUIDs to drop are not
            // known here; that is why the set is rebuilt from the table instead of trimmed.
            Criteria cri = new Criteria( Column.getColumn( "DspEndpointAutoInstallInfo", "ENDPOINT_ID" ), endpointIDList.toArray( ), QueryConstants.IN );
            Objects.requireNonNull( CommonUtil.getPersistence( ) ).delete( cri );
        }
        catch( Exception ex )
        {
            // On failure the cache is left exactly as it was.
            status = false;
            logger.log( Level.SEVERE, "Error while removing auto install endpoint request row : {0}", ex.toString( ) );
        }
        if( status )
        {
            // On success the GUID cache is reloaded from the table, so it keeps the GUIDs of the
            // endpoints not removed. The lock keeps lookups from seeing the set half-filled.
            synchronized( autoInstalledEptGUIDs )
            {
                autoInstalledEptGUIDs.clear( );
                loadautoInstalledEptGUIDs( );
            }
        }
    }
}
