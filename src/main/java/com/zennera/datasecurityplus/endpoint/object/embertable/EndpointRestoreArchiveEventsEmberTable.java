/*
 * Serves the restore-archive events table from one shared instance, where getCount does the work
 * and getData only hands back its result. getCount adds the search object to the client input,
 * asks EndpointRestoreArchiveEventsHandler for rows and counts, stores the rows per thread and
 * returns the count chosen by TYPE. getData must follow getCount on the same thread, or it returns
 * that thread's empty initial list.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointRestoreArchiveEventsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EndpointRestoreArchiveEventsEmberTable implements DefaultEmberTable
{
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile EndpointRestoreArchiveEventsEmberTable instance = null;
	
	private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	
	/**
	 * Kept per request thread; each getCount call replaces it for its own request only.
	 */
	private final ThreadLocal<ArrayList<HashMap<String, Object>>> tableData = ThreadLocal.withInitial(ArrayList::new);
    
    public static EndpointRestoreArchiveEventsEmberTable getInstance()
    {
        if (instance == null)
        {
            synchronized (EndpointRestoreArchiveEventsEmberTable.class)
            {
                if (instance == null)
                {
                    instance = new EndpointRestoreArchiveEventsEmberTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String,Object>> getData(EmberTable table) 
    {
		// Returns what the last getCount on this thread stored, which is null if the handler's map
		// had no tableData entry.
		return tableData.get();
    }
    
    
    @Override
	public int getCount(EmberTable table) {
		int finalCount=0;
		try {
			JSONObject clientInput = table.getClientInput();
			JSONObject searchObj = table.getSearchText();
			if(searchObj!=null) {
				// SEARCH_OBJ is set in both branches, empty when there is no search text, and it
				// is written into the table's own client input object.
				clientInput.put("SEARCH_OBJ", searchObj);
			}
			else{
				clientInput.put("SEARCH_OBJ", new JSONObject());
			}
			HashMap<String, Object> blocksData = EndpointRestoreArchiveEventsHandler.getInstance().getBlocksData(clientInput);
			tableData.set((ArrayList<HashMap<String, Object>>) blocksData.get("tableData"));
			JSONObject countObj = (JSONObject) blocksData.get("tableCount");
	        // TYPE picks one count: 1 all, 2 loaded, 3 unloaded, 4 processing; any other value
	        // returns 0 while the rows stay stored.
	        int TYPE = clientInput.getInt("TYPE");
			if(TYPE == 1)
				finalCount += countObj.getInt("allCount");
			else if(TYPE == 2)
				finalCount += countObj.getInt("loadedCount");
			else if(TYPE == 3)
				finalCount += countObj.getInt("unLoadedCount");
			else if(TYPE == 4)
				finalCount += countObj.getInt("processingCount");
		} catch (Exception e) {
			// No rows with a failed count, nor rows left from an earlier request.
			tableData.remove();
			LOGGER.log(Level.SEVERE, "Exception ", e);
		}
		return finalCount;
	}

}
