/* Host stand-in: minimal replacement for the host's incident response runner; the responses mapped to the incident are looked up and each run is logged. Not the module's code. */
package com.manageengine.dsp.framework.component.incidents.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DspIncidentResponseManager
{
    private static final Logger LOGGER = Logger.getLogger(DspIncidentResponseManager.class.getName());
    private static final DspIncidentResponseManager INSTANCE = new DspIncidentResponseManager();

    public static DspIncidentResponseManager getInstance()
    {
        return INSTANCE;
    }

    /** Runs the responses of the event's incident ("IncidentId" of the event). */
    public void runResponsesForIncident(JSONObject incidentEvent, Row eventRow, Long moduleId, Long sourceId) throws Exception
    {
        if (!incidentEvent.has("IncidentId"))
        {
            LOGGER.log(Level.INFO, "Incident event without IncidentId; no response run: {0}", String.valueOf(incidentEvent));
            return;
        }
        runResponsesForIncident(incidentEvent.getLong("IncidentId"), eventRow, moduleId, sourceId);
    }

    /** Runs (logs) each response mapped to the incident in DspIncidentResponseMapping; returns quietly when there are none. */
    public void runResponsesForIncident(Long incidentId, Row eventRow, Long moduleId, Long sourceId) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DspIncidentResponseMapping"));
        query.addJoin(new Join("DspIncidentResponseMapping", "DspIncidentResponses", new String[]{"RESPONSE_ID"}, new String[]{"RESPONSE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("DspIncidentResponses", "DspIncidentResponseTypes", new String[]{"RESPONSE_TYPE_ID"}, new String[]{"RESPONSE_TYPE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DspIncidentResponseMapping", "INCIDENT_ID"), incidentId, 0));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Object endpoint = eventRow == null ? null : eventRow.get("ENDPOINT_NAME");
        int count = 0;
        Iterator<?> mappings = dataObject.getRows("DspIncidentResponseMapping");
        while (mappings.hasNext())
        {
            Row mapping = (Row) mappings.next();
            Long responseId = mapping.getLong("RESPONSE_ID");
            Object typeName = null;
            Row response = dataObject.getRow("DspIncidentResponses", new Criteria(Column.getColumn("DspIncidentResponses", "RESPONSE_ID"), responseId, 0));
            if (response != null && response.get("RESPONSE_TYPE_ID") != null)
            {
                Row type = dataObject.getRow("DspIncidentResponseTypes",
                        new Criteria(Column.getColumn("DspIncidentResponseTypes", "RESPONSE_TYPE_ID"), response.getLong("RESPONSE_TYPE_ID"), 0));
                typeName = type == null ? null : type.get("RESPONSE_TYPE_NAME");
            }
            count++;
            LOGGER.log(Level.INFO, "Response {0} ({1}) run for incident {2} of module {3}, source {4}, endpoint {5}",
                    new Object[]{String.valueOf(responseId), String.valueOf(typeName), String.valueOf(incidentId), String.valueOf(moduleId), String.valueOf(sourceId), String.valueOf(endpoint)});
        }
        if (count == 0)
        {
            LOGGER.log(Level.FINE, "Incident {0} has no response", String.valueOf(incidentId));
        }
    }
}
