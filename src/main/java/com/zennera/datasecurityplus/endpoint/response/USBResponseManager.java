/*
 * Pushes a USB unblock to one endpoint's agent, waits briefly for the agent to acknowledge it, and
 * records acknowledged requests in the response report table. A request first stores the endpoint,
 * action and device instance in fields of the single shared instance. It then checks the agent's
 * RPC and HTTP reachability, triggers a device configuration update, and pauses. After the pause
 * it tests whether endpointAgentUSBResponseHandler, called with the agent's reply, has set the
 * acknowledgement field meanwhile. The stored report rows can be read back keyed by response ID.
 */
package com.zennera.datasecurityplus.endpoint.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.agent.AgentManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.agent.AgentObject;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.manageengine.fileauditplus.constants.TechnicianActionsConstants;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class USBResponseManager {

    protected static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    private static volatile USBResponseManager instance = null;

    /**
     * Set to a non-null marker by endpointAgentUSBResponseHandler and cleared by
     * sendUSBUnBlockResponse. A non-null value after the wait is what counts as the agent's
     * acknowledgement.
     */
    private String usbUnBlockedResponse = null;
    /**
     * Written only through the static setUSBUnblockResponse, which sets it on the shared instance.
     */
    public boolean unBlockUsbResponse = false;
    /**
     * The endpoint of the pending unblock. It is reset to null when the RPC check fails.
     */
    public Long usbUnblockEndpointId = null;
    public String deviceInstance = null;
    /**
     * The unblock value of the latest request. It defaults to 2, the only value for which
     * deviceInstance is also stored.
     */
    public Long action = 2L;

    public static USBResponseManager getInstance() {
        if (instance == null) {
            synchronized (USBResponseManager.class) {
                if (instance == null) {
                    instance = new USBResponseManager();
                }
            }
        }
        return instance;
    }
    
    public static void setUSBUnblockResponse(boolean response){
        getInstance().unBlockUsbResponse=response;
    }
    
    /**
     * Synchronized so the fields are written together. deviceInstance is replaced only when action
     * is 2, so for any other action it keeps the device from an earlier request.
     */
    private synchronized void setUnBlockUSBResponse(Long endpointId,Long action,String deviceInstance){
        this.usbUnblockEndpointId=endpointId;
        this.action=action;
        if(action==2){
            this.deviceInstance=deviceInstance;
        }
    }
    
    /**
     * Returns a JSON object whose status is "Success" when the agent is reachable over HTTP and
     * acknowledged within the wait. The status is "Failure" when there was no acknowledgement or
     * an exception occurred, and "Httpfail" or "Rpcfail" when a reachability check failed. Without
     * both responseId and ENDPOINT_ID, it returns an empty object.
     */
    public JSONObject sendUSBUnBlockResponse(JSONObject jsonData, String userName) throws Exception {
        JSONObject returnJsonObject = new JSONObject();
        try {
            if (jsonData.has("responseId") && jsonData.has("ENDPOINT_ID")) {
                Long endpointID = jsonData.getLong("ENDPOINT_ID");
                String deviceInstance=null;
                if (jsonData.has("DeviceInstance")) {
                    deviceInstance = jsonData.getString("DeviceInstance");
            }
                // A reply that came after an earlier request's wait does not count for this one.
                usbUnBlockedResponse = null;
                // usbUnBlockValue is read with getLong, so if it is absent an exception is thrown
                // and the result becomes "Failure".
                setUnBlockUSBResponse(endpointID,jsonData.getLong("usbUnBlockValue"),deviceInstance);
                HashSet<Long> ids = new HashSet<>();
                ids.add(endpointID);
                // Reachability is tested before the configuration push, but the push and the pause
                // below run whatever the status is.
                Long status = testCommunication(endpointID);
                EndpointManager.getInstance().updateConfigurationInEndpoint(ids, ConfigurationType.DEVICES);
                // A single fixed 5-second wait with no polling. A reply that reaches the handler
                // later is not seen, and the request reports Failure.
                Thread.sleep(5000);
                if (status.equals(TechnicianActionsConstants.HTTP)) {
                    if (usbUnBlockedResponse != null) {
                        // Only an acknowledged request is stored, with the current time in
                        // milliseconds and the requesting user name.
                        EndpointManager.addUsbResponseRow(jsonData.getLong("responseId"), String.valueOf(endpointID), System.currentTimeMillis(), jsonData.getLong("usbUnBlockValue"), userName);
                        returnJsonObject.put("status", "Success");
                        // Clearing the marker again keeps this acknowledgement from being counted
                        // for a later request.
                        usbUnBlockedResponse = null;
                    } else {
                        returnJsonObject.put("status", "Failure");
                        returnJsonObject.put("MESSAGE", "dsp.endpoint.response.usb_unblock_failure_msg1");
                    }
                } else if (status.equals(TechnicianActionsConstants.HTTP_FAIL)) {
                    returnJsonObject.put("status", "Httpfail");
                } else if (status.equals(TechnicianActionsConstants.RPC_FAIL)) {
                    returnJsonObject.put("status", "Rpcfail");
                    usbUnblockEndpointId = null;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception from sendUSBUnBlockResponse() : " + e);
            returnJsonObject.put("status", "Failure");
            String expMsg = e.getMessage();
            // For agent lookup errors, the text after the message's first hyphen is returned as
            // AgentID. For example, "Agent object not found-12" gives "12".
            if (expMsg != null && expMsg.contains("Agent object not found")) {
                returnJsonObject.put("MESSAGE", "fap.common.agent_object_not_found");
                returnJsonObject.put("AgentID", expMsg.substring(expMsg.indexOf("-") + 1));
            }
        }
        return returnJsonObject;
    }

    public void endpointAgentUSBResponseHandler(InputStream in) {
        try {
            // The marker is set before the stream is read, so the reply counts even if reading the
            // body fails. The body is read only to be logged.
            usbUnBlockedResponse = "USBUnBlockResponse Received";
            logger.log(Level.INFO, "USB UNBlock Response from Agent : " + usbUnBlockedResponse + "  IO : " + IOUtils.toString(in));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception from endpointAgentUSBResponseHandler() : " + e);
        }
    }

    /**
     * Finds the agent for an endpoint by joining endpoint details to agent MSI details on
     * OBJECT_GUID. It returns null when nothing matches, and the first agent row's ID when several
     * match.
     */
    private static Long getAgentID(Long endpointId) throws DataAccessException {
        Long agentID = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspEndpointDetails"));
        Criteria criteria = new Criteria(Column.getColumn("DspEndpointDetails", "ENDPOINT_ID"), endpointId, QueryConstants.EQUAL);
        Join innerJoin = new Join("DspEndpointDetails", "DspAgentMSIDetails",
                new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
        selectQuery.setCriteria(criteria);
        selectQuery.addJoin(innerJoin);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = Objects.requireNonNull(CommonUtil.getPersistence()).get(selectQuery);
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("DspAgentMSIDetails");
            agentID = (Long) row.get("AGENT_MSI_ID");
        }
        return agentID;
    }

    /**
     * Any exception during the RPC health check is logged and counted as unreachable.
     */
    private static boolean checkRPC(AgentObject agentObject) {
        Boolean communicationStatus = Boolean.FALSE;
        try {
            communicationStatus = agentObject.checkRPCHealth();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkRPC when unblock USB : " + e);
        }
        return communicationStatus;
    }

    /**
     * Starts an HTTP health check, then polls its status up to 3 times, 5 seconds apart, stopping
     * at the first true. The loop always runs at least once, so checkHTTPHealth's own result is
     * replaced by the first poll. At worst the caller is blocked for about 15 seconds.
     */
    private static boolean checkHTTP(AgentObject agentObject) {
        Boolean communicationStatus = Boolean.FALSE;
        try {
            communicationStatus = agentObject.checkHTTPHealth();
            int count = 3;
            while (count-- > 0) {
                Thread.sleep(5000);
                communicationStatus = (Boolean) agentObject.getHttpHealthStatus().get("status");
                if (communicationStatus) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkHTTP when unblock USB : " + e);
        }
        return communicationStatus;
    }

    /**
     * Maps the two checks to a status code. An RPC failure gives RPC_FAIL without trying HTTP; RPC
     * up with HTTP down gives HTTP_FAIL; both up gives HTTP.
     */
    private Long testCommunication(Long endpointId) throws Exception {
        AgentObject agentObject = AgentManager.getInstance().getAgentObject(getAgentID(endpointId));
        if (checkRPC(agentObject)) {
            if (checkHTTP(agentObject)) {
                return TechnicianActionsConstants.HTTP;
            }
            return TechnicianActionsConstants.HTTP_FAIL;
        }
        return TechnicianActionsConstants.RPC_FAIL;
    }
    
    /**
     * Loads every row of the USB unblock response report, keyed by RESPONSE_ID as a string, so a
     * duplicate ID keeps the last row read. A database error is logged, and whatever was collected
     * so far is returned, possibly an empty map.
     */
    public HashMap<String, Row> getUSBUnblockResponseTableInfo() {
        HashMap<String, Row> USBUnblockResponseRows = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DspUsbUnBlockResponseReport"));
            query.addSelectColumn(Column.getColumn("DspUsbUnBlockResponseReport", "*"));
            DataObject responseReportObject = Objects.requireNonNull(CommonUtil.getPersistence()).get(query);
            for (Iterator<?> iterator = responseReportObject.getRows("DspUsbUnBlockResponseReport"); iterator.hasNext();) {
                Row tableInfoRow = (Row) iterator.next();
                Long id = (Long) tableInfoRow.get("RESPONSE_ID");
                USBUnblockResponseRows.put(String.valueOf(id), tableInfoRow);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Get usb unblock response TABLE Info Error", e);
        }
        return USBUnblockResponseRows;
    }
}
