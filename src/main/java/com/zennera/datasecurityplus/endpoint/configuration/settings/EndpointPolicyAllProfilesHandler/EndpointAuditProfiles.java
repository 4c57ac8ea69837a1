package com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Lists audit profiles from the shared profiles table, grouped by profile type; rows of the file
 * copy type and of the clipboard type are left out by the base method.
 */
public class EndpointAuditProfiles extends EndpointConfiguredProfiles {

	final String tableName = "DspEndpointProfiles";
	final String idColumn = "PROFILE_ID";
	final String nameColumn = "PROFILE_NAME";
	final String typeIdColumn = "PROFILE_TYPE_ID";
	final String profileTypeName = "AuditProfile";

	private static volatile EndpointAuditProfiles instance = null;

	/**
	 * Double-checked lazy singleton; the volatile field makes the fully built instance visible to
	 * other threads.
	 */
	public static EndpointAuditProfiles getInstance() {
		if (instance == null) {
			synchronized (EndpointAuditProfiles.class) {
				if (instance == null) {
					instance = new EndpointAuditProfiles();
				}
			}
		}
		return instance;
	}

	public TreeMap<String, Object> getProfilesList(HashMap<Long, Boolean> configuredProfilesList, DataObject profileDataObj, HashMap<Long, String> profileTypeMap) throws DataAccessException {
		return this.getProfilesList(configuredProfilesList, profileDataObj, profileTypeMap, tableName, idColumn, nameColumn, typeIdColumn, profileTypeName);
	}

}
