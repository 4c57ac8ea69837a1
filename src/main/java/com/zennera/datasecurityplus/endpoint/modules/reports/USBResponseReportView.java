package com.zennera.datasecurityplus.endpoint.modules.reports;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.utils.FrameworkTableUtil;
import com.zennera.datasecurityplus.endpoint.response.USBResponseManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Response report view that adds USB unblock details to each row.
 */
public class USBResponseReportView extends EndpointReportView {


    public USBResponseReportView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    @Override
    protected HashMap<String, Object> getReportData(HashMap<String, Object> customCriteria) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap<String, Row> usbUnblockResponseRows = USBResponseManager.getInstance().getUSBUnblockResponseTableInfo();
        // The count query result is returned even when there are no rows, so the paging data stays
        // intact.
        HashMap<String,Object> returnHashMap = getQueryManager().getTableDataWithCount(customCriteria, FrameworkTableUtil.getColumeNameList(getColumnNameAsList(customCriteria)));
        ArrayList reportList = (ArrayList) returnHashMap.get("reportList");
        if (reportList == null || reportList.size() == 0) {
             return returnHashMap;
        }
        for (int index = 0; index < reportList.size(); index++) {
            HashMap<String, Object> reportListMap = (HashMap<String, Object>) reportList.get(index);
            // Rows that already have an unblock response get its details and RESPONSE_ACTION
            // "false". All others get "true", so the respond link shows only for rows not yet
            // handled.
            // The map is keyed by the response ID as a string; the report row holds it as a number.
            if (usbUnblockResponseRows.containsKey(String.valueOf(reportListMap.get("RESPONSE_ID")))) {
                Row row = usbUnblockResponseRows.get(String.valueOf(reportListMap.get("RESPONSE_ID")));
                reportListMap.put("RESPONSE_ACTION", "false");//For hiding respond link in response report
                reportListMap.put("UNBLOCKED_BY", row.get("UNBLOCKED_BY"));
                // The stored status is a resource key and is shown translated.
                reportListMap.put("USB_UNBLOCK_RESPONSE_STATUS", rb.getString((String) row.get("USB_UNBLOCK_RESPONSE_STATUS")));
                reportListMap.put("USB_UNBLOCKED_TIME", row.get("USB_UNBLOCKED_TIME"));
            } else {
                reportListMap.put("RESPONSE_ACTION", "true");
            }
        }
    return returnHashMap;
    }

}
