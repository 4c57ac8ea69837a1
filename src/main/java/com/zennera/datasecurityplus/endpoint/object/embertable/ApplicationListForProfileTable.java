/*
 * Serves the rule list of one block-executable profile to an ember table. getData parses the
 * profile id from the client input, loads that profile's data object through
 * BlockExecutableDBHandler and returns its NON_ENDPOINT application rules. getCount builds the
 * same list and reports its size.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.configuration.settings.applicationcontrol.BlockExecutableDBHandler;
import com.zennera.datasecurityplus.endpoint.constants.CONFIG_TYPE;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ApplicationListForProfileTable implements DefaultEmberTable {

    private static volatile ApplicationListForProfileTable instance = null;

    public static ApplicationListForProfileTable getInstance(){

        if(instance == null){
            synchronized (ApplicationListForProfileTable.class){
				if(instance == null){
					instance = new ApplicationListForProfileTable();
				}
			}

        }

        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable embertable) throws JSONException{

        // profile_Id must be a numeric string in the client input; a missing key, a non-string
        // value or non-digits make this line throw before any lookup.
        Long profileId = Long.parseLong((String)embertable.getClientInput().get("profile_Id"));
        DataObject dataObject4Blockexeprofile = BlockExecutableDBHandler.getInstance().getDataObjectForBlockExeProfile(profileId);
        return BlockExecutableDBHandler.getInstance().getApplicationRulesFromDataObject(dataObject4Blockexeprofile, CONFIG_TYPE.NON_ENDPOINT);
    }

    @Override
    public int getCount(EmberTable embertable) {
        // Builds the full list again through getData only to take its size, so a count costs the
        // same two handler calls as a page.
        return getData(embertable).size();
    }
}
