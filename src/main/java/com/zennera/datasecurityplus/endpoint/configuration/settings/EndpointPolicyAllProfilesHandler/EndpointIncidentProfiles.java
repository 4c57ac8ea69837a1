/*
 * Lists incident profiles from DspIncidentProfiles grouped by PROFILE_TYPE_ID, using the
 * base-class builder. Rows of the file copy type are left out, because profileTypeName lacks the
 * substring that keeps them. Callers use one lazily created instance.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.TreeMap;

public class EndpointIncidentProfiles extends EndpointConfiguredProfiles {

	final String tableName = "DspIncidentProfiles";
	final String idColumn = "INCIDENT_ID";
	final String nameColumn = "INCIDENT_NAME";
	final String typeIdColumn = "PROFILE_TYPE_ID";
	final String profileTypeName = "IncidentProfile";

	private static volatile EndpointIncidentProfiles instance = null;

	public static EndpointIncidentProfiles getInstance() {
		if (instance == null) {
			synchronized (EndpointIncidentProfiles.class) {
				if (instance == null) {
					instance = new EndpointIncidentProfiles();
				}
			}
		}
		return instance;
	}

	public TreeMap<String, Object> getProfilesList(HashMap<Long, Boolean> configuredProfilesList,DataObject profileDataObj, HashMap<Long, String> profileTypeMap) throws DataAccessException {
		// Entry ids take the form "DspIncidentProfiles:<INCIDENT_ID>". Group labels come from
		// profileTypeMap, not from profileTypeName.
		return this.getProfilesList(configuredProfilesList, profileDataObj, profileTypeMap, tableName, idColumn, nameColumn, typeIdColumn, profileTypeName);
	}

}
