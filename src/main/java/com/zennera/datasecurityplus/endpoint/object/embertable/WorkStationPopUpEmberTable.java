/*
 * Turns the table's requested popup type into a numeric code and hands it, with the table, to
 * WorkstationPopupHandler for both the endpoint rows and their count. Nothing is stored between
 * calls, so getData and getCount can run in either order.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.configuration.settings.WorkstationPopupHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WorkStationPopUpEmberTable  implements DefaultEmberTable {
	
	private static volatile WorkStationPopUpEmberTable instance = null;

	public static  WorkStationPopUpEmberTable getInstance()
	{
		if (instance == null)
		{
			synchronized (WorkStationPopUpEmberTable.class)
			{
				if (instance == null)
				{
					instance =  new WorkStationPopUpEmberTable();
				}
			}
		}
		return instance;
	}
	
	/**
	 * No type key, or type all, keeps 200000; Configured or new gives 210000, group 230000, any
	 * value containing edit_group 240000, Both 250000, and any other value 220000. The checks run
	 * in this order and are case-sensitive.
	 */
	private Long getPopupType(EmberTable table) {
		long popupType = 200000L;
		JSONObject requestJSON = table.getClientInput();
		if(requestJSON.has("type")){
			String type= requestJSON.get("type").toString();
			if(type.equals("Configured") || type.equals("new") ) {
				popupType = 210000L;
			}
			else if(type.equals("group")){
				popupType = 230000L;
			}
			else if(type.contains("edit_group")){
				popupType = 240000L;
			}
			else if(type.equals("Both") ){
				popupType = 250000L;
			}
			else if(type.equals("all")){
				//default is ok
			}
			else{
				popupType = 220000L;
			}
		}
		return popupType;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable table) throws Exception{
		return WorkstationPopupHandler.getInstance().getEndpointsForPopup(getPopupType(table),table);
	}

	@Override
	public int getCount(EmberTable table) throws Exception {
		return  WorkstationPopupHandler.getInstance().getEndpointsCountForPopup(getPopupType(table),table);
	}
}
