/* Host stand-in: minimal replacement for the host's rule-set store (host tables DspRuleSets and DspRules, one rule per row as JSON text); not the module's code. */
package com.manageengine.dsp.framework.component.rules;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RulesManager
{
    private static final Logger LOGGER = Logger.getLogger(RulesManager.class.getName());
    private static final RulesManager INSTANCE = new RulesManager();

    public static RulesManager getInstance()
    {
        return INSTANCE;
    }

    /** The rules of the set, in stored order; an empty array for no set or an unknown one. */
    public JSONArray getRuleSetValuesForAgent(Long ruleSetId) throws Exception
    {
        JSONArray rules = new JSONArray();
        if (ruleSetId == null)
        {
            return rules;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("DspRules"));
        query.addSelectColumn(Column.getColumn("DspRules", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DspRules", "RULE_SET_ID"), ruleSetId, 0));
        query.addSortColumn(new SortColumn("DspRules", "RULE_ID", true));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Iterator<?> rows = dataObject.getRows("DspRules");
        while (rows.hasNext())
        {
            String value = ((Row) rows.next()).getString("RULE_VALUE");
            rules.put(value == null ? JSONObject.NULL : new JSONTokener(value).nextValue());
        }
        return rules;
    }

    /**
     * Stores request[ruleListKey] under the set named by request[ruleSetIdKey], or under a new set
     * when the request names none. Returns the set id; null when the request has neither.
     */
    public Long createOrUpdateRuleSetMapping(JSONObject request, String ruleListKey, String ruleSetIdKey) throws Exception
    {
        Long ruleSetId = null;
        if (request.has(ruleSetIdKey) && !request.isNull(ruleSetIdKey))
        {
            ruleSetId = request.getLong(ruleSetIdKey);
        }
        else if (request.has(ruleListKey))
        {
            ruleSetId = settingRuleSetID(request);
        }
        if (ruleSetId != null && request.has(ruleListKey))
        {
            updateRuleSet(ruleSetId, request.getJSONArray(ruleListKey));
        }
        return ruleSetId;
    }

    /** Creates a new, empty rule set and returns its id. */
    public Long settingRuleSetID(JSONObject request) throws Exception
    {
        Row row = new Row("DspRuleSets");
        row.set("RULE_SET_NAME", request == null ? null : request.optString("ProfileName", null));
        row.set("MODIFICATION_TIME", System.currentTimeMillis());
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        if (row.get("RULE_SET_ID") == null)
        {
            row.set("RULE_SET_ID", nextId());
        }
        CommonUtil.getPersistence().add(dataObject);
        LOGGER.log(Level.INFO, "Rule set {0} created", String.valueOf(row.get("RULE_SET_ID")));
        return row.getLong("RULE_SET_ID");
    }

    /** Replaces the rules of the set (the set is created with this id when it does not exist). */
    public synchronized void updateRuleSet(Long ruleSetId, JSONArray rules) throws Exception
    {
        DataObject sets = CommonUtil.getPersistence().get("DspRuleSets", new Criteria(Column.getColumn("DspRuleSets", "RULE_SET_ID"), ruleSetId, 0));
        if (sets.isEmpty())
        {
            Row row = new Row("DspRuleSets");
            row.set("RULE_SET_ID", ruleSetId);
            row.set("MODIFICATION_TIME", System.currentTimeMillis());
            DataObject newSet = new WritableDataObject();
            newSet.addRow(row);
            CommonUtil.getPersistence().add(newSet);
        }
        else
        {
            Row row = sets.getFirstRow("DspRuleSets");
            row.set("MODIFICATION_TIME", System.currentTimeMillis());
            sets.updateRow(row);
            CommonUtil.getPersistence().update(sets);
        }
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspRules", "RULE_SET_ID"), ruleSetId, 0));
        int count = rules == null ? 0 : rules.length();
        if (count > 0)
        {
            DataObject ruleRows = new WritableDataObject();
            for (int i = 0; i < count; i++)
            {
                Row rule = new Row("DspRules");
                rule.set("RULE_SET_ID", ruleSetId);
                rule.set("RULE_VALUE", JSONObject.valueToString(rules.get(i)));
                ruleRows.addRow(rule);
                if (rule.get("RULE_ID") == null)
                {
                    rule.set("RULE_ID", nextId());
                }
            }
            CommonUtil.getPersistence().add(ruleRows);
        }
        LOGGER.log(Level.INFO, "Rule set {0} stored with {1} rule(s)", new Object[]{String.valueOf(ruleSetId), String.valueOf(count)});
    }

    private static Long nextId() throws Exception
    {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT NEXT VALUE FOR DSP_ID_SEQ"))
        {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
