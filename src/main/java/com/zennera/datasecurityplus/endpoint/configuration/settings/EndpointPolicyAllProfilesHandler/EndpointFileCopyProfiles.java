/*
 * Lists profiles from the shared DspEndpointProfiles table grouped by PROFILE_TYPE_ID, through the
 * base-class builder. Its profileTypeName makes the builder keep rows of the file copy type, which
 * it drops from other grouped listings. Callers use one lazily created instance.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.TreeMap;

public class EndpointFileCopyProfiles extends EndpointConfiguredProfiles {

	final String tableName = "DspEndpointProfiles";
	final String idColumn = "PROFILE_ID";
	final String nameColumn = "PROFILE_NAME";
	final String typeIdColumn = "PROFILE_TYPE_ID";
	/**
	 * This key contains "file_copy_prevention", which turns off the builder's file copy filter.
	 * Because a type column is given, it is never used as a group label.
	 */
	final String profileTypeName = "fap.configuration.preventionpolicy.file_copy_prevention";

	private static volatile EndpointFileCopyProfiles instance = null;

	/**
	 * Created once under a class lock, with a second check so racing threads share one instance.
	 */
	public static EndpointFileCopyProfiles getInstance() {
		if (instance == null) {
			synchronized (EndpointFileCopyProfiles.class) {
				if (instance == null) {
					instance = new EndpointFileCopyProfiles();
				}
			}
		}
		return instance;
	}

	public TreeMap<String, Object> getProfilesList(HashMap<Long, Boolean> configuredProfilesList, DataObject profileDataObj, HashMap<Long, String> profileTypeMap) throws DataAccessException {
		return this.getProfilesList(configuredProfilesList, profileDataObj, profileTypeMap, tableName, idColumn, nameColumn, typeIdColumn, profileTypeName);
	}

}
