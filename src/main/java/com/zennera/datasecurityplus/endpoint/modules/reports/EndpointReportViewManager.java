/*
 * Caches endpoint report view objects and serves report metadata, input data, view results and
 * exports through them. The views are loaded from DspReportViews and its joined graph, table,
 * popup, rule-set and input tables, and each is created by reflection from its stored class name.
 * One lazily created instance holds the cache in a static map keyed by view id. getReportDetails
 * resolves a report id, groups its view ids by return type and reads each view's details from the
 * cache. getViewResult and exportView fetch a cached view, set the requesting user on it, hand the
 * work to the view and then write an internal auditing entry.
 */
package com.zennera.datasecurityplus.endpoint.modules.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.fileaudit.component.reports.FileAuditReportViewUtil;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.component.incidents.DspProfileTypesHandler;
import com.manageengine.dsp.framework.component.reports.DashBoardInputManager;
import com.manageengine.dsp.framework.component.reports.InputManager;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.constants.ReportViewConstants;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.manageengine.fileauditplus.constants.AuditingModuleConstants;
import com.manageengine.fileauditplus.constants.TechnicianActionsConstants;
import com.manageengine.fileauditplus.objects.internalauditing.InternalAuditing;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndpointReportViewManager {

    /**
     * Volatile is required by the double-checked locking in getInstance, so a thread that sees a
     * non-null instance also sees its constructor's work, including the filled view map.
     */
    private static volatile EndpointReportViewManager instance = null;
    /**
     * Maps REPORT_VIEW_ID to its view object; a value can be null when the view class could not be
     * created. It is static but only assigned by the instance, and each reload replaces the whole
     * map.
     */
    private static HashMap<Long, EndpointReportView> allViewsClassMap = null;
    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Computed once when the class loads; if that fails it keeps the long default 0, and
     * getViewInputData then reports 0 as USB_RESPONSE_REPORT.
     */
    private static long usbResponseReportId;

    static {
        try {
            // Runs once per class load; an exception is only logged, so class loading never fails
            // because of this lookup.
            usbResponseReportId = EndpointReportViewUtil.getUsbResponseReportIdForDefReport();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while initializing the usb response report id for default report -> {0}", e);
        }
    }

    /**
     * The first caller runs the constructor, which queries the database for every view, so that
     * call carries the full load cost.
     */
    public static EndpointReportViewManager getInstance() {
        if (instance == null) {
            synchronized (EndpointReportViewManager.class) {
                if (instance == null) {
                    instance = new EndpointReportViewManager();
                }
            }
        }
        return instance;
    }

    private EndpointReportViewManager() {
        loadAllViews();
    }

    /**
     * Called from the constructor and from the synchronized getReportView lookup on an unknown id;
     * any exception is logged and swallowed, leaving whatever views were already put into the new
     * map.
     */
    private void loadAllViews() {
        try {
            allViewsClassMap = new HashMap<>();

            JSONArray viewList = getAllViewDetails();
            if (viewList != null) {
                int len = viewList.length();
                for (int index = 0; index < len; index++) {
                    JSONObject viewObject = viewList.getJSONObject(index);

                    // org.json drops keys whose value is null, so a view row with no CLASS_NAME
                    // makes get throw here, which ends the loop and skips every later view.
                    String className = viewObject.get("CLASS_NAME").toString();
                    Long viewId = viewObject.getLong("REPORT_VIEW_ID");
                    // A later entry with the same view id replaces the earlier one, and a failed
                    // class load still stores a null value under the id.
                    allViewsClassMap.put(viewId, loadReportViewClass(className, viewObject));

                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while initializing the view ->", e);
        }

    }

    /**
     * Runs a single query that joins every table the views need, then builds one JSON object per
     * DspReportViews row from that result without further queries. Rows come only from reports
     * matching the criterion on REPORT_DISPLAY_NAME; an empty result gives an empty array, never
     * null.
     */
    public static JSONArray getAllViewDetails() throws Exception {
        JSONArray allViewList = new JSONArray();

        Join join = new Join("DspReportViews", "DspReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        Join viewjoin = new Join("DspReportViews", "DspReportViewsGraph", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join tableJoin = new Join("DspReportViews", "DspReportViewsTable", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join ruleSetJoin = new Join("DspReportViews", "DspReportViewRuleSetMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join popupViewjoin = new Join("DspReportViews", "DspReportViewsPopupView", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join reportInputMapjoin = new Join("DspReportViews", "DspReportViewInputMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        // This join starts from DspReportViewInputMapping rather than DspReportViews, so input
        // rows reach a view only through its mapping rows.
        Join reportInputjoin = new Join("DspReportViewInputMapping", "DspReportViewInputs", new String[]{"REPORT_INPUT_ID"}, new String[]{"REPORT_INPUT_ID"}, Join.LEFT_JOIN);

        // Selecting "*" across the joins makes the DataObject hold rows of each joined table,
        // which the lookups below read back by criteria.
        Column column = Column.getColumn(null, "*");
        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("DspReports", "REPORT_DISPLAY_NAME"), "dsp.endpoint", 12);
        sq.addJoin(viewjoin);
        sq.addJoin(tableJoin);
        sq.addJoin(ruleSetJoin);
        sq.addJoin(popupViewjoin);
        sq.addJoin(reportInputMapjoin);
        sq.addJoin(reportInputjoin);
        sq.addSelectColumn(column);
        sq.setCriteria(crit);
        // Logs the generated SQL at INFO level on every call, including each cache reload.
        logger.log(Level.INFO, "EndpointReportViewManager : getAllViewDetails : query {0}", RelationalAPI.getInstance().getSelectSQL((Query) sq));
        DataObject dObj = CommonUtil.getPersistence().get(sq);

        if (!dObj.isEmpty()) {
            Iterator<?> iter = dObj.getRows("DspReportViews");
            while (iter.hasNext()) {
                JSONObject viewDetailMap = new JSONObject();
                Row row = (Row) iter.next();
                // A null column value here removes the key from the JSON object instead of storing
                // null, so absent values are simply missing keys.
                viewDetailMap.put("REPORT_VIEW_ID", row.get("REPORT_VIEW_ID"));
                viewDetailMap.put("REPORT_VIEW_NAME", row.get("REPORT_VIEW_NAME"));
                viewDetailMap.put("REPORT_VIEW_DISPLAY_NAME", row.get("REPORT_VIEW_DISPLAY_NAME"));
                viewDetailMap.put("CLASS_NAME", row.get("CLASS_NAME"));
                viewDetailMap.put("CV_ID", row.get("CV_ID"));
                viewDetailMap.put("IS_CUSTOM_VIEW", row.get("IS_CUSTOM_VIEW"));
                viewDetailMap.put("DESCRIPTION", row.get("DESCRIPTION"));
                viewDetailMap.put("GROUP_BY", row.get("GROUP_BY"));
                viewDetailMap.put("PRIORITY", row.get("PRIORITY"));
                viewDetailMap.put("REPORT_ID", row.get("REPORT_ID"));
                viewDetailMap.put("RETURN_TYPE", row.get("RETURN_TYPE"));

                // The criterion is reused for each related table to pick that table's rows for the
                // current view id out of the same DataObject.
                Criteria criteria = new Criteria(Column.getColumn("DspReportViewsGraph", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Row graphRow = dObj.getRow("DspReportViewsGraph", criteria);

                if (graphRow != null) {
                    viewDetailMap.put("GRAPH_ID", graphRow.get("GRAPH_ID"));
                    // When a view has both a graph row and a table row, the table row's
                    // IS_DEFAULT_VIEW is put later and wins.
                    viewDetailMap.put("IS_DEFAULT_VIEW", graphRow.get("IS_DEFAULT_VIEW"));
                }

                criteria = new Criteria(Column.getColumn("DspReportViewsTable", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Row tableRow = dObj.getRow("DspReportViewsTable", criteria);

                if (tableRow != null) {
                    viewDetailMap.put("TABLE_ID", tableRow.get("TABLE_ID"));
                    viewDetailMap.put("IS_DEFAULT_VIEW", tableRow.get("IS_DEFAULT_VIEW"));
                }

                criteria = new Criteria(Column.getColumn("DspReportViewsPopupView", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Row popupViewRow = dObj.getRow("DspReportViewsPopupView", criteria);

                if (popupViewRow != null) {
                    viewDetailMap.put("POPUP_VIEW_ID", popupViewRow.get("POPUP_VIEW_ID"));
                }

                criteria = new Criteria(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                // A view can map to several inputs; their INPUT_TYPE values are collected in
                // iteration order, and a mapping whose input row is not found adds nothing.
                Iterator<?> reportInputIter = dObj.getRows("DspReportViewInputMapping", criteria);
                JSONArray reportInput = new JSONArray();
                while (reportInputIter.hasNext()) {
                    Row reportInputMapRow = (Row) reportInputIter.next();

                    criteria = new Criteria(Column.getColumn("DspReportViewInputs", "REPORT_INPUT_ID"), reportInputMapRow.get("REPORT_INPUT_ID"), QueryConstants.EQUAL);
                    Row reportInputRow = dObj.getRow("DspReportViewInputs", criteria);

                    if (reportInputRow != null) {
                        reportInput.put(reportInputRow.get("INPUT_TYPE"));
                    }
                }

                if (reportInput != null) {
                    // REPORT_INPUT_LIST is put for every view, as an empty array when the view has
                    // no inputs.
                    viewDetailMap.put("REPORT_INPUT_LIST", reportInput);
                }

                criteria = new Criteria(Column.getColumn("DspReportViewRuleSetMapping", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                // Only one rule-set row is read per view, even if several mappings exist.
                Row ruleSetRow = dObj.getRow("DspReportViewRuleSetMapping", criteria);
                if (ruleSetRow != null) {
                    viewDetailMap.put("RULE_SET_ID", ruleSetRow.get("RULE_SET_ID"));
                }

                criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), row.get("REPORT_ID"), QueryConstants.EQUAL);
                Row reportRow = dObj.getRow("DspReports", criteria);
                if (reportRow != null) {
                    viewDetailMap.put("REPORT_DISPLAY_NAME", reportRow.get("REPORT_DISPLAY_NAME"));
                    viewDetailMap.put("REPORT_NAME", reportRow.get("REPORT_NAME"));
                    // The report's DESCRIPTION overwrites the view's own DESCRIPTION put earlier
                    // whenever the report row is found, which the inner join leads to expect.
                    viewDetailMap.put("DESCRIPTION", reportRow.get("DESCRIPTION"));
                }
                allViewList.put(viewDetailMap);
            }
        }
        return allViewList;
    }

    /**
     * Takes the first public constructor reported by getConstructors and passes the view's JSON
     * object to it, so view classes need a public constructor accepting that object. Any failure
     * prints the stack trace and returns null. Because the null is still stored under the id,
     * containsKey stays true and a later lookup does not reload it.
     */
    private static EndpointReportView loadReportViewClass(String className, JSONObject dataMap) {
        try {
            Class<?> cl = Class.forName(className);
            Constructor<?> c = cl.getConstructors()[0];
            return (EndpointReportView) c.newInstance(dataMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private synchronized EndpointReportView getReportView(Long viewID) {

        // A null id never triggers a reload; it goes straight to the map lookup. Synchronized, so
        // no caller reads the map while a reload replaces and refills it.
        if (viewID != null && !allViewsClassMap.containsKey(viewID)) {
            // Unknown view id: reload all views in case it was added after startup
            loadAllViews();
        }
        return allViewsClassMap.get(viewID);
    }

    public synchronized EndpointReportView getReportView(Long viewID, Long userID) {
        EndpointReportView reportView = getReportView(viewID);
        // Views are cached and shared by all callers, so this sets the user on the one shared
        // instance; this and the methods below that use the view are synchronized, so a request
        // keeps its own user until it is done. A null view from the lookup throws here.
        reportView.setUserID(userID);
        return reportView;
    }

    /**
     * Resolves the report id in one of two ways, then builds the graph, table and plain view lists
     * and the input map for that report. With isAlert true, REPORT_ID holds a profile type id,
     * which is mapped through DspEndpointReportCategoryMapping for one fixed category. Otherwise a
     * value containing "DspReports" is resolved as a named key, and any other value is parsed as a
     * number, so "42" gives 42.
     */
    public JSONObject getReportDetails(JSONObject jsonData) throws Exception {

        JSONObject reportInfo = new JSONObject();
        Long reportID = null;

        if (jsonData.has("isAlert") && jsonData.getBoolean("isAlert")) {

            Long profileTypeId = jsonData.getLong("REPORT_ID");
            Long categoryId = DBObjectUtil.getUVHValues("DspEndpointReportCategories", "DspEndpointReportCategories:CATEGORY_ID:DEP_6");

            Criteria profileTypeCriteria = new Criteria(Column.getColumn("DspEndpointReportCategoryMapping", "PROFILE_TYPE_ID"), profileTypeId, QueryConstants.EQUAL);
            Criteria categoryCriteria = new Criteria(Column.getColumn("DspEndpointReportCategoryMapping", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            Criteria c = profileTypeCriteria.and(categoryCriteria);

            DataObject dataObject = CommonUtil.getPersistence().get("DspEndpointReportCategoryMapping", c);
            // The first mapping row for the profile type and category pair supplies the report id.
            Row r = dataObject.getRow("DspEndpointReportCategoryMapping");
            reportID = (Long) r.get("REPORT_ID");

        } else {
            String reportIdString = jsonData.get("REPORT_ID").toString();
            if (reportIdString.contains("DspReports")) {
                reportID = DBObjectUtil.getUVHValues("DspReports", reportIdString);
            } else {
                reportID = Long.parseLong(reportIdString);
            }
        }
        logger.log(Level.INFO, "EndpointReportViewManager : getReportDetails : reportID {0}", reportID);
        // For a report with views, the result holds four arrays; every view id appears in exactly
        // one of the first three and also in allViewIDs.
        JSONObject viewIDsDetail = getViewIdForReports(reportID);
        logger.log(Level.INFO, "EndpointReportViewManager : getReportDetails : viewIDsDetail {0}", viewIDsDetail);
        if (viewIDsDetail != null) {
            JSONArray viewArray = viewIDsDetail.getJSONArray("graphViewIDs");
            // Each lookup goes through the cache, so a view id not yet loaded triggers a full
            // reload.
            reportInfo.put("GRAPH_VIEW", getViewDetails(viewArray));

            viewArray = viewIDsDetail.getJSONArray("tableViewIDs");
            reportInfo.put("TABLE_VIEW", getViewDetails(viewArray));

            viewArray = viewIDsDetail.getJSONArray("plainViewIDs");
            reportInfo.put("PLAIN_VIEW", getViewDetails(viewArray));

            viewArray = viewIDsDetail.getJSONArray("allViewIDs");
            reportInfo.put("REPORT_INPUT_MAP", getViewInputs(viewArray));

            // In demo mode, every view input that has a TIME_PERIOD gets its SET_ID set to
            // "SET_2". A failure is only logged, so the details are still returned.
            try {
                if (CommonUtil.isDemo() && reportInfo.has("REPORT_INPUT_MAP")) {
                    JSONObject reportInputMap = reportInfo.getJSONObject("REPORT_INPUT_MAP");
                    Iterator<String> keys = reportInputMap.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (reportInputMap.get(key) instanceof JSONObject) {
                            JSONObject temp = reportInputMap.getJSONObject(key);
                            if (temp.has("TIME_PERIOD")) {
                                JSONObject timeMap = temp.getJSONObject("TIME_PERIOD");
                                timeMap.put("SET_ID", "SET_2");
                            }
                        }
                    }

                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while handling Demo Report Input Map : "+ e);
            }

        }
        return reportInfo;
    }

    /**
     * Reads the report's views sorted on PRIORITY and splits their ids by RETURN_TYPE, keeping
     * that order in each array. For example, rows with graph, table and any other return type go
     * to graphViewIDs, tableViewIDs and plainViewIDs, and all three go to allViewIDs. No rows give
     * an empty object.
     */
    private JSONObject getViewIdForReports(Long reportID) throws Exception {
        JSONObject reportViewDetails = new JSONObject();
        JSONArray viewIdsForGraph = new JSONArray();
        JSONArray viewIdsForTable = new JSONArray();
        JSONArray viewIdsForPlain = new JSONArray();
        JSONArray allViewIds = new JSONArray();

        Criteria criteria = new Criteria(Column.getColumn("DspReportViews", "REPORT_ID"), reportID, QueryConstants.EQUAL);

        Column column = Column.getColumn(null, "*");

        SortColumn sortColumn = new SortColumn(Column.getColumn("DspReportViews", "PRIORITY"), Boolean.TRUE.booleanValue());
        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addSelectColumn(column);
        sq.addSortColumn(sortColumn);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);

        if (!dObj.isEmpty()) {
            Iterator<?> rows = dObj.getRows("DspReportViews");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
                    viewIdsForGraph.put(row.get("REPORT_VIEW_ID"));
                } else if (row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
                    viewIdsForTable.put(row.get("REPORT_VIEW_ID"));
                } else {
                    viewIdsForPlain.put(row.get("REPORT_VIEW_ID"));
                }
                allViewIds.put(row.get("REPORT_VIEW_ID"));

            }

            reportViewDetails.put("graphViewIDs", viewIdsForGraph);
            reportViewDetails.put("tableViewIDs", viewIdsForTable);
            reportViewDetails.put("plainViewIDs", viewIdsForPlain);
            reportViewDetails.put("allViewIDs", allViewIds);
        }

        return reportViewDetails;
    }

    /**
     * Keys the result by the view id as a string, so view 101 gives the key "101" with that view's
     * input list map; a null array gives an empty object.
     */
    private JSONObject getViewInputs(JSONArray viewArray) throws JSONException, Exception {
        JSONObject viewInputdetails = new JSONObject();

        if (viewArray != null) {
            for (int index = 0; index < viewArray.length(); index++) {
                viewInputdetails.put(viewArray.get(index).toString(), InputManager.getReportInputListMap(viewArray.getLong(index), null));
            }
        }
        return viewInputdetails;
    }

    /**
     * Uses the private lookup, so no user id is set on the views. Any exception, including a null
     * view, stops the loop and returns the details collected so far.
     */
    private JSONArray getViewDetails(JSONArray viewIDs) throws JSONException {
        JSONArray viewDetailsArray = new JSONArray();

        try {
            if (viewIDs != null) {
                for (int index = 0; index < viewIDs.length(); index++) {
                    EndpointReportView reportView = getReportView(viewIDs.getLong(index));
                    JSONObject viewDetail = new JSONObject();
                    viewDetail.put("OBJECT_ID", reportView.getViewID());
                    viewDetail.put("OBJECT_NAME", reportView.getViewName());
                    viewDetail.put("RETURN_TYPE", reportView.getViewReturnType());
                    viewDetail.put("IS_DEFAULT_VIEW", reportView.getIsDefaultView());
                    viewDetail.put("REPORT_DISPLAY_NAME", reportView.getReportDisplayName());
                    viewDetailsArray.put(viewDetail);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : {0}", e);
        }
        return viewDetailsArray;
    }

    /**
     * Collects the inputs needed to render a tab: time periods, the default report and category
     * list for the tab's priority-1 sub tab, the USB response report id and the endpoint profile
     * types. TAB_ID is a named key resolved to a tab id before the sub tab is found.
     */
    public JSONObject getViewInputData(JSONObject jsonData, AdventNetResourceBundle rb) throws Exception {

        JSONObject inputDetails = new JSONObject();

        HashMap<Long, String> profileTypesMap = new HashMap<>();
        JSONArray profileTypeList = new JSONArray();
        Long subTabId = EndpointReportViewUtil.getTabIdFromPriorityId(1L, DBObjectUtil.getUVHValues("DspTotalTabs", jsonData.get("TAB_ID").toString()));

        inputDetails.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
        inputDetails.put("DASHBOARD_TIME_PERIOD_MAP", DashBoardInputManager.getInstance().getAllDashBoardTimePeriod());
        inputDetails.put("DEFAULT_REPORT", EndpointReportViewUtil.getSubTabsDefaultReport(subTabId));
        inputDetails.put("USB_RESPONSE_REPORT", usbResponseReportId);
        inputDetails.put("REPORT_LIST", EndpointReportViewUtil.getCategoriesList(subTabId, null, rb));
        profileTypesMap = DspProfileTypesHandler.getInstance().getProfileTypes(EndpointConstants.MODULE_ID);
        // Profile types come out in HashMap key order, and each stored name is used as a resource
        // key for the localized OBJECT_NAME.
        Iterator<Long> iter = profileTypesMap.keySet().iterator();
        while (iter.hasNext()) {
            Long profile_type_id = iter.next();
            JSONObject profileType = new JSONObject();
            profileType.put("OBJECT_ID", profile_type_id);
            profileType.put("OBJECT_NAME", rb.getString(profileTypesMap.get(profile_type_id)));
            profileTypeList.put(profileType);
        }
        inputDetails.put("PROFILE_TYPE_LIST", profileTypeList);
        return inputDetails;
    }

    /**
     * RETURN_TYPE is optional. Without it the view picks its own data; with a value other than
     * table, graph or plain, the result stays an empty object. An auditing entry is written only
     * when the request object is present in the JSON.
     */
    public synchronized JSONObject getViewResult(JSONObject jsonData) throws Exception {

        JSONObject viewResult = new JSONObject();
        logger.log(Level.INFO, "{0}", jsonData.toString());

        Long viewID = jsonData.getLong("VIEW_ID");
        Long returnType = null;
        if (jsonData.has("RETURN_TYPE")) {
            returnType = jsonData.getLong("RETURN_TYPE");
        }

        Long userId = jsonData.getLong("USER_ID");

        EndpointReportView reportView = getReportView(viewID, userId);

        if (returnType != null) {
            if (returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
                viewResult = reportView.getViewData(jsonData, ReportViewConstants.ReturnType.TABLE_VIEW);
            } else if (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
                viewResult = reportView.getViewData(jsonData, ReportViewConstants.ReturnType.GRAPH_VIEW);
            } else if (returnType.equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
                viewResult = reportView.getViewData(jsonData, ReportViewConstants.ReturnType.PLAIN_VIEW);
            }
        } else {
            viewResult = reportView.getViewData(jsonData);
        }

        if (jsonData.has("HTTP_REQUEST")) {
            storeInternalAuditing(jsonData, reportView.getReportDisplayName());
        }

        return viewResult;
    }

    /**
     * The view writes the export to the response first; the request is then put into the JSON so
     * storeInternalAuditing can attach it. That method uses the file-export message only when
     * FILE_FORMAT is present.
     */
    public synchronized void exportView(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {

        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = jsonData.getLong("USER_ID");

        EndpointReportView reportView = getReportView(viewID, userId);

        reportView.exportViewData(request, response, jsonData);
        jsonData.put("HTTP_REQUEST", request);
        storeInternalAuditing(jsonData, reportView.getReportDisplayName());
    }

    /**
     * USER_ID is optional here, so the shared view can be given a null user.
     */
    public synchronized EndpointReportView getReportview(JSONObject jsonData) throws Exception {
        Long viewID = jsonData.getLong("VIEW_ID");
        Long userId = null;
        if (jsonData.has("USER_ID")) {
            userId = jsonData.getLong("USER_ID");
        }
        return getReportView(viewID, userId);
    }

    /**
     * Nothing here refreshes the cache; a view id that is not cached is loaded by getReportView's
     * reload on its first lookup.
     */
    public void cloneReport(Long reportID) throws Exception {
        DataObject dObj = FileAuditReportViewUtil.cloneDspReports(reportID);
        CommonUtil.getPersistence().add(dObj);
    }

    /**
     * Chooses one audit message in a fixed order: file export, then graph viewed, then table
     * manipulated (sort, page or search), then table filtered, then table viewed. For example, a
     * table request with both SORT_DATA and FILTER_DATA logs "table manipulated". reportName is
     * itself a resource key and is localized before it is put into the message. Every exception is
     * logged and never reaches the caller.
     */
    public void storeInternalAuditing(JSONObject jsonData, String reportName) {
        Boolean isTable = true;
        String message;
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        Boolean tableManipulation = false;
        Boolean filter = false;
        try {
            if (jsonData.has("FILE_FORMAT")) {
                message = RB.getString("dsp.endpoint.internalAuditing.message.file_export");
                // String.replace swaps the literal "{0}" and "{1}" tokens for the file format and
                // the localized report name.
                message = message.replace("{0}", jsonData.get("FILE_FORMAT").toString());
                message = message.replace("{1}", RB.getString(reportName));
            } else {
                // Outside exports RETURN_TYPE must be present; if it is missing getLong throws,
                // and no auditing entry is written.
                Long returnType = jsonData.getLong("RETURN_TYPE");
                if (returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
                    isTable = false;
                }

                if (jsonData.has("SORT_DATA") || jsonData.has("PAGE_CRITERIA") || jsonData.has("SEARCH_DATA")) {
                    tableManipulation = true;
                }
                if (jsonData.has("TABLE_FILTER_DATA") || jsonData.has("FILTER_DATA")) {
                    filter = true;
                }

                if (!isTable) {
                    message = RB.getString("dsp.endpoint.internalAuditing.message.graph_viewed");
                } else if (tableManipulation) {
                    message = RB.getString("dsp.endpoint.internalAuditing.message.table_manipulated");
                } else if (filter) {
                    message = RB.getString("dsp.endpoint.internalAuditing.message.table_filtered");
                } else {
                    message = RB.getString("dsp.endpoint.internalAuditing.message.table_viewed");

                }
                message = message.replace("{0}", RB.getString(reportName));

            }

            // The request is read back from the JSON and cast; every entry is recorded as a READ
            // action with critical severity for the endpoint module.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ENDPOINT_MODULE, InternalAuditing.SEVERITY_CRITICAL,
                    TechnicianActionsConstants.READ, message, null, null, null, null,
                    "DATASECURITY PLUS", (HttpServletRequest) jsonData.get("HTTP_REQUEST"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while providing data for internalauditing ->", e);

        }
    }
}
