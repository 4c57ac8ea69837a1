/* Host stand-in: minimal replacement for the host's incident-profile handler (DspIncidentProfiles and its rule, threshold and response tables); not the module's code. */
package com.manageengine.dsp.framework.component.incidents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.rules.RulesManager;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspIncidentsHandler
{
    private static final DspIncidentsHandler INSTANCE = new DspIncidentsHandler();

    public static DspIncidentsHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * Incident id -> details for the agent: the profile row's columns, plus "ruleSets" (the
     * DspIncidentRuleSetMapping rows, each with its "rules"), "thresholds" (DspThresholdRuleSets rows)
     * and "responses" (DspIncidentResponses rows with RESPONSE_TYPE_NAME), as found in the data object.
     */
    public static HashMap<Long, JSONObject> getIncidentDetailsForDataObject(DataObject dataObject) throws Exception
    {
        HashMap<Long, JSONObject> details = new HashMap<>();
        Iterator<?> profiles = dataObject.getRows("DspIncidentProfiles");
        while (profiles.hasNext())
        {
            Row profile = (Row) profiles.next();
            Long incidentId = profile.getLong("INCIDENT_ID");
            JSONObject incident = toJSON(profile);

            JSONArray ruleSets = new JSONArray();
            for (Row mapping : rows(dataObject, "DspIncidentRuleSetMapping", "INCIDENT_ID", incidentId))
            {
                JSONObject ruleSet = toJSON(mapping);
                if (mapping.get("RULE_SET_ID") != null)
                {
                    ruleSet.put("rules", RulesManager.getInstance().getRuleSetValuesForAgent(mapping.getLong("RULE_SET_ID")));
                }
                ruleSets.put(ruleSet);
            }
            incident.put("ruleSets", ruleSets);

            JSONArray thresholds = new JSONArray();
            for (Row threshold : rows(dataObject, "DspThresholdRuleSets", "INCIDENT_ID", incidentId))
            {
                thresholds.put(toJSON(threshold));
            }
            incident.put("thresholds", thresholds);

            JSONArray responses = new JSONArray();
            for (Row mapping : rows(dataObject, "DspIncidentResponseMapping", "INCIDENT_ID", incidentId))
            {
                for (Row response : rows(dataObject, "DspIncidentResponses", "RESPONSE_ID", mapping.getLong("RESPONSE_ID")))
                {
                    JSONObject responseJson = toJSON(response);
                    for (Row type : rows(dataObject, "DspIncidentResponseTypes", "RESPONSE_TYPE_ID", response.getLong("RESPONSE_TYPE_ID")))
                    {
                        responseJson.put("RESPONSE_TYPE_NAME", type.get("RESPONSE_TYPE_NAME"));
                    }
                    responses.put(responseJson);
                }
            }
            incident.put("responses", responses);
            details.put(incidentId, incident);
        }
        return details;
    }

    /**
     * "profileTypesList": the module's profile types [{ProfileTypeId, ProfileTypeName, Class, TabClass}]
     * by id, the one named by client input "ProfileTypeId" (else the first) marked active;
     * "incidentList": that type's incident profiles [{INCIDENT_ID, INCIDENT_NAME, PROFILE_TYPE_ID,
     * PROFILE_TYPE_NAME, IS_ENABLED, IS_DEFAULT}] by id (default names are i18n keys and are translated).
     */
    public HashMap<String, Object> getIncidentsListForEndpoint(JSONObject clientInput, Long moduleId) throws Exception
    {
        List<Row> typeRows = DspProfileTypesHandler.getProfileTypeRows(moduleId);
        Long activeType = null;
        if (clientInput != null && clientInput.has("ProfileTypeId") && !clientInput.isNull("ProfileTypeId"))
        {
            activeType = clientInput.getLong("ProfileTypeId");
        }
        else if (!typeRows.isEmpty())
        {
            activeType = typeRows.get(0).getLong("PROFILE_TYPE_ID");
        }
        ArrayList<HashMap<String, Object>> typesList = new ArrayList<>();
        HashMap<Long, String> typeNames = new LinkedHashMap<>();
        for (Row row : typeRows)
        {
            Long typeId = row.getLong("PROFILE_TYPE_ID");
            String name = I18NUtils.getInstance().getString(DspProfileTypesHandler.displayKey(row));
            typeNames.put(typeId, name);
            HashMap<String, Object> type = new HashMap<>();
            type.put("ProfileTypeId", typeId);
            type.put("ProfileTypeName", name);
            boolean active = typeId.equals(activeType);
            type.put("Class", active ? "active" : "");
            type.put("TabClass", active ? "tab-pane active" : "tab-pane");
            typesList.add(type);
        }

        ArrayList<HashMap<String, Object>> incidentList = new ArrayList<>();
        if (activeType != null)
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DspIncidentProfiles"));
            query.addSelectColumn(Column.getColumn("DspIncidentProfiles", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DspIncidentProfiles", "PROFILE_TYPE_ID"), activeType, 0));
            query.addSortColumn(new SortColumn("DspIncidentProfiles", "INCIDENT_ID", true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<?> iterator = dataObject.getRows("DspIncidentProfiles");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                boolean isDefault = Boolean.TRUE.equals(row.getBoolean("IS_DEFAULT"));
                String name = row.getString("INCIDENT_NAME");
                HashMap<String, Object> incident = new HashMap<>();
                incident.put("INCIDENT_ID", row.getLong("INCIDENT_ID"));
                incident.put("INCIDENT_NAME", isDefault ? I18NUtils.getInstance().getString(name) : name);
                incident.put("PROFILE_TYPE_ID", activeType);
                incident.put("PROFILE_TYPE_NAME", typeNames.get(activeType));
                incident.put("IS_ENABLED", row.getBoolean("IS_ENABLED"));
                incident.put("IS_DEFAULT", isDefault);
                incidentList.add(incident);
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("profileTypesList", typesList);
        result.put("incidentList", incidentList);
        return result;
    }

    private static List<Row> rows(DataObject dataObject, String table, String column, Object value) throws Exception
    {
        List<Row> rows = new ArrayList<>();
        if (value == null)
        {
            return rows;
        }
        Iterator<?> iterator = dataObject.getRows(table, new Criteria(Column.getColumn(table, column), value, 0));
        while (iterator.hasNext())
        {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    private static JSONObject toJSON(Row row)
    {
        JSONObject json = new JSONObject();
        for (Object column : row.getColumns())
        {
            Object value = row.get(column.toString());
            json.put(column.toString(), value == null ? JSONObject.NULL : value);
        }
        return json;
    }
}
