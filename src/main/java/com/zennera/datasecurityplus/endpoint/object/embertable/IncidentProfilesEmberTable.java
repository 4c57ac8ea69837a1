/*
 * Feeds the endpoint incidents table from DspIncidentsHandler for the endpoint module id. getCount
 * takes the incident list and the profile type list from the handler's result, drops a trailing
 * file-copy profile type and writes the profile types into the table's client input alongside the
 * returned count.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.manageengine.dsp.framework.component.incidents.DspIncidentsHandler;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * getCount fetches the incident list and stores it per request thread. getData only returns what
 * the last getCount on that thread stored.
 */
public class IncidentProfilesEmberTable implements DefaultEmberTable {
	private static volatile IncidentProfilesEmberTable instance = null;
	/**
	 * Starts as an empty list per thread, so getData before any getCount returns no rows.
	 */
	private final ThreadLocal<ArrayList<HashMap<String, Object>>> incidentProfileList = ThreadLocal.withInitial(ArrayList::new);
	public static IncidentProfilesEmberTable getInstance(){
		if (instance == null)
		{
			synchronized (IncidentProfilesEmberTable.class)
			{
				if (instance == null)
				{
					instance = new IncidentProfilesEmberTable();
				}
			}
		}
		return instance;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable table) throws Exception {
		return incidentProfileList.get();
	}

	@Override
	public int getCount(EmberTable table) throws Exception {
		HashMap<String, Object> incidentProfileMap = DspIncidentsHandler.getInstance().getIncidentsListForEndpoint(table.getClientInput(),EndpointConstants.MODULE_ID);
		incidentProfileList.set((ArrayList<HashMap<String, Object>>) incidentProfileMap.get("incidentList"));
		ArrayList<HashMap<String, Object>> profTypeList = (ArrayList<HashMap<String, Object>>) incidentProfileMap.get("profileTypesList");
		// Only the last entry is checked; the removal changes the same list put into the client
		// input below, and an empty list makes get(-1) throw out of getCount.
		if(profTypeList.get(profTypeList.size()-1).get("ProfileTypeId").equals(EndpointConstants.FILE_COPY_PROF_TYPE_ID)) {
			profTypeList.remove(profTypeList.size()-1); //file copy profile type is left out of the profile types list
		}
		table.getClientInput().put("profileTypesList",incidentProfileMap.get("profileTypesList"));
		// The count is the size of the whole stored list, which getData returns without paging.
		return incidentProfileList.get().size();
	}
	
}
