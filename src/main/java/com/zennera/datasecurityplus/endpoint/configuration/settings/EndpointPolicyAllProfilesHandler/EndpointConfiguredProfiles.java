/*
 * Turns profile rows already loaded into a DataObject into a sorted map of groups for display,
 * each holding a translated group name and a list of entries with an id, a name and
 * checked/default flags. Subclasses supply the table and column names. Rows are grouped by their
 * type column, or put under one group keyed by the table name when no type column is given.
 * getMappingEntry produces the configured-profiles map this builder expects, read from a mapping
 * table for one policy.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyAllProfilesHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;
import com.zennera.datasecurityplus.endpoint.utils.StringComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class EndpointConfiguredProfiles {
	
	/**
	 * The translator from I18NUtils, used for profile names and group labels.
	 */
	AdapterI18NBase rb = I18NUtils.getInstance();
	
	/**
	 * The result's keys are type ids as strings, or tableName in flat mode. Each key maps to
	 * {profileTypeName, profileList}. An empty table gives an empty map.
	 */
	public TreeMap<String, Object> getProfilesList(HashMap<Long, Boolean> configuredProfilesList, DataObject profileDataObj, HashMap<Long, String> profileTypeMap, String tableName, String idColumn, String nameColumn, String typeIdColumn, String profileTypeName) throws DataAccessException {
		TreeMap<String, Object> profileListMap = new TreeMap<String, Object>(new StringComparator());
		String idKey = "profileId";
		String nameKey = "profileName";
		
		Iterator iterator = profileDataObj.getRows(tableName);
		ArrayList<HashMap<String, Object>> profileList = new ArrayList<HashMap<String, Object>>();
		Row profileRow = null;
		Long profileId;
		Long profileTypeId;
		while (iterator.hasNext()) {
			profileRow = (Row) iterator.next();
			HashMap<String, Object> profileObjectMap = new HashMap<String, Object>();
			profileId = (Long) profileRow.get(idColumn);
			// File copy rows are dropped from every grouped listing except one whose
			// profileTypeName contains "file_copy_prevention". That listing keeps rows of all
			// types.
			if (!profileTypeName.contains("file_copy_prevention") && typeIdColumn != null && profileRow.get(typeIdColumn).equals(EndpointConstants.FILE_COPY_PROF_TYPE_ID)){
				continue;
			}
			// The id carries its table, so id 5 from DspEndpointProfiles becomes
			// "DspEndpointProfiles:5".
			profileObjectMap.put(idKey, tableName + ":" + profileId);
			profileObjectMap.put(nameKey, EndPointUtil.getDefaultOrI18nString(profileRow, nameColumn, (Boolean) profileRow.get("IS_DEFAULT"), rb));
			boolean isChecked = false;
			boolean isDefault = false;
			// A profile counts as checked only when the policy maps it. isDefault then takes the
			// mapped value, which must be a non-null Boolean to unbox.
			if (configuredProfilesList!=null && configuredProfilesList.containsKey(profileId)){
				isChecked = true;
				isDefault = configuredProfilesList.get(profileId);
			}
			boolean isEnabled = (Boolean)profileRow.get("IS_ENABLED");
			if (isEnabled){
				profileObjectMap.put("isChecked", isChecked);
				profileObjectMap.put("isDefault", isDefault);
			}else{
				profileObjectMap.put("isChecked", false);
				profileObjectMap.put("isDefault", true);
			}
			// In flat mode, entries pile up in the one list declared before the loop.
			if (typeIdColumn == null) {
				profileList.add(profileObjectMap);
				continue;
			}
			profileTypeId = (Long) profileRow.get(typeIdColumn);
			HashMap<String, Object> profileTypeInfo = new HashMap<String, Object>();
			// The clipboard type is dropped only for audit profiles, after the entry has already been built.
			if (profileTypeName.equals("AuditProfile") && (profileTypeId.equals(EndpointConstants.CLIPBOARD_PROFILETYPE_ID))){
				continue;
			}
			// Rows of one type id join that type's existing list, so types 3,4,3 give groups "3"
			// (two entries) and "4".
			if (profileListMap.containsKey(profileTypeId.toString())) {
				profileTypeInfo = (HashMap<String, Object>) profileListMap.get(profileTypeId.toString());
				profileList = (ArrayList<HashMap<String, Object>>) profileTypeInfo.get("profileList");
			} else {
				profileList = new ArrayList<HashMap<String, Object>>();
				// The label of a new group is the translation of the profileTypeMap entry for that
				// type id.
				profileTypeInfo.put("profileTypeName", rb.getString(profileTypeMap.get(profileTypeId)));
			}
			profileList.add(profileObjectMap);
			profileTypeInfo.put("profileList", profileList);
			profileListMap.put(profileTypeId.toString(), profileTypeInfo);
		}
		// Only flat mode builds its group here, and only when at least one row was listed.
		if (typeIdColumn == null && profileList.size() > 0) {
			HashMap<String, Object> profileTypeInfo = new HashMap<String, Object>();
			profileTypeInfo.put("profileTypeName", rb.getString(profileTypeName));
			profileTypeInfo.put("profileList", profileList);
			profileListMap.put(tableName, profileTypeInfo);
		}
		return profileListMap;
	}

	/**
	 * Loads every column of the rows whose idColumn equals policyId.
	 */
	private DataObject getCommonPolicyDataObject(String tableName, String idColumn, Long policyId) throws Exception
	{
		SelectQuery policyQuery = new SelectQueryImpl(Table.getTable(tableName));
		Criteria policyIdCriteria = new Criteria(Column.getColumn(tableName, idColumn), policyId, QueryConstants.EQUAL);
		policyQuery.addSelectColumn(Column.getColumn(null, "*"));
		policyQuery.setCriteria(policyIdCriteria);
		
		return CommonUtil.getPersistence().get(policyQuery);
	}
	
	/**
	 * Maps each profile id linked to the policy to its defaultColumn flag. If a profile id appears
	 * in two rows, the later row wins. Returns an empty map when nothing is linked.
	 */
	public HashMap<Long, Boolean> getMappingEntry(Long policyId, String mappingTableName, String policyIdColumn, String profileIdColumn, String defaultColumn) throws Exception {
		
		SelectQuery mapQuery = new SelectQueryImpl(Table.getTable(mappingTableName));
		Criteria profCriteria = new Criteria(Column.getColumn(mappingTableName, policyIdColumn), policyId, QueryConstants.EQUAL);
		mapQuery.addSelectColumn(Column.getColumn(null, "*"));
		mapQuery.setCriteria(profCriteria);
		DataObject mapObject = getCommonPolicyDataObject(mappingTableName, policyIdColumn, policyId);
		Iterator iter = mapObject.getRows(mappingTableName);
		Row mapRow = null;
		HashMap<Long, Boolean> profilesMap = new HashMap<Long, Boolean>();
		while(iter.hasNext()){
			 mapRow = (Row) iter.next();
			 profilesMap.put((Long)mapRow.get(profileIdColumn), (Boolean)mapRow.get(defaultColumn));
		}
		return profilesMap;
	}
}
