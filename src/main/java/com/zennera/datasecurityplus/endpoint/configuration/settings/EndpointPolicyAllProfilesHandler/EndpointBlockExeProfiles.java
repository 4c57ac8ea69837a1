/*
 * Lists rows of the DspBlockExeProfile table as one ungrouped group by handing its table and
 * column names to the shared builder in the base class. Callers reach it through one lazily
 * created instance.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.TreeMap;

public class EndpointBlockExeProfiles extends EndpointConfiguredProfiles {
	
	final String tableName = "DspBlockExeProfile";
	final String idColumn = "BLOCK_EXE_PROFILE_ID";
	final String nameColumn = "PROFILE_NAME";
	final String profileTypeName = "dsp.endpoint.configuration.block_executable";
	
	private static volatile EndpointBlockExeProfiles instance = null;
	
	/**
	 * The volatile field plus the second null check inside the lock stop two threads from each
	 * creating an instance.
	 */
	public static EndpointBlockExeProfiles getInstance() {
		if (instance == null) {
            synchronized (EndpointBlockExeProfiles.class) {
                if (instance == null) {
                	instance = new EndpointBlockExeProfiles();
                }
            }
        }
        return instance;
	}
	
	public TreeMap<String, Object> getProfilesList(HashMap<Long, Boolean> configuredProfilesList, DataObject profileDataObj, HashMap<Long, String> profileTypeMap) throws DataAccessException {
		// Passing null as the type column makes the base method return a single group keyed
		// "DspBlockExeProfile" and labelled with the translation of profileTypeName.
		return this.getProfilesList(configuredProfilesList, profileDataObj, profileTypeMap, tableName, idColumn, nameColumn, null, profileTypeName);
	}
	
}
