/*
 * Lists rows of DspRemovableStorageProfiles as one ungrouped group, passing its table and column
 * names to the shared base-class builder with no type column. Callers reach it through one lazily
 * created instance.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.TreeMap;

public class EndpointRSProfiles extends EndpointConfiguredProfiles {
	
	final String tableName = "DspRemovableStorageProfiles";
	final String idColumn = "PROFILE_ID";
	final String nameColumn = "PROFILE_NAME";
	final String profileTypeName = "dsp.endpoint.storagecontrol.storage_control";
	
	private static volatile EndpointRSProfiles instance = null;
	
	/**
	 * The volatile field and the re-check inside the lock ensure at most one instance is built.
	 */
	public static EndpointRSProfiles getInstance() {
		if (instance == null) {
            synchronized (EndpointRSProfiles.class) {
                if (instance == null) {
                	instance = new EndpointRSProfiles();
                }
            }
        }
        return instance;
	}
	
	public TreeMap<String, Object> getProfilesList(HashMap<Long, Boolean> configuredProfilesList, DataObject profileDataObj, HashMap<Long, String> profileTypeMap) throws DataAccessException {
		// A null type column gives a single group keyed "DspRemovableStorageProfiles", or an empty
		// map when the table has no rows.
		return this.getProfilesList(configuredProfilesList, profileDataObj, profileTypeMap, tableName, idColumn, nameColumn, null, profileTypeName);
	}
	
}
