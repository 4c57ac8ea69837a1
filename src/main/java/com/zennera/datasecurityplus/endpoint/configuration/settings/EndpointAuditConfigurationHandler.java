/*
 * Manages endpoint audit profiles, which are rows of DspEndpointProfiles, and their include and
 * exclude rule-set links, which are rows of DspProfileRuleSetMapping. Read paths turn profile rows
 * into maps through getProfileListFromDataObject and localise default profile names. Write paths
 * create, update, enable, disable or delete profiles in persistence first and then refresh
 * AuditProfilesCacheHandler, EndpointCacheHandler or DevicesCacheHandler so the caches follow the
 * database. Saving an existing profile also pushes the audit configuration to its endpoints, and
 * bulk operations write one technician log entry per selected profile before changing anything.
 * Several methods log failures and report them through status values instead of throwing.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.component.incidents.DspProfileTypesHandler;
import com.manageengine.dsp.framework.component.rules.RulesManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.FrameworkTableUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.AuditProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndpointAuditConfigurationHandler {
	
	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	
		/**
		 * volatile is needed for the double-checked locking in getInstance, so another thread
		 * never sees a reference to a half-built instance.
		 */
		private static volatile EndpointAuditConfigurationHandler instance = null;

		/**
		 * Lazily creates the single shared handler: the unsynchronised null check skips locking
		 * once the instance exists, and the second check inside the lock stops two racing threads
		 * from each creating one.
		 */
		public static EndpointAuditConfigurationHandler getInstance()
		{
			if(instance==null)
			{
				synchronized (EndpointAuditConfigurationHandler.class)
				{
					if(instance == null)
					{
						instance = new EndpointAuditConfigurationHandler();
					}
				}
			}
			return instance;
		}
		
		/**
		 * Builds the per-profile payload keyed by PROFILE_ID, with profileId, profileName,
		 * includeRuleSet and excludeRuleSet. The data object must already hold rows of both
		 * DspEndpointProfiles and DspProfileRuleSetMapping, because mappings are read from it
		 * rather than queried. A profile with no mapping of one side simply lacks that key, and if
		 * several mappings share a side, the last one iterated overwrites the earlier ones.
		 */
		public static  HashMap<Long, JSONObject> getAuditProfilesMapFromDataObject(DataObject dataObject) throws Exception {
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			HashMap<Long, JSONObject> auditProfilesMap = new HashMap<Long, JSONObject>();
			
			Iterator iterator= dataObject.getRows("DspEndpointProfiles");//PROFILE OBJECT
			while (iterator.hasNext()) {
				Row profileRow=(Row) iterator.next();
				
				JSONObject auditProfile = new JSONObject();
				
				Long auditProfileId = (Long)profileRow.get("PROFILE_ID");//audit Profile ID
				// Unlike getProfileListFromDataObject, every profile name here, default or not, is
				// passed through the resource bundle.
				String auditProfileName = rb.getString(profileRow.get("PROFILE_NAME").toString());//audit Profile name
				
				 //audit Profile ID and name and for each profileID store ruleSetID
				auditProfile.put("profileId", auditProfileId);
				auditProfile.put("profileName", auditProfileName);
				

				Criteria profileCriteria = new Criteria(Column.getColumn("DspProfileRuleSetMapping", "PROFILE_ID"), auditProfileId, QueryConstants.EQUAL);//query for audit profile
				Iterator profileObjectIterator= dataObject.getRows("DspProfileRuleSetMapping", profileCriteria);//rule set mapping rows
				while (profileObjectIterator.hasNext()) {//iterate to profileRuleObject
					Row ruleRow=(Row) profileObjectIterator.next();
					// Both branches fetch rule set values the same way; only the output key
					// depends on IS_INCLUDE.
					if(((Boolean)ruleRow.get("IS_INCLUDE"))){ //include mapping: fetch the include rule set values
						JSONArray includeRuleJSONArray = RulesManager.getInstance().getRuleSetValuesForAgent((Long)ruleRow.get("RULE_SET_ID"));
						auditProfile.put("includeRuleSet", includeRuleJSONArray);
					} else { //exclude mapping: fetch the exclude rule set values
						JSONArray excludeRuleJSONArray = RulesManager.getInstance().getRuleSetValuesForAgent((Long)ruleRow.get("RULE_SET_ID"));
						auditProfile.put("excludeRuleSet", excludeRuleJSONArray);
					}
				}
				auditProfilesMap.put(auditProfileId, auditProfile);
				
			}
			return auditProfilesMap;
		}
		
		/**
		 * Returns the profile rows for one profile type plus the tab list for all types. Reads
		 * ProfileTypeId, SEARCH_DATA and SORT_DATA from data, and each is optional.
		 */
		public HashMap<String, Object> getProfilesList(JSONObject data, AdventNetResourceBundle rb) throws JSONException, DataAccessException{
			
			Criteria requiredCriteria = null;
			HashMap<String, Object> returnMap = new HashMap<String, Object>();
			
			Long profileTypeId;
			if(data.has("ProfileTypeId")){
				profileTypeId = data.getLong("ProfileTypeId");
			}else{
				// Without ProfileTypeId, the first entry of the cached profile-type map is used,
				// so the default tab depends on that map's iteration order; an empty map makes
				// next() throw.
				profileTypeId = EndpointCacheHandler.getProfileTypesMap().entrySet().iterator().next().getKey();
			}
			
			// These criteria are never set on selectQuery; they are applied later, when
			// getProfileListFromDataObject reads the rows back out of the data object.
			requiredCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_TYPE_ID"), profileTypeId, QueryConstants.EQUAL);
			requiredCriteria = requiredCriteria.and(new Criteria(Column.getColumn("DspEndpointProfiles", "IS_DELETED"), false, QueryConstants.EQUAL));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
			
			if(data.has("SEARCH_DATA")){
				Criteria searchCriteria=FrameworkTableUtil.getSearchCriteria(data.getJSONObject("SEARCH_DATA"),"DspEndpointProfiles");
				requiredCriteria=requiredCriteria.and(searchCriteria);
			}
			
			selectQuery.addSelectColumn(Column.getColumn("DspEndpointProfiles", "*"));
			DataObject dataObj = EndPointUtil.getInstance().getI18nConvertedDataObject(selectQuery, "DspEndpointProfiles", "PROFILE_NAME");
			
			if(data.has("SORT_DATA"))
			{
			JSONObject columnObject=data.getJSONObject("SORT_DATA");
			// column_value names a DspEndpointProfiles column and isAscSorted gives the direction;
			// sorting is done in memory on the fetched rows, before the criteria filter them.
			SortColumn sortColumn=new SortColumn("DspEndpointProfiles",columnObject.get("column_value").toString(),columnObject.getBoolean("isAscSorted"));
			dataObj.sortRows("DspEndpointProfiles", new SortColumn[]{sortColumn});
			} else {
				// With no sort request, profiles come back in ascending PROFILE_NAME order.
				SortColumn sortColumn=new SortColumn("DspEndpointProfiles","PROFILE_NAME",true);
				dataObj.sortRows("DspEndpointProfiles", new SortColumn[]{sortColumn});
			}
			
			// Passing null as profileId makes the row conversion skip the per-profile rule-set
			// query, so list entries carry no rule set IDs.
			ArrayList<HashMap<String, Object>> profilesList = getProfileListFromDataObject(null, dataObj, requiredCriteria, rb);
			
			int profileListSize = 0; 
			
			// profileList is only put when non-empty, while profileListSize is always present,
			// being 0 for an empty result.
			if(profilesList.size() != 0){
				returnMap.put("profileList", profilesList);
				profileListSize = profilesList.size();
			}
			returnMap.put("profileListSize", profileListSize);
			
			ArrayList<HashMap<String, Object>> profileTypesList = new ArrayList<HashMap<String,Object>>();  
			
			for (Map.Entry<Long, String> longStringEntry : EndpointCacheHandler.getProfileTypesMap().entrySet()) {
				
				HashMap<String, Object> profileTypes = new HashMap<>();
				Long profTypeId = longStringEntry.getKey();
				
				// The clipboard profile type is never listed as a tab, even when it is the requested
				// profileTypeId.
				if(profTypeId.equals(EndpointConstants.CLIPBOARD_PROFILETYPE_ID)){
					continue;
				}
				
				profileTypes.put("ProfileTypeId", profTypeId);
				profileTypes.put("ProfileTypeName", rb.getString(longStringEntry.getValue()));
				// Exactly the requested type gets the active classes; for example, a request for
				// type 2 marks only the tab whose key is 2 as "active" and "tab-pane active".
				if(profTypeId.equals(profileTypeId)){
					profileTypes.put("Class", "active");
					profileTypes.put("TabClass", "tab-pane active");
				}else{
					profileTypes.put("Class", "");
					profileTypes.put("TabClass", "tab-pane");
				}
				profileTypesList.add(profileTypes);
			}
			returnMap.put("profileTypesList", profileTypesList);
			
			return returnMap;
		}
		
		/**
		 * Loads one profile for editing, or every non-deleted profile when profileId is null,
		 * together with the profile-type rule set data. Any exception is logged and the map is
		 * returned with whatever was filled so far.
		 */
		public HashMap<String, Object> getAuditConfiguration(Long profileId, AdventNetResourceBundle rb) {
			
			HashMap<String, Object> auditMap = new HashMap<String, Object>();
			try
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
				
				Criteria requiredCriteria = null;
				
				// A null profileId leaves only the IS_DELETED filter, so all live profiles are
				// selected.
				if(profileId != null){
					requiredCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
				}
				
				Criteria deleteCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "IS_DELETED"), false, QueryConstants.EQUAL);
				
				if(requiredCriteria != null){
					requiredCriteria = requiredCriteria.and(deleteCriteria);
				}else{
					requiredCriteria = deleteCriteria;
				}
				
				selectQuery.setCriteria(requiredCriteria);
				
				
				// A null table name with "*" selects every column of the queried table.
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
				
				
				ArrayList<HashMap<String, Object>> profileList = getProfileListFromDataObject(profileId, dataObj, requiredCriteria, rb);
				
				int profileListSize = 0; 
				
				if(profileList.size() != 0){
					auditMap.put("profileList", profileList);
					profileListSize = profileList.size();
				}
				auditMap.put("profileListSize", profileListSize);
				
				HashMap<String, Object> profileRuleSet = new HashMap<String, Object>();
				
				if(profileId != null) {		
					// ID 0 stands for a new profile: rule set data is fetched with no profile,
					// which the caller gets as the blank form's type and rule options.
					if(profileId == 0) {
						profileRuleSet = DspProfileTypesHandler.getInstance().getProfileTypeRuleSet(null, EndpointConstants.MODULE_ID);
					} else {
						// Uses the first matched profile; if the ID matches no live row, get(0)
						// throws and the catch returns the map without the type entries.
						profileRuleSet = DspProfileTypesHandler.getInstance().getProfileTypeRuleSet(profileList.get(0), EndpointConstants.MODULE_ID);
					}
				}
				// When profileId is null, profileRuleSet stays empty, so both keys are stored with
				// null values.
				auditMap.put("profileTypesList", profileRuleSet.get("profileTypesList"));
				auditMap.put("PROF_TYPE_MAP", profileRuleSet.get("PROF_TYPE_MAP"));
				
			} catch(Exception ex){
				logger.log(Level.SEVERE, "getAuditConfiguration exception", ex);
			}
			
			return auditMap;
		}
		
		/**
		 * Turns the rows of dataObj that match requiredCriteria into display maps, one per
		 * profile, in the data object's row order.
		 */
		private ArrayList<HashMap<String, Object>> getProfileListFromDataObject(Long profileId, DataObject dataObj, Criteria requiredCriteria, AdventNetResourceBundle rb) throws DataAccessException{
			ArrayList<HashMap<String, Object>> profileList = new ArrayList<HashMap<String,Object>>();
			String profileName;
			String profileDescription;
			HashMap<String, Object> profileMap = null;
			
			Iterator iterator= dataObj.getRows("DspEndpointProfiles", requiredCriteria);
			while (iterator.hasNext()) {
				profileMap = new HashMap<String, Object>();
				Row profileRow=(Row) iterator.next();
				boolean isDefault = (boolean)profileRow.get("IS_DEFAULT");
				// Default profiles store resource keys for name and description, which are
				// resolved through rb; user-created profiles store the literal text.
				if(isDefault){
					profileName = rb.getString(profileRow.get("PROFILE_NAME").toString());
					profileDescription = rb.getString(profileRow.get("PROFILE_DESCRIPTION").toString());
				}else{
					profileName = profileRow.get("PROFILE_NAME").toString();
					profileDescription = profileRow.get("PROFILE_DESCRIPTION").toString();
				}
				
				profileMap.put("PROFILE_ID", profileRow.get("PROFILE_ID"));
				profileMap.put("PROFILE_NAME", profileName);
				profileMap.put("PROFILE_DESCRIPTION", profileDescription);
				Long profileTypeId = (Long)profileRow.get("PROFILE_TYPE_ID");
				// The type's display name comes from the cached profile-type map and is then
				// localised through rb.
				profileMap.put("PROFILE_TYPE", rb.getString(EndpointCacheHandler.getProfileTypesMap().get(profileTypeId)));
				profileMap.put("PROFILE_TYPE_ID", profileTypeId);
				profileMap.put("IS_ENABLED", profileRow.get("IS_ENABLED"));
				profileMap.put("IS_DEFAULT", isDefault);
				profileMap.put("MODIFICATION_TIME", profileRow.get("MODIFICATION_TIME"));
				
				// Rule set IDs are looked up only when a single real profile is requested, since
				// each row here costs one extra query; null or 0 skips it.
				if(profileId != null && profileId != 0){
					
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspProfileRuleSetMapping"));
					
					Criteria profileCriteria = new Criteria(Column.getColumn("DspProfileRuleSetMapping", "PROFILE_ID"), profileRow.get("PROFILE_ID"), QueryConstants.EQUAL);
					
					selectQuery.addSelectColumn(Column.getColumn("DspProfileRuleSetMapping", "*"));
					selectQuery.setCriteria(profileCriteria);
					DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
					
					Iterator ruleIterator= dataObject.getRows("DspProfileRuleSetMapping");
					while (ruleIterator.hasNext()) {
						Row ruleRow=(Row) ruleIterator.next();
						
						// A missing mapping leaves INCLUDE_RULE_SET_ID or EXCLUDE_RULE_SET_ID
						// absent from the map rather than null.
						if(((Boolean)ruleRow.get("IS_INCLUDE"))){
							profileMap.put("INCLUDE_RULE_SET_ID", ruleRow.get("RULE_SET_ID"));
						} else {
							profileMap.put("EXCLUDE_RULE_SET_ID", ruleRow.get("RULE_SET_ID"));
						}
					}
				}
				profileList.add(profileMap);
			}
			return profileList;
		}
		
		/**
		 * Applies one bulk operation from data ("enable", "disable" or "delete") to the profile
		 * IDs in selectionList. It returns status "true", "false" on any exception, or "default"
		 * when default profiles were skipped, plus endpointIDList holding the endpoints of the
		 * affected profiles. Any other operation value only writes the technician log and returns
		 * an empty endpoint set.
		 */
		public HashMap<String,Object> OperateOnProfiles(JSONObject data) {
			HashMap<String,Object> returnObject=new HashMap<String,Object>(); 
			String status = "true";
			try
			{
				String operation = data.getString("operation");
				HashSet<Long> endpointsList = new HashSet<Long>();
				JSONArray selectionList=data.getJSONArray("selectionList");
				
				HashSet<Long> profileIdList = new HashSet<Long>();
				
				// Collecting into a HashSet drops duplicate IDs from the selection.
				for(int i=0; i<selectionList.length();i++)
				{
					profileIdList.add(selectionList.getLong(i));
				}
				
				UpdateQuery update=new UpdateQueryImpl("DspEndpointProfiles");
				Criteria criteria=new Criteria(Column.getColumn("DspEndpointProfiles","PROFILE_ID"),profileIdList.toArray(new Long[]{}),QueryConstants.IN);
				
				//Adding Technician log
				handleOperateTechnicianLog(operation, criteria, (HttpServletRequest) data.get("HTTP_REQUEST"));
				
				switch(operation)
				{
				case "enable":
				{
					update.setUpdateColumn("IS_ENABLED", true);
					update.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
					update.setCriteria(criteria);
					CommonUtil.getPersistence().update(update);
					// The cache is refreshed before the endpoint lookup, so the lookup sees the
					// newly enabled profiles.
					AuditProfilesCacheHandler.updateAuditProfileCache(profileIdList);
					endpointsList = AuditProfilesCacheHandler.getEndpointsForAuditProfilesList(profileIdList);
					
					break;
				}
				case "disable":
				{
					update.setUpdateColumn("IS_ENABLED", false);
					update.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
					update.setCriteria(criteria);
					CommonUtil.getPersistence().update(update);
					// The endpoint lookup runs before the profiles leave the cache, so it still
					// finds the endpoints that used them.
					endpointsList = AuditProfilesCacheHandler.getEndpointsForAuditProfilesList(profileIdList);
					AuditProfilesCacheHandler.removeProfileIdFromCache(profileIdList);
					break;
				}
				case "delete":
				{
					// Narrowing to IS_DEFAULT = false keeps default profiles out of both the fetch
					// and the delete below.
					criteria = criteria.and(Column.getColumn("DspEndpointProfiles","IS_DEFAULT"), false, QueryConstants.EQUAL);
					DataObject dataObject=CommonUtil.getPersistence().get("DspEndpointProfiles", criteria);
					HashSet<Long> nonDefaultProfiles = new HashSet<Long>();
					Iterator it=dataObject.getRows("DspEndpointProfiles");
					while(it.hasNext())
					{
						Long profileID=(Long)((Row)it.next()).get("PROFILE_ID");
						// After this loop profileIdList holds only the selected IDs that were not
						// deleted. For example, selecting {5, 7} where 7 is default deletes 5,
						// leaves {7} and sets status to "default".
						profileIdList.remove(profileID);
						nonDefaultProfiles.add(profileID);
					}
					// Rows are removed outright here, not marked through IS_DELETED, which the
					// read paths filter on.
					CommonUtil.getPersistence().delete(criteria);
					if(!profileIdList.isEmpty())
					{
						status = "default";//default profiles were left undeleted
					}
					// Endpoints are gathered from the cache before the deleted profiles are
					// removed from it, and the devices cache is refreshed for them.
					endpointsList = AuditProfilesCacheHandler.getEndpointsForAuditProfilesList(nonDefaultProfiles);
					DevicesCacheHandler.updateDevicesCache(endpointsList);
					AuditProfilesCacheHandler.removeProfileIdFromCache(nonDefaultProfiles);

					break;
				}
				}
				
				returnObject.put("endpointIDList", endpointsList);
				
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE,"EnableSelected method exception: ", ex);
				status = "false";
			}
			returnObject.put("status", status);
			return returnObject;
		}
		
		/**
		 * Returns null when the list key is absent, so that side gets no mapping. A given rule set
		 * ID is reused; otherwise settingRuleSetID supplies one. The profile's earlier mapping of
		 * that side is removed, so the returned row replaces it.
		 */
		private Row createOrUpdateRuleSetMapping(JSONObject data, Long profileId, String ruleListVariableName, String ruleSetIdVariableName, Boolean isIncludeRule) throws Exception
		{
			Row ruleSetMapping=null;
			if(data.has(ruleListVariableName))
			{
				// This delete is committed at once, separately from the later add in
				// createOrUpdateRuleSet, so a failure after it leaves the profile without a
				// mapping on this side.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspProfileRuleSetMapping", "PROFILE_ID"), profileId, QueryConstants.EQUAL)
						.and(Column.getColumn("DspProfileRuleSetMapping", "IS_INCLUDE"), isIncludeRule, QueryConstants.EQUAL));
				ruleSetMapping = new Row("DspProfileRuleSetMapping");
				Long ruleSetId;
				if (data.has(ruleSetIdVariableName)){
					ruleSetId = data.getLong(ruleSetIdVariableName);
				}else{
					ruleSetId = RulesManager.getInstance().settingRuleSetID(data);
				}
				ruleSetMapping.set("RULE_SET_ID", ruleSetId);
				ruleSetMapping.set("PROFILE_ID", profileId);
				ruleSetMapping.set("IS_INCLUDE",isIncludeRule);
				// The rule list from data is written into the chosen rule set, whether that set
				// was reused or newly supplied.
				RulesManager.getInstance().updateRuleSet(ruleSetId, data.getJSONArray(ruleListVariableName));
			}
			return ruleSetMapping;
		}
		/**
		 * Replaces the include and exclude mappings of a profile. A side whose list key is absent
		 * keeps its existing mapping, because no delete happens for it. The up to two new rows are
		 * added in a single persistence call.
		 */
		private void createOrUpdateRuleSet(Long profileId, JSONObject data) throws Exception
		{
			DataObject ruleMappingDO = new WritableDataObject();
			Row ruleSetMapping = null;
			ruleSetMapping = createOrUpdateRuleSetMapping(data, profileId, "IncludeRuleList", "IncludeRuleSetId",true);
			if(ruleSetMapping!=null)
			{
				ruleMappingDO.addRow(ruleSetMapping);
			}
			ruleSetMapping = createOrUpdateRuleSetMapping(data, profileId, "ExcludeRuleList", "ExcludeRuleSetId",false);
			if(ruleSetMapping!=null)
			{
				ruleMappingDO.addRow(ruleSetMapping);
			}
			CommonUtil.getPersistence().add(ruleMappingDO);
		}
		
		/**
		 * Updates a profile row and its rule sets. It returns false on any exception, and by then
		 * the row update may already be stored while the rule set work is not.
		 */
		private boolean updateAuditProfile(Long profileId,JSONObject data) {
			
			boolean status = true;
			
			try
			{
				UpdateQuery updateQuery=new UpdateQueryImpl("DspEndpointProfiles");
				Criteria criteria=new Criteria(Column.getColumn("DspEndpointProfiles","PROFILE_ID"),profileId,QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				
				boolean canUpdate = true;
				// A default profile, as flagged by the request's isDefault, keeps its stored name
				// and description, which are resource keys; only its type, time and rules change.
				if(data.has("isDefault") && (boolean)data.get("isDefault")){
					canUpdate = false;
				}
				if(canUpdate){
					updateQuery.setUpdateColumn("PROFILE_NAME", data.get("ProfileName"));
					updateQuery.setUpdateColumn("PROFILE_DESCRIPTION", data.get("ProfileDescription"));
				}
				// Parsing via toString accepts ProfileTypeId sent either as a number or as a
				// numeric string.
				updateQuery.setUpdateColumn("PROFILE_TYPE_ID", Long.parseLong(data.get("ProfileTypeId").toString()));
				updateQuery.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
				CommonUtil.getPersistence().update(updateQuery);
				createOrUpdateRuleSet(profileId,data);
			}catch(Exception ex){
				status = false;
				logger.log(Level.SEVERE, "Update exception: ", ex);
			}
			return status;
		}
		
		/**
		 * Creates a new enabled, non-default profile and its rule sets, and returns its ID. It
		 * returns null when the name is already in use or when any step fails.
		 */
		private Long saveNewAuditProfile(JSONObject data)
		{
			Long auditProfileId;
			try
			{
				// The requested name is checked against existing PROFILE_NAME values before any
				// row is written.
				if(EndPointUtil.checkIfNameAlreadyExist(null, data.get("ProfileName").toString(), "DspEndpointProfiles", "PROFILE_ID", "PROFILE_NAME"))
				{
					auditProfileId = null;
				}
				else
				{
					DataObject profileObj = new WritableDataObject();
					Row profileRow=new Row("DspEndpointProfiles");
					profileRow.set("PROFILE_NAME",data.get("ProfileName").toString());
					profileRow.set("PROFILE_DESCRIPTION",data.get("ProfileDescription").toString());
					profileRow.set("PROFILE_TYPE_ID", data.getLong("ProfileTypeId"));
					profileRow.set("IS_ENABLED", true);
					profileRow.set("IS_DEFAULT", false);
					profileRow.set("IS_DELETED", false);
					profileRow.set("MODIFICATION_TIME",System.currentTimeMillis());
					profileObj.addRow(profileRow);
					CommonUtil.getPersistence().add(profileObj);
					// PROFILE_ID is read from the row only after the add, once persistence has
					// stored it.
					auditProfileId=(Long)profileRow.get("PROFILE_ID");
					createOrUpdateRuleSet(auditProfileId,data);
				}
			}
			catch(Exception ex)
			{
				auditProfileId = null;
				logger.log(Level.SEVERE, "Save audit configuration exception: ", ex);
			}
			return auditProfileId;
		}
		
		/**
		 * A null profileId means create, and any other value means update; caches are refreshed on
		 * both paths. Only an update pushes the audit configuration to endpoints, and status is
		 * false when creation or update fails.
		 */
		public boolean saveAuditConfiguration(Long profileId,JSONObject data) {
			boolean status = true;
			
			if(profileId == null){
				profileId = saveNewAuditProfile(data);
				
				if(profileId == null){
					status = false;
				}
				HashSet<Long> profileIDList = new HashSet<Long>();
				profileIDList.add(profileId);
				AuditProfilesCacheHandler.updateAuditProfileCache(profileIDList);
				EndpointCacheHandler.updateProfileToProfileTypeObjectMap();
			}else {
				status = updateAuditProfile(profileId,data);
				HashSet<Long> profileIDList = new HashSet<Long>();
				profileIDList.add(profileId);
				AuditProfilesCacheHandler.updateAuditProfileCache(profileIDList);
				EndpointCacheHandler.updateProfileToProfileTypeObjectMap();
				// Endpoints using the edited profile receive its new audit configuration right
				// after the caches are refreshed.
				EndpointManager.getInstance().updateConfigurationInEndpoint(profileIDList, ConfigurationType.AUDIT);
			}
			
			return status;
		}
		
		/**
		 * Writes one technician log entry per profile matching criteria, using the localised
		 * profile name for default profiles and the localised profile type name. Any failure is
		 * only logged, so the calling operation still proceeds.
		 */
		@SuppressWarnings("rawtypes")
		private void handleOperateTechnicianLog(String operation, Criteria criteria, HttpServletRequest request){
			try {
				
				DataObject profileObject=CommonUtil.getPersistence().get("DspEndpointProfiles", criteria);
				// All profile types are loaded once, so each profile's type is then looked up in
				// memory instead of with a query per profile.
				DataObject profileTypeObject = CommonUtil.getPersistence().get("DspProfileTypes", (Criteria)null);
				Iterator<Row> rowsIterator = profileObject.getRows("DspEndpointProfiles");
				
				rowsIterator.forEachRemaining (profileRow -> {
					boolean isDefault = profileRow.getBoolean("IS_DEFAULT");
					String profileName = profileRow.getString("PROFILE_NAME");
					
					if(isDefault){
						profileName = I18NUtils.getInstance().getString(profileName);
					}
					
					Long profileTypeId = profileRow.getLong("PROFILE_TYPE_ID");
					
					// Stays empty when the type row is missing or its lookup throws, and the log
					// entry is still written.
					String profileTypeName = "";
					
					try {
						Row profileTypeRow = profileTypeObject.getRow("DspProfileTypes", new Criteria(Column.getColumn("DspProfileTypes", "PROFILE_TYPE_ID"), profileTypeId, QueryConstants.EQUAL));
						
						if(profileTypeRow != null) {							
							profileTypeName = I18NUtils.getInstance().getString(profileTypeRow.getString("PROFILE_TYPE_DISPLAY_NAME"));
						}
						
					} catch (Exception e1) {
						logger.log(Level.SEVERE, "", e1);
					}
					
					EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.AUDIT, 
							EndpointInternalAuditingUtil.getActionForOperation(operation), 
							true, isDefault, request, 
							profileName,
							profileTypeName);	
				});
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "handleOperateTechnicianLog exception: ", e);
			}
		}

}
