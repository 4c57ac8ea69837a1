/* Host stand-in: minimal replacement for the host's profile-type registry (DspProfileTypes) and rule-set view of a profile; not the module's code. */
package com.manageengine.dsp.framework.component.incidents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class DspProfileTypesHandler
{
    private static final Logger LOGGER = Logger.getLogger(DspProfileTypesHandler.class.getName());
    private static final DspProfileTypesHandler INSTANCE = new DspProfileTypesHandler();

    public static DspProfileTypesHandler getInstance()
    {
        return INSTANCE;
    }

    /** The module's DspProfileTypes rows (all columns), by PROFILE_TYPE_ID. */
    public ArrayList<HashMap<String, Object>> getProfileTypesAsHashMapList(Long moduleId) throws DataAccessException
    {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (Row row : getProfileTypeRows(moduleId))
        {
            HashMap<String, Object> map = new HashMap<>();
            for (Object column : row.getColumns())
            {
                map.put(column.toString(), row.get(column.toString()));
            }
            list.add(map);
        }
        return list;
    }

    /** Profile type id -> i18n key of its display name, in PROFILE_TYPE_ID order. */
    public HashMap<Long, String> getProfileTypes(Long moduleId) throws DataAccessException
    {
        HashMap<Long, String> types = new LinkedHashMap<>();
        for (Row row : getProfileTypeRows(moduleId))
        {
            types.put(row.getLong("PROFILE_TYPE_ID"), displayKey(row));
        }
        return types;
    }

    /**
     * "profileTypesList": the profile's type (or every type of the module when no profile map is
     * given) as {ProfileTypeId, ProfileTypeName}; "PROF_TYPE_MAP": type id -> {PROFILE_TYPE_ID,
     * PROFILE_TYPE_NAME, IncludeRuleSetId, IncludeRuleList, ExcludeRuleSetId, ExcludeRuleList}, the
     * rule lists read from the profile's INCLUDE_RULE_SET_ID / EXCLUDE_RULE_SET_ID (empty when absent).
     */
    public HashMap<String, Object> getProfileTypeRuleSet(HashMap<String, Object> profileMap, Long moduleId)
    {
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<HashMap<String, Object>> typesList = new ArrayList<>();
        HashMap<String, Object> typeMap = new LinkedHashMap<>();
        try
        {
            Object profileTypeId = profileMap == null ? null : profileMap.get("PROFILE_TYPE_ID");
            for (Row row : getProfileTypeRows(moduleId))
            {
                Long typeId = row.getLong("PROFILE_TYPE_ID");
                if (profileTypeId != null && !typeId.toString().equals(profileTypeId.toString()))
                {
                    continue;
                }
                String name = I18NUtils.getInstance().getString(displayKey(row));
                HashMap<String, Object> type = new HashMap<>();
                type.put("ProfileTypeId", typeId);
                type.put("ProfileTypeName", name);
                typesList.add(type);

                HashMap<String, Object> rules = new HashMap<>();
                rules.put("PROFILE_TYPE_ID", typeId);
                rules.put("PROFILE_TYPE_NAME", name);
                Long includeId = profileMap == null ? null : toLong(profileMap.get("INCLUDE_RULE_SET_ID"));
                Long excludeId = profileMap == null ? null : toLong(profileMap.get("EXCLUDE_RULE_SET_ID"));
                rules.put("IncludeRuleSetId", includeId);
                rules.put("IncludeRuleList", RulesManager.getInstance().getRuleSetValuesForAgent(includeId).toList());
                rules.put("ExcludeRuleSetId", excludeId);
                rules.put("ExcludeRuleList", RulesManager.getInstance().getRuleSetValuesForAgent(excludeId).toList());
                typeMap.put(typeId.toString(), rules);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING, "Could not read the profile types of module " + moduleId, ex);
        }
        result.put("profileTypesList", typesList);
        result.put("PROF_TYPE_MAP", typeMap);
        return result;
    }

    static List<Row> getProfileTypeRows(Long moduleId) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DspProfileTypes"));
        query.addSelectColumn(Column.getColumn("DspProfileTypes", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DspProfileTypes", "MODULE_ID"), moduleId, 0));
        query.addSortColumn(new SortColumn("DspProfileTypes", "PROFILE_TYPE_ID", true));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        List<Row> rows = new ArrayList<>();
        Iterator<?> iterator = dataObject.getRows("DspProfileTypes");
        while (iterator.hasNext())
        {
            rows.add((Row) iterator.next());
        }
        return rows;
    }

    static String displayKey(Row row)
    {
        String key = row.getString("PROFILE_TYPE_DISPLAY_NAME");
        return key != null ? key : row.getString("PROFILE_TYPE_NAME");
    }

    private static Long toLong(Object value)
    {
        if (value == null || value.toString().isEmpty())
        {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
