/*
 * Records a usage-tracker feature click when an endpoint report is opened or exported. A lazily
 * built singleton loads two lookup tables once: one from tracker click rows of the report/alert
 * group type and one from rows of the export group type, each keyed by the row's UVH value and
 * compared against report IDs. For each request whose URL matches the report or export path, the
 * DATA_OBJECT parameter is resolved to a report view. Its report ID then picks the feature to
 * count from the matching table.
 */
package com.zennera.datasecurityplus.endpoint.object.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.dsp.framework.component.metracker.DspMeTrackerManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.metracker.DspMeTracker;
import com.manageengine.dsp.framework.objects.metracker.DspMeTrackerClickObject;
import com.zennera.datasecurityplus.endpoint.modules.reports.EndpointReportView;
import com.zennera.datasecurityplus.endpoint.modules.reports.EndpointReportViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EndpointMETracker implements DspMeTracker {
    
    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile EndpointMETracker instance = null;
    
    private static final Long MODULE_ID = 4L;
    private static final Long REPORTS_ALERTS_GROUP_TYPE = 525252L;
    private static final Long EXPORTS_GROUP_TYPE = 535353L;
    /**
     * These maps are filled only by initialize, which the private constructor runs once. Both maps
     * are created before any loading, so if loading fails part way they stay empty or partly
     * filled, and lookups just find no feature.
     */
    private static HashMap<Long, Long> reportsFeatureIdMap;
    private static HashMap<Long, Long> exportsFeatureIdMap;
    
    public static EndpointMETracker getInstance() {
        if (instance == null) {
            synchronized (EndpointMETracker.class) {
                if (instance == null) {
                    instance = new EndpointMETracker();
                }
            }
        }
        return instance;
    }
    
    private EndpointMETracker() {
        initialize();
    }
    
    private void initialize() {
        try {
            LOGGER.log(Level.INFO, "Initialing Endpoint METracker...");
            reportsFeatureIdMap = new HashMap<>();
            exportsFeatureIdMap = new HashMap<>();
            // Each map holds only the click rows of this module whose GROUP_TYPE matches its
            // criteria. A later row with the same UVH value replaces an earlier one.
            ArrayList<DspMeTrackerClickObject> clickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, reportsCriteria());
            for (DspMeTrackerClickObject obj : clickList) {
                reportsFeatureIdMap.put(obj.getUvhValue(), obj.getFeatureID());
            }
            clickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID, exportsCriteria());
            for (DspMeTrackerClickObject obj : clickList) {
                exportsFeatureIdMap.put(obj.getUvhValue(), obj.getFeatureID());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing ME Tracker Id(s) For Endpoint module ", e);
        }
    }
    
    @Override
    public void updateUrlsWithParams(HttpServletRequest servletRequest) {
        String url = DspMeTrackerManager.getURLString(servletRequest);
        // These are plain substring checks on the full URL. The first path uses the reports table
        // and the second the exports table; any other URL records nothing.
        if (url.contains("endpoint/reports/getReports")) {
            updateClicksWithViewID(url, servletRequest, Boolean.TRUE);
        } else if (url.contains("endpoint/reports/exportEnpAuditReport")) {
            updateClicksWithViewID(url, servletRequest, Boolean.FALSE);
        }
    }
    
    /**
     * A missing or malformed DATA_OBJECT, or a view that cannot be resolved, is logged and leaves
     * reportID null, so no click is recorded and the request itself is not failed by tracking.
     */
    private static void updateClicksWithViewID(String url, HttpServletRequest servletRequest, Boolean isReport) {
        Long reportID = null;
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(servletRequest.getParameter("DATA_OBJECT"));
            EndpointReportView reportView = EndpointReportViewManager.getInstance().getReportview(jsonData);
            reportID = reportView.getReportID();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Url : {0} || JsonData : {1} ", new Object[]{url, jsonData});
            LOGGER.log(Level.SEVERE, "Exception while updateClicksWithViewID For Endpoint module ", e);
        }
        if (reportID == null) {
            return;
        }
        Long featureId = null;
        // isReport selects the table. For example, report ID 7 counts its reports-table feature
        // for getReports, while an export of the same report counts the exports-table feature, and
        // only if 7 is present there.
        if (isReport) {
            if (reportsFeatureIdMap.containsKey(reportID)) {
                featureId = reportsFeatureIdMap.get(reportID);
            }
        } else {
            if (exportsFeatureIdMap.containsKey(reportID)) {
                featureId = exportsFeatureIdMap.get(reportID);
            }
        }
        // A report ID with no mapped feature is skipped without logging.
        if (featureId != null) {
            DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, featureId);
        }
    }
    
    private static Criteria reportsCriteria() {
        // Both criteria filter DspMETrackerClicks on GROUP_TYPE and differ only in the group-type
        // constant.
        return new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), REPORTS_ALERTS_GROUP_TYPE, QueryConstants.EQUAL);
    }
    
    private static Criteria exportsCriteria() {
        return new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), EXPORTS_GROUP_TYPE, QueryConstants.EQUAL);
    }
    
}
