/*
 * Finds and repairs endpoint rows in DspEndpointDetails whose agent is missing. isUpdateRequired
 * compares the number of endpoint rows with the number of DspAgentMSIDetails rows for those
 * endpoints' source IDs. addMissingWorkstation walks the endpoint rows, configures an agent for
 * each GUID the agent manager has no object for, and writes the new agent id back into the row.
 */
package com.zennera.datasecurityplus.endpoint.modules.endpoint;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.component.agent.AgentManagerUtil;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkstationMissingFix {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private static volatile WorkstationMissingFix instance = null;

    public static WorkstationMissingFix getInstance () {

        if (instance == null) {
            synchronized (WorkstationMissingFix.class) {
                if (instance == null) {
                    instance = new WorkstationMissingFix();
                }
            }
        }

        return instance;
    }

    public boolean isUpdateRequired() {

        logger.log(Level.INFO, "Inside isUpdateRequired()");
        // Collects the SOURCE_ID of every endpoint row; if the read fails, the set stays empty,
        // the stack trace is only printed and the counts below still run.
        HashSet<Long> sourceIDs = new HashSet<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("DspEndpointDetails"));
            // ENDPOINT_ID is not null
            selectQuery.setCriteria(new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), null, QueryConstants.NOT_EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
            DataObject configEptDO = CommonUtil.getPersistence().get(selectQuery);
            Iterator configEptIterator = configEptDO.getRows("DspEndpointDetails");
            while (configEptIterator.hasNext()) {
                Row r = (Row) configEptIterator.next();
                sourceIDs.add(r.getLong("SOURCE_ID"));
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
        Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), null, QueryConstants.NOT_EQUAL);
        sq.setCriteria(criteria);
        // Counts the same rows read above: every endpoint row with an ENDPOINT_ID.
        sq.addSelectColumn(Column.getColumn(null, "*").count());
        int endpointCount = QueryUtil.getCount(sq);
        SelectQuery agentQuery = new SelectQueryImpl(Table.getTable("DspAgentMSIDetails"));
        // Only agent rows whose SOURCE_ID belongs to some endpoint are counted. For example, 5
        // endpoint rows with source IDs {1, 2} and 4 agent rows with SOURCE_ID 1 or 2 give 5
        // against 4, so an update is required.
        criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "SOURCE_ID"), sourceIDs.toArray(), QueryConstants.IN);
        agentQuery.setCriteria(criteria);
        agentQuery.addSelectColumn(Column.getColumn("DspAgentMSIDetails", "*").count());
        int agentCount = QueryUtil.getCount(agentQuery);

        // Any mismatch returns true, including more agent rows than endpoint rows.
        if(endpointCount == agentCount)
            return false;
        else
            return true;
    }

    /**
     * For each endpoint row whose GUID has no AgentObject but does pass checkGUIDExist, configures
     * an agent under EndpointConstants.MODULE_ID and stores its id as the endpoint's AGENT_ID. It
     * does not call isUpdateRequired itself.
     */
    public void addMissingWorkstation() {

        logger.log(Level.INFO, "Inside WorkstationMissingFixThread.run()");
        try {

            logger.log(Level.INFO, "Inside isUpdateRequired() : True");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
            Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), null, QueryConstants.NOT_EQUAL);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
            DataObject dObj = CommonUtil.getPersistence().get(sq);

            // Every endpoint row is checked on its own, and the whole DataObject is written back
            // after each row that is repaired.
            Iterator<Row> iter = dObj.getRows("DspEndpointDetails");
            while (iter.hasNext()) {
                Row endpointRow = iter.next();
                String objectGuid = (String) endpointRow.get("OBJECT_GUID");
                // A non-null AgentObject means the agent already exists, so the row is skipped.
                AgentObject aObj = AgentManager.getInstance().getAgentObject(objectGuid);
                if (aObj == null) {
                    logger.log(Level.INFO, "Inside AObject Null");
                    // A GUID that fails checkGUIDExist is skipped without a log entry.
                    if (AgentManagerUtil.checkGUIDExist(objectGuid)) {
                        logger.log(Level.INFO, "Inside Run(), Before Configure Agent...");
                        // configureAgent's return value is stored as AGENT_ID, and updateRow marks
                        // the changed row so that the update call below writes it.
                        endpointRow.set("AGENT_ID", AgentManager.getInstance().configureAgent(objectGuid, EndpointConstants.MODULE_ID, Boolean.TRUE));
                        dObj.updateRow(endpointRow);
                        CommonUtil.getPersistence().update(dObj);
                        // The configured computers list is refreshed after every repaired row, not
                        // once at the end.
                        EndpointManager.getInstance().updateConfiguredComputersList(false);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception ends the pass: rows repaired before it are already saved, and the
            // later rows are not visited.
            logger.log(Level.SEVERE, "Exception from Workstation missing run(), {0}", e);
        }
    }
}
