/*
 * Manages file copy prevention profiles, each stored as a DspEndpointProfiles row and a
 * DspEnpFileCopyProfile rule row that shares its PROFILE_ID. Read methods turn these rows into
 * JSON for agents, maps for the profile table, or a map for the edit form. Save methods create or
 * update both rows, and the include and exclude rule sets they point to through RulesManager.
 * After a write, FileCopyProfilesCacheHandler is refreshed or pruned. Enable, disable and delete
 * then refresh the devices cache for the affected endpoints, and an update of an existing profile
 * calls EndpointManager; bulk operations write one audit entry per selected profile before any
 * database change.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.dsp.framework.component.incidents.DspProfileTypesHandler;
import com.manageengine.dsp.framework.component.rules.RulesManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.zennera.datasecurityplus.endpoint.cache.DevicesCacheHandler;
import com.zennera.datasecurityplus.endpoint.cache.FileCopyProfilesCacheHandler;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields; every method reads and writes through persistence and the static cache
 * handlers, so the shared instance carries no state between calls.
 */
public class FileCopyProtectionHandler {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * volatile lets the double-checked locking in getInstance hand out only a fully constructed
     * object to threads that skip the lock.
     */
    private static volatile FileCopyProtectionHandler instance = null;

    /**
     * The unlocked check skips the monitor once the instance exists; the second check inside the
     * lock stops two threads that both saw null from each creating one.
     */
    public static FileCopyProtectionHandler getInstance() {
        if (instance == null) {
            synchronized (FileCopyProtectionHandler.class) {
                if (instance == null) {
                    instance = new FileCopyProtectionHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a map from PROFILE_ID to the agent-facing JSON of that profile, reading both tables
     * from the given data object with no further queries except RulesManager's rule set expansion.
     */
    public static HashMap<Long, JSONObject> getFileCopyObjectFromDataObject(DataObject fileCopyProfileObject) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        HashMap<Long, JSONObject> fileCopyPoliciesMap = new HashMap<>();
        // Every DspEndpointProfiles row in the object is taken, whatever its PROFILE_TYPE_ID, so
        // the caller decides which profiles are present.
        Iterator<?> iterator = fileCopyProfileObject.getRows("DspEndpointProfiles");
        while (iterator.hasNext()) {
            Row fileCopyProfileRow = (Row) iterator.next();
            JSONObject fileCopyProfileJson = new JSONObject();
            Long fileCopyProfileId = (Long) fileCopyProfileRow.get("PROFILE_ID");
            fileCopyProfileJson.put("fileCopyProfile_Id", fileCopyProfileId);
            // The stored name is always passed through the resource bundle here, whether the
            // profile is default or not, unlike the table and form methods, which use
            // getDefaultOrI18nString.
            fileCopyProfileJson.put("ProfileName", rb.getString(fileCopyProfileRow.get("PROFILE_NAME").toString()));
            fileCopyProfileJson.put("IS_ENABLED", fileCopyProfileRow.get("IS_ENABLED"));
            fileCopyProfileJson.put("IS_DEFAULT", fileCopyProfileRow.get("IS_DEFAULT"));
            // The rule row is searched only within the same data object, so the caller must have
            // loaded DspEnpFileCopyProfile rows alongside the profiles for any rule fields to
            // appear.
            Criteria fcProfRules = new Criteria(Column.getColumn("DspEnpFileCopyProfile", "PROFILE_ID"), fileCopyProfileId, QueryConstants.EQUAL);
            Row fcProfRulesRow = fileCopyProfileObject.getRow("DspEnpFileCopyProfile", fcProfRules);
            // Without a rule row the JSON holds only the id, name and the two flags.
            if (fcProfRulesRow != null) {
                // Rule set ids are expanded by RulesManager into their agent form rather than
                // passed as raw ids.
                fileCopyProfileJson.put("includeRuleSet", RulesManager.getInstance().getRuleSetValuesForAgent((Long) fcProfRulesRow.get("INCLUDE_RULE_SET_ID")));
                fileCopyProfileJson.put("excludeRuleSet", RulesManager.getInstance().getRuleSetValuesForAgent((Long) fcProfRulesRow.get("EXCLUDE_RULE_SET_ID")));
                fileCopyProfileJson.put("PROFILE_TYPE_ID", fcProfRulesRow.getLong("PROFILE_TYPE_ID"));
                fileCopyProfileJson.put("INC_CONDITION_TYPE_ID", fcProfRulesRow.getLong("INC_CONDITION_TYPE_ID"));
                fileCopyProfileJson.put("EXC_CONDITION_TYPE_ID", fcProfRulesRow.getLong("EXC_CONDITION_TYPE_ID"));
                fileCopyProfileJson.put("FILE_COPY_RESPONSE", fcProfRulesRow.getLong("FILE_COPY_RESPONSE"));
                // The response message key is added only when FILE_COPY_RESPONSE is 2; for any
                // other value the JSON omits it.
                if (fcProfRulesRow.getLong("FILE_COPY_RESPONSE").equals(2L)) {
                    fileCopyProfileJson.put("FILE_COPY_RESPONSE_MSG", fcProfRulesRow.getString("FILE_COPY_RESPONSE_MSG"));
                }
            }

            fileCopyPoliciesMap.put(fileCopyProfileId, fileCopyProfileJson);
        }
        return fileCopyPoliciesMap;
    }

    /**
     * Applies "enable", "disable" or "delete" to the ids in selectionList. The result holds status
     * ("true", "false" on any exception, or "default" when some selected profiles were default and
     * kept) and endpointIDList, which is missing when an exception occurred.
     */
    public HashMap<String, Object> operateOnFileCopyProfiles(JSONObject requestJSON) {
        HashMap<String, Object> returnObject = new HashMap<>();
        String status = "true";
        try {
            String operation = requestJSON.getString("operation");
            JSONArray arr = requestJSON.getJSONArray("selectionList");
            // A set, so repeated ids in the request count once; in the delete case the same set is
            // later reduced to the ids that were not deleted.
            HashSet<Long> fileCopyProfilesList = new HashSet<>();
            for (int i = 0; i < arr.length(); i++) {
                fileCopyProfilesList.add(arr.getLong(i));
            }
            HashSet<Long> endpointsList = new HashSet<>();
            UpdateQuery update = new UpdateQueryImpl("DspEndpointProfiles");
            // One IN criteria over all selected ids serves the audit log, the enable and disable
            // updates, and, once narrowed, the delete.
            Criteria criteria = new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_ID"), fileCopyProfilesList.toArray(new Long[0]), QueryConstants.IN);
            // Logging runs before the switch, so the rows still exist when deleting, and it uses
            // the criteria before narrowing, so default profiles picked for deletion are logged
            // too. HTTP_REQUEST must hold the request object itself, or the cast throws and status
            // becomes "false".
            handleOperateTechnicianLog(operation, criteria, (HttpServletRequest) requestJSON.get("HTTP_REQUEST"));
            // An operation that matches no case writes nothing and keeps status "true"; the audit
            // entries above are already written and the devices cache is refreshed with an empty
            // set.
            switch (operation) {
                case "enable":
                    update.setUpdateColumn("IS_ENABLED", true);
                    update.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
                    update.setCriteria(criteria);
                    CommonUtil.getPersistence().update(update);
                    // Enable refreshes the profile cache first, then looks up the endpoints that
                    // use these profiles.
                    FileCopyProfilesCacheHandler.updateFileCopyProfileCache(fileCopyProfilesList);
                    endpointsList = FileCopyProfilesCacheHandler.getEndpointsForFileCopyProfilesList(fileCopyProfilesList);
                    break;
                case "disable":
                    update.setUpdateColumn("IS_ENABLED", false);
                    update.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
                    update.setCriteria(criteria);
                    // Disable collects the endpoints before the update and before the profiles
                    // leave the cache, so the lookup runs while they are still cached.
                    endpointsList = FileCopyProfilesCacheHandler.getEndpointsForFileCopyProfilesList(fileCopyProfilesList);
                    CommonUtil.getPersistence().update(update);
                    FileCopyProfilesCacheHandler.removeProfileIdFromCache(fileCopyProfilesList);
                    break;
                case "delete":
                    // Deletion is restricted to non-default profiles. This narrowed criteria is
                    // also what the delete below uses, so default profiles are never removed
                    // here.
                    criteria = criteria.and(Column.getColumn("DspEndpointProfiles", "IS_DEFAULT"), false, QueryConstants.EQUAL);
                    // Fetches only the non-default rows among the selection.
                    DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointProfiles", criteria);
                    HashSet<Long> nonDefaultProfiles = new HashSet<>();
                    Iterator<?> iterator = dataObject.getRows("DspEndpointProfiles");
                    while (iterator.hasNext()){
                        Long fileCopyProfileId = (Long) ((Row) iterator.next()).get("PROFILE_ID");
                        // For example, selecting {5, 7} where 7 is default fetches only 5, leaving
                        // {7} here and {5} in nonDefaultProfiles.
                        fileCopyProfilesList.remove(fileCopyProfileId);
                        nonDefaultProfiles.add(fileCopyProfileId);
                    }
                    // Any id left means a default profile was selected and kept; other selected
                    // profiles are still deleted.
                    if(!fileCopyProfilesList.isEmpty())
                        status = "default";
                    // Endpoints are gathered for deleted profiles only, before the rows are
                    // removed and the cache pruned.
                    endpointsList = FileCopyProfilesCacheHandler.getEndpointsForFileCopyProfilesList(nonDefaultProfiles);
                    CommonUtil.getPersistence().delete(criteria);
                    FileCopyProfilesCacheHandler.removeProfileIdFromCache(nonDefaultProfiles);
                    break;
            }
            // Endpoints collected by the chosen case get their device cache entries refreshed.
            DevicesCacheHandler.updateDevicesCache(endpointsList);
            returnObject.put("endpointIDList", endpointsList);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "OperateOnPolicies exception: ", ex);
            // This also replaces a "default" status set earlier in the delete case.
            status = "false";
        }
        returnObject.put("status", status);
        return returnObject;
    }

    /**
     * Turns the profile rows that match searchCriteria into maps for a table, filtering in memory
     * within the given data object. Every matching profile needs a rule row in the same object,
     * since the rule row is read here without a null check.
     */
    public ArrayList<HashMap<String, Object>> getFileCopyProfileListForTable(DataObject profileDataObj, Criteria searchCriteria) throws DataAccessException {
        ArrayList<HashMap<String, Object>> profileList = new ArrayList<>();
        AdapterI18NBase rb = I18NUtils.getInstance();
        Iterator<?> iterator = profileDataObj.getRows("DspEndpointProfiles", searchCriteria);
        while (iterator.hasNext()) {
            HashMap<String, Object> profileMap = new HashMap<>();
            Row profileRow = (Row) iterator.next();
            profileMap.put("FILE_COPY_PROFILE_ID", profileRow.get("PROFILE_ID"));
            Boolean isDefault = (Boolean) profileRow.get("IS_DEFAULT");
            // Default and non-default names go through getDefaultOrI18nString, keyed on
            // IS_DEFAULT, and so does the description below.
            String profileName = EndPointUtil.getDefaultOrI18nString(profileRow, "PROFILE_NAME", isDefault, rb);
            String profileDescription = EndPointUtil.getDefaultOrI18nString(profileRow, "PROFILE_DESCRIPTION", isDefault, rb);
            profileMap.put("PROFILE_NAME", profileName);
            profileMap.put("PROFILE_DESCRIPTION", profileDescription);
            profileMap.put("IS_ENABLED", profileRow.get("IS_ENABLED"));
            profileMap.put("IS_DEFAULT", isDefault);
            profileMap.put("MODIFICATION_TIME", profileRow.get("MODIFICATION_TIME"));
            Criteria fcProfRulesCri
                    = new Criteria(Column.getColumn("DspEnpFileCopyProfile", "PROFILE_ID"), profileRow.get("PROFILE_ID"), QueryConstants.EQUAL);
            Row fcProfRulesRow = profileDataObj.getRow("DspEnpFileCopyProfile", fcProfRulesCri);
            // Rule set ids stay raw here, unlike the agent JSON, which expands them.
            profileMap.put("INCLUDE_RULE_SET_ID", fcProfRulesRow.get("INCLUDE_RULE_SET_ID"));
            profileMap.put("EXCLUDE_RULE_SET_ID", fcProfRulesRow.get("EXCLUDE_RULE_SET_ID"));
            profileMap.put("PROFILE_TYPE_ID", fcProfRulesRow.getLong("PROFILE_TYPE_ID"));
            profileMap.put("INC_CONDITION_TYPE_ID", fcProfRulesRow.getLong("INC_CONDITION_TYPE_ID"));
            profileMap.put("EXC_CONDITION_TYPE_ID", fcProfRulesRow.getLong("EXC_CONDITION_TYPE_ID"));
            profileMap.put("FILE_COPY_RESPONSE", fcProfRulesRow.get("FILE_COPY_RESPONSE"));
            // As in the agent JSON, the message is added only when the response value is 2.
            if (fcProfRulesRow.get("FILE_COPY_RESPONSE").equals(2L)) {
                profileMap.put("FILE_COPY_RESPONSE_MSG", fcProfRulesRow.getString("FILE_COPY_RESPONSE_MSG"));
            }
            profileList.add(profileMap);
        }
        return profileList;
    }

    /**
     * Builds the edit form map: for a null id it fills defaults for a new profile, otherwise it
     * loads the profile and its rule row. Either way it adds the profile type rules list. Any
     * exception is logged and the map is returned as far as it was filled, with no error flag.
     */
    public HashMap<String, Object> getFileCopyProfileConfiguration(Long fileCopyProfileId) {
        HashMap<String, Object> configMap = new HashMap<>();
        AdapterI18NBase rb = I18NUtils.getInstance();
        try {
            SelectQuery profileQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
            if (fileCopyProfileId != null) {
                Criteria criteria = new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_ID"), fileCopyProfileId, QueryConstants.EQUAL);
                // This join matches the two tables on PROFILE_TYPE_ID, not PROFILE_ID. The rule
                // row is therefore picked out afterwards by PROFILE_ID below.
                Join fcProfRulesJoin = new Join("DspEndpointProfiles", "DspEnpFileCopyProfile", new String[]{"PROFILE_TYPE_ID"}, new String[]{"PROFILE_TYPE_ID"}, Join.INNER_JOIN);
                profileQuery.addJoin(fcProfRulesJoin);
                profileQuery.setCriteria(criteria);
                // A null table name with "*" selects the columns of both joined tables, so both
                // row types are present in profileObj.
                profileQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject profileObj = CommonUtil.getPersistence().get(profileQuery);
                Row profileRow = profileObj.getFirstRow("DspEndpointProfiles");
                boolean isDefault = (Boolean) profileRow.get("IS_DEFAULT");
                String profileName = EndPointUtil.getDefaultOrI18nString(profileRow, "PROFILE_NAME", isDefault, rb);
                String profileDescription = EndPointUtil.getDefaultOrI18nString(profileRow, "PROFILE_DESCRIPTION", isDefault, rb);
                configMap.put("ProfileName", profileName);
                configMap.put("ProfileDescription", profileDescription);
                configMap.put("MODIFICATION_TIME", profileRow.get("MODIFICATION_TIME"));
                configMap.put("isDefault", isDefault);
                configMap.put("IS_ENABLED", profileRow.get("IS_ENABLED"));
                configMap.put("PROFILE_TYPE_ID", profileRow.get("PROFILE_TYPE_ID"));
                Criteria fcProfRulesCri
                        = new Criteria(Column.getColumn("DspEnpFileCopyProfile", "PROFILE_ID"), fileCopyProfileId, QueryConstants.EQUAL);
                Row fcProfRulesRow = profileObj.getRow("DspEnpFileCopyProfile", fcProfRulesCri);
                configMap.put("INCLUDE_RULE_SET_ID", fcProfRulesRow.get("INCLUDE_RULE_SET_ID"));
                configMap.put("EXCLUDE_RULE_SET_ID", fcProfRulesRow.get("EXCLUDE_RULE_SET_ID"));
                configMap.put("INC_CONDITION_TYPE_ID", fcProfRulesRow.get("INC_CONDITION_TYPE_ID"));
                configMap.put("EXC_CONDITION_TYPE_ID", fcProfRulesRow.get("EXC_CONDITION_TYPE_ID"));
                configMap.put("FILE_COPY_RESPONSE", fcProfRulesRow.get("FILE_COPY_RESPONSE"));
                // Unlike the table and agent views, the message is read whatever the response
                // value is.
                configMap.put("FILE_COPY_RESPONSE_MSG", fcProfRulesRow.getString("FILE_COPY_RESPONSE_MSG"));
            } else {
                // New-profile defaults; the condition and response values are passed to the form
                // as they are.
                configMap.put("PROFILE_TYPE_ID", EndpointConstants.FILE_COPY_PROF_TYPE_ID);
                configMap.put("INC_CONDITION_TYPE_ID", 1L);
                configMap.put("EXC_CONDITION_TYPE_ID", 2L);
                configMap.put("FILE_COPY_RESPONSE", 1L);
                configMap.put("FILE_COPY_RESPONSE_MSG", rb.getString("dsp.endpoint.file_copy_prevention.response_msg"));
            }
            ArrayList<HashMap<String, Object>> fileCopyProfileList = new ArrayList<>();
            // getFileCopyRules reads the configMap filled so far, so this call must stay after the
            // branch above; the list always holds one entry, so its size is 1.
            fileCopyProfileList.add(getFileCopyRules(configMap));
            configMap.put("FileCopyProfRulesList", fileCopyProfileList);
            configMap.put("fileCopyProfileListSize", fileCopyProfileList.size());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getProfileConfiguration: ", ex);
        }
        return configMap;
    }

    /**
     * Updates an existing profile row, then its rule row, and returns fileCopyProfile_Id on
     * success or ERROR_MESSAGE 1 when another profile already uses the name. Missing ProfileName,
     * ProfileDescription (for non-default profiles) or FILE_COPY_RESPONSE throws to the caller.
     */
    private HashMap<String, Long> updateFileCopyProfileConfiguration(Long fileCopyProfileId, JSONObject requestJSON) throws Exception {
        HashMap<String, Long> returnMap = new HashMap<>();
        String profileName = requestJSON.get("ProfileName").toString();
        // Passing the profile's own id to the name check lets a profile be saved under its current
        // name.
        if (EndPointUtil.checkIfNameAlreadyExist(fileCopyProfileId, profileName, "DspEndpointProfiles", "PROFILE_ID", "PROFILE_NAME")) {
            returnMap.put("ERROR_MESSAGE", 1L);
        } else {//Update the profile
            UpdateQuery fileCopyProfileUpdate = new UpdateQueryImpl("DspEndpointProfiles");
            Criteria updateCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_ID"), fileCopyProfileId, QueryConstants.EQUAL);
            Join fcProfRulesJoin = new Join("DspEndpointProfiles", "DspEnpFileCopyProfile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
            fileCopyProfileUpdate.addJoin(fcProfRulesJoin);
            fileCopyProfileUpdate.setCriteria(updateCriteria);
            boolean canUpdate = true;
            // For a default profile the name and description are left untouched, but the time
            // stamp and the rule columns are still written.
            if (requestJSON.has("isDefault") && (boolean) requestJSON.get("isDefault")) {//double check that isDefault profile is not updated
                canUpdate = false;
            }
            if (canUpdate) {//If not default then update name and description of the profile
                fileCopyProfileUpdate.setUpdateColumn("PROFILE_NAME", profileName);
                fileCopyProfileUpdate.setUpdateColumn("PROFILE_DESCRIPTION", (requestJSON.get("ProfileDescription").toString()));
            }
            // The time stamp is set on every update, so this query always has at least one column
            // to write.
            fileCopyProfileUpdate.setUpdateColumn("MODIFICATION_TIME", System.currentTimeMillis());
            CommonUtil.getPersistence().update(fileCopyProfileUpdate);
            //Update the profiles rules
            UpdateQuery fileCopyProfileRulesUpdate = new UpdateQueryImpl("DspEnpFileCopyProfile");
            Criteria cri
                    = new Criteria(Column.getColumn("DspEnpFileCopyProfile", "PROFILE_ID"), fileCopyProfileId, QueryConstants.EQUAL);
            fileCopyProfileRulesUpdate.setCriteria(cri);
            // isNull is true for a missing key or a JSON null. A given id is stored as is and its
            // mapping refreshed, with the returned id ignored; without one, the mapping call
            // creates a rule set and its returned id is stored.
            if (!requestJSON.isNull("IncludeRuleSetId")) {
                fileCopyProfileRulesUpdate.setUpdateColumn("INCLUDE_RULE_SET_ID", requestJSON.get("IncludeRuleSetId"));
                RulesManager.getInstance().createOrUpdateRuleSetMapping(requestJSON, "IncludeRuleList", "IncludeRuleSetId");
            } else {
                Long includeRuleSetId = RulesManager.getInstance().createOrUpdateRuleSetMapping(requestJSON, "IncludeRuleList", "IncludeRuleSetId");
                fileCopyProfileRulesUpdate.setUpdateColumn("INCLUDE_RULE_SET_ID", includeRuleSetId);
            }
            if (!requestJSON.isNull("ExcludeRuleSetId")) {
                fileCopyProfileRulesUpdate.setUpdateColumn("EXCLUDE_RULE_SET_ID", requestJSON.get("ExcludeRuleSetId"));
                RulesManager.getInstance().createOrUpdateRuleSetMapping(requestJSON, "ExcludeRuleList", "ExcludeRuleSetId");
            } else {
                Long excludeRuleSetId = RulesManager.getInstance().createOrUpdateRuleSetMapping(requestJSON, "ExcludeRuleList", "ExcludeRuleSetId");
                fileCopyProfileRulesUpdate.setUpdateColumn("EXCLUDE_RULE_SET_ID", excludeRuleSetId);
            }
            // Condition ids are optional; when absent, the stored values are kept.
            if (requestJSON.has("INC_CONDITION_TYPE_ID")) {
                fileCopyProfileRulesUpdate.setUpdateColumn("INC_CONDITION_TYPE_ID", requestJSON.get("INC_CONDITION_TYPE_ID"));
            }
            if (requestJSON.has("EXC_CONDITION_TYPE_ID")) {
                fileCopyProfileRulesUpdate.setUpdateColumn("EXC_CONDITION_TYPE_ID", requestJSON.get("EXC_CONDITION_TYPE_ID"));
            }
            // FILE_COPY_RESPONSE is required; if it is missing, get throws after the profile row
            // was already updated, so only the rule row is left unchanged.
            fileCopyProfileRulesUpdate.setUpdateColumn("FILE_COPY_RESPONSE", requestJSON.get("FILE_COPY_RESPONSE"));
            if (requestJSON.has("FILE_COPY_RESPONSE_MSG")) {
                fileCopyProfileRulesUpdate.setUpdateColumn("FILE_COPY_RESPONSE_MSG", requestJSON.getString("FILE_COPY_RESPONSE_MSG"));
            }
            CommonUtil.getPersistence().update(fileCopyProfileRulesUpdate);
            returnMap.put("fileCopyProfile_Id", fileCopyProfileId);
        }
        return returnMap;
    }

    /**
     * Creates a new enabled, non-default profile and its rule row and returns the generated
     * PROFILE_ID, or ERROR_MESSAGE 1 when the name is already used by any profile, since a null id
     * excludes none from the check.
     */
    private HashMap<String, Long> saveNewFileCopyProfileConfiguration(JSONObject requestJSON) throws Exception {
        HashMap<String, Long> returnMap = new HashMap<>();
        String profileName = requestJSON.get("ProfileName").toString();
        if (EndPointUtil.checkIfNameAlreadyExist(null, profileName, "DspEndpointProfiles", "PROFILE_ID", "PROFILE_NAME")) {
            returnMap.put("ERROR_MESSAGE", 1L);
        } else {//Create a new profile
            String profileDescription = requestJSON.get("ProfileDescription").toString();
            DataObject fileCopyProfileObject = new WritableDataObject();
            Row fileCopyProfileRow = new Row("DspEndpointProfiles");
            fileCopyProfileRow.set("PROFILE_NAME", profileName);
            fileCopyProfileRow.set("PROFILE_DESCRIPTION", profileDescription);
            fileCopyProfileRow.set("IS_ENABLED", true);
            fileCopyProfileRow.set("IS_DEFAULT", false);
            fileCopyProfileRow.set("MODIFICATION_TIME", System.currentTimeMillis());
            // New profiles start as not deleted and get the file copy profile type on both rows.
            fileCopyProfileRow.set("IS_DELETED", false);
            fileCopyProfileRow.set("PROFILE_TYPE_ID", EndpointConstants.FILE_COPY_PROF_TYPE_ID);
            DataObject fcProfileRulesObj = new WritableDataObject();
            Row fcProfileRulesRow = new Row("DspEnpFileCopyProfile");

            fcProfileRulesRow.set("PROFILE_TYPE_ID", EndpointConstants.FILE_COPY_PROF_TYPE_ID);
            // A rule set id in the request is stored as given; otherwise
            // createOrUpdateRuleSetMapping builds the rule set from the rule list and its returned
            // id is stored.
            if (requestJSON.has("IncludeRuleSetId")) {
                fcProfileRulesRow.set("INCLUDE_RULE_SET_ID", requestJSON.get("IncludeRuleSetId"));
            } else {
                Long includeRuleSetId = RulesManager.getInstance().createOrUpdateRuleSetMapping(requestJSON, "IncludeRuleList", "IncludeRuleSetId");
                fcProfileRulesRow.set("INCLUDE_RULE_SET_ID", includeRuleSetId);
            }
            if (requestJSON.has("ExcludeRuleSetId")) {
                fcProfileRulesRow.set("EXCLUDE_RULE_SET_ID", requestJSON.get("ExcludeRuleSetId"));
            } else {
                Long excludeRuleSetId = RulesManager.getInstance().createOrUpdateRuleSetMapping(requestJSON, "ExcludeRuleList", "ExcludeRuleSetId");
                fcProfileRulesRow.set("EXCLUDE_RULE_SET_ID", excludeRuleSetId);
            }
            // Absent condition ids are simply not set on the new rule row.
            if (requestJSON.has("INC_CONDITION_TYPE_ID")) {
                    fcProfileRulesRow.set("INC_CONDITION_TYPE_ID", requestJSON.get("INC_CONDITION_TYPE_ID"));
            }
            if (requestJSON.has("EXC_CONDITION_TYPE_ID")) {
                fcProfileRulesRow.set("EXC_CONDITION_TYPE_ID", requestJSON.get("EXC_CONDITION_TYPE_ID"));
            }
            // FILE_COPY_RESPONSE must be present, or get throws before anything is persisted.
            fcProfileRulesRow.set("FILE_COPY_RESPONSE", requestJSON.get("FILE_COPY_RESPONSE"));
            if (requestJSON.has("FILE_COPY_RESPONSE_MSG")) {
                fcProfileRulesRow.set("FILE_COPY_RESPONSE_MSG", requestJSON.getString("FILE_COPY_RESPONSE_MSG"));
            }
            fileCopyProfileObject.addRow(fileCopyProfileRow);
            // PROFILE_ID is read back from the parent row only after that row joins a data object.
            // The returned id below comes from the same row after persistence.
            fcProfileRulesRow.set("PROFILE_ID", fileCopyProfileRow.get("PROFILE_ID"));
            fcProfileRulesObj.addRow(fcProfileRulesRow);
            // The profile is persisted before its rule row, which refers to the profile's
            // PROFILE_ID.
            CommonUtil.getPersistence().add(fileCopyProfileObject);
            CommonUtil.getPersistence().add(fcProfileRulesObj);
            returnMap.put("fileCopyProfile_Id", (Long) fileCopyProfileRow.get("PROFILE_ID"));
        }
        return returnMap;
    }

    /**
     * Entry point for the save form: isNew selects create or update, and the result carries status
     * plus ERROR_MESSAGE on a name clash. Exceptions from either path are logged and turn status
     * to false.
     */
    public HashMap<String, Object> saveFileCopyPolicyConfiguration(Long fileCopyPolicyId, JSONObject requestJSON) {
        HashMap<String, Object> returnMap = new HashMap<>();
        boolean status = true;
        try {
            // isNew must be present and readable as a boolean; otherwise getBoolean throws and the
            // save fails with status false.
            if (requestJSON.getBoolean("isNew")) {//Create a new profile
                HashMap<String, Long> statusMap = saveNewFileCopyProfileConfiguration(requestJSON);
                if (statusMap.containsKey("ERROR_MESSAGE")) {//If error message exist thn name already exist
                    returnMap.put("ERROR_MESSAGE", statusMap.get("ERROR_MESSAGE"));
                    status = false;
                } else {//Add profile newly created into cache
                    HashSet<Long> fileCopyProfileList = new HashSet<>();
                    fileCopyProfileList.add(statusMap.get("fileCopyProfile_Id"));
                    // A new profile is only added to the profile cache; no endpoint call is made
                    // on this path.
                    FileCopyProfilesCacheHandler.updateFileCopyProfileCache(fileCopyProfileList);
                }
            } else {//Update the existing profile
                // fileCopyPolicyId is used only on this update path; creation ignores it.
                HashMap<String, Long> statusMap = updateFileCopyProfileConfiguration(fileCopyPolicyId, requestJSON);
                if (statusMap.containsKey("ERROR_MESSAGE")) {//If error message exist thn name already exist
                    returnMap.put("ERROR_MESSAGE", statusMap.get("ERROR_MESSAGE"));
                    status = false;
                } else {//Update the cache
                    HashSet<Long> fileCopyPolicyList = new HashSet<>();
                    fileCopyPolicyList.add(statusMap.get("fileCopyProfile_Id"));
                    FileCopyProfilesCacheHandler.updateFileCopyProfileCache(fileCopyPolicyList);
                    // After the cache refresh, the changed profile id is handed to EndpointManager
                    // with the FILE_COPY configuration type.
                    EndpointManager.getInstance().updateConfigurationInEndpoint(fileCopyPolicyList, ConfigurationType.FILE_COPY);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "savePolicyConfiguration exception: ", ex);
            status = false;
        }
        returnMap.put("status", status);
        return returnMap;
    }

    /**
     * Loads all columns of every DspEndpointProfiles row of the file copy profile type. No rule
     * table is joined, so the object holds no DspEnpFileCopyProfile rows.
     */
    public DataObject getDataObjectForFileCopyProfile() throws DataAccessException {
        SelectQuery fileCopyProfileQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
        fileCopyProfileQuery.addSelectColumn(Column.getColumn("DspEndpointProfiles", "*"));
        fileCopyProfileQuery.setCriteria(new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_TYPE_ID"), EndpointConstants.FILE_COPY_PROF_TYPE_ID, QueryConstants.EQUAL));
        return CommonUtil.getPersistence().get(fileCopyProfileQuery);
    }

    /**
     * Asks DspProfileTypesHandler for the profile type rule set of this module, based on the given
     * map, and keeps only its profileTypesList and PROF_TYPE_MAP entries.
     */
    public HashMap<String, Object> getFileCopyRules(HashMap<String, Object> profileMap) {
        HashMap<String, Object> fileCopyRulesMap = new HashMap<>();
        HashMap<String, Object> profileRuleSet = DspProfileTypesHandler.getInstance().getProfileTypeRuleSet(profileMap, EndpointConstants.MODULE_ID);
        fileCopyRulesMap.put("profileTypesList", profileRuleSet.get("profileTypesList"));
        fileCopyRulesMap.put("PROF_TYPE_MAP", profileRuleSet.get("PROF_TYPE_MAP"));
        return fileCopyRulesMap;

    }

    /**
     * Writes one internal audit entry per profile matching the criteria, mapping the operation
     * string to an audit action. It must run before a delete, while the rows still exist.
     */
    private void handleOperateTechnicianLog(String operation, Criteria criteria, HttpServletRequest request) {
        try {
            DataObject profileObject = CommonUtil.getPersistence().get("DspEndpointProfiles", criteria);
            // The profile type label comes from one fixed resource key and is the same for every
            // entry.
            String profileTypeName = I18NUtils.getInstance().getString("dsp.endpoint.prevention_policy.clipboard_control");
            Iterator<Row> rowsIterator = profileObject.getRows("DspEndpointProfiles");
            rowsIterator.forEachRemaining(profileRow -> {
                boolean isDefault = profileRow.getBoolean("IS_DEFAULT");
                String profileName = profileRow.getString("PROFILE_NAME");
                // Default profile names are resolved through the resource bundle before logging,
                // while other names are logged as stored.
                if (isDefault) {
                    profileName = I18NUtils.getInstance().getString(profileName);
                }
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.FILE_COPY, EndpointInternalAuditingUtil.getActionForOperation(operation), true, isDefault, request, profileName, profileTypeName);
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "handleOperateTechnicianLog exception: ", e);
        }
    }
}
