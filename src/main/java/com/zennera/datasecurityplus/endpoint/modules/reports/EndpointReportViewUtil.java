/*
 * Reads endpoint report settings from the persistence layer and turns them into the lists and IDs
 * that report views use. A lazily created singleton fills a static map from report ID to profile
 * type once, in its constructor, from the category mapping table. The two instance methods read
 * only that map, plus a query on the profiles table. The static helpers query the tables directly
 * and share no state: they build a sub tab's category tree, find a sub tab's default report, a sub
 * tab ID by priority, and the USB incident response report ID, returning -1 when nothing is found.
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndpointReportViewUtil {

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Report ID to profile type ID. In the shown code only the constructor writes to it, inside
     * getInstance's lock. If two mapping rows share a report ID, the later row read replaces the
     * earlier one.
     */
    private static HashMap<Long, Long> reportProfileTypeMap = new HashMap<Long, Long>() ;
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * instance, not one whose constructor is still filling the map.
     */
    private static volatile EndpointReportViewUtil instance = null;

    public static EndpointReportViewUtil getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each running the constructor.
        if (instance == null) {
           synchronized (EndpointReportViewUtil.class) {
                if (instance == null) {
                    instance = new EndpointReportViewUtil();
                }
            }
        }
        return instance;
    }

    private EndpointReportViewUtil() {
        try {
            // A null criteria fetches every row of the mapping table.
            DataObject reportObject = CommonUtil.getPersistence().get("DspEndpointReportCategoryMapping",(Criteria) null);
            Iterator<?> iterator = reportObject.getRows("DspEndpointReportCategoryMapping");
            while (iterator.hasNext()) {
                Row  reportRow = (Row)iterator.next();
                reportProfileTypeMap.put((Long)reportRow.get("REPORT_ID"), (Long)reportRow.get("PROFILE_TYPE_ID"));
            }
        } catch (DataAccessException ex) {
            // The instance is still created when this fails, so the map may be empty or partly
            // filled. Later profile lookups then return null or an empty list instead of throwing.
            LOGGER.log(Level.SEVERE, "Exception instantiating DspProfileTypesHandler: ", ex);
        }

    }
    /**
     * Builds the category tree for one sub tab: each category of the tab with its reports, names
     * resolved through the given bundle. The machineType argument is not used.
     */
    protected static JSONArray getCategoriesList(Long tabID,Long machineType,AdventNetResourceBundle rb) throws Exception {

        JSONArray categoryList = new JSONArray();
        JSONObject categoryMap = null;
        JSONArray reportCategoryList = null;
        Criteria criteria = null;
        // Tying this criteria to the inner join keeps only categories of the given sub tab and
        // their mappings.
        criteria = new Criteria(Column.getColumn("DspEndpointReportCategories", "SUB_TAB_ID"),
                tabID ,QueryConstants.EQUAL);
 
        Join join = new Join("DspEndpointReportCategories", "DspEndpointReportCategoryMapping",
                new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
        join.setCriteria(criteria);

        // Being an inner join, it drops mappings whose report has no DspReports row.
        Join reportJoin = new Join("DspEndpointReportCategoryMapping", "DspReports",
                new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        // Selecting all columns loads rows of all three tables into one DataObject. The loops
        // below then pick each table's rows out of it in memory.
        Column column = Column.getColumn(null, "*");

        // The list is added in the order mapping priority, category priority, report ID.
        SortColumn mappingPrioritySort = new SortColumn(Column.getColumn("DspEndpointReportCategoryMapping", "PRIORITY_ORDER"), Boolean.TRUE);
        SortColumn reportIdSort = new SortColumn(Column.getColumn("DspEndpointReportCategoryMapping", "REPORT_ID"), Boolean.TRUE);
        SortColumn categoryPrioritySort = new SortColumn(Column.getColumn("DspEndpointReportCategories", "PRIORITY_ORDER"), Boolean.TRUE);
        ArrayList<SortColumn> sortList = new ArrayList<SortColumn>();
        sortList.add(mappingPrioritySort);
        sortList.add(categoryPrioritySort);
        sortList.add(reportIdSort);

        SelectQuery sq = new SelectQueryImpl(new Table("DspEndpointReportCategories"));
        sq.addJoin(join);
        sq.addJoin(reportJoin);
        sq.addSelectColumn(column);
        sq.addSortColumns(sortList);

        // The SQL text is rendered on every call just for this INFO log line.
        LOGGER.log(Level.INFO, "EndpointReportViewUtil : getCategoriesList : query {0}", RelationalAPI.getInstance().getSelectSQL((Query) sq));
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        Row row = null;
        // No matching rows gives an empty array.
        if (!dObj.isEmpty()) {

            Iterator rows = dObj.getRows("DspEndpointReportCategories");
            while (rows.hasNext()) {

                categoryMap = new JSONObject();
                row = (Row) rows.next();
                categoryMap.put("CATEGORY_ID", row.get("CATEGORY_ID"));
                // CATEGORY_NAME is used as a resource key, so the JSON carries the translated
                // text.
                categoryMap.put("CATEGORY_NAME", rb.getString(row.get("CATEGORY_NAME").toString()));
                categoryMap.put("EXPAND_HEADER", row.get("EXPAND_HEADER"));
                categoryMap.put("HAS_ROUTE", row.get("HAS_ROUTE"));
                categoryMap.put("PRIORITY_ORDER", row.get("PRIORITY_ORDER"));
                categoryMap.put("SUB_LINK", row.get("SUB_LINK"));
                categoryMap.put("SUB_TAB_ID", row.get("SUB_TAB_ID"));

                // Reuses the criteria variable to filter the mapping rows already loaded. No
                // second database query runs here.
                criteria = new Criteria(Column.getColumn("DspEndpointReportCategoryMapping", "CATEGORY_ID"),
                        row.get("CATEGORY_ID"), QueryConstants.EQUAL);

                Iterator referenceRowList = dObj.getRows("DspEndpointReportCategoryMapping", criteria);
                reportCategoryList = new JSONArray();
                while (referenceRowList.hasNext()) {

                    JSONObject reportCategoryMap = new JSONObject();
                    Row referenceRow = (Row) referenceRowList.next();

                    reportCategoryMap.put("REPORT_ID", referenceRow.get("REPORT_ID"));
                    reportCategoryMap.put("IS_CUSTOM_VIEW", referenceRow.get("IS_CUSTOM_VIEW"));
                    reportCategoryMap.put("REPORT_CATEGORY_ID", referenceRow.get("REPORT_CATEGORY_ID"));
                    reportCategoryMap.put("MACHINE_TYPE", referenceRow.get("MACHINE_TYPE"));
                    reportCategoryMap.put("PRIORITY_ORDER", referenceRow.get("PRIORITY_ORDER"));
                    reportCategoryMap.put("SUB_LINK", referenceRow.get("SUB_LINK"));

                    criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"),
                            referenceRow.get("REPORT_ID"), QueryConstants.EQUAL);
                    // A mapping whose report row is absent is left out, so every REPORT_LIST entry
                    // has a REPORT_DISPLAY_NAME.
                    Row reportRow = dObj.getRow("DspReports", criteria);
                    if (reportRow != null) {
                        reportCategoryMap.put("REPORT_DISPLAY_NAME",
                                rb.getString((String) reportRow.get("REPORT_DISPLAY_NAME")));
                        reportCategoryList.put(reportCategoryMap);
                    }


                }
                // A category whose reports were all left out is still added, with an empty
                // REPORT_LIST.
                categoryMap.put("REPORT_LIST", reportCategoryList);
                categoryList.put(categoryMap);
            }

        }
        return categoryList;
    }

    /**
     * Returns the REPORT_ID stored as the default for the sub tab, or -1 when the sub tab has no
     * row.
     */
    protected static  Long getSubTabsDefaultReport(Long  tabID)throws Exception{
        
        Row row =null;
        Long reportID = -1L;
        Criteria criteria = new Criteria(Column.getColumn("DspEndpointSubTabsDefaultReport", "SUB_TAB_ID"), tabID, QueryConstants.EQUAL);
        Column column = Column.getColumn(null, "*");
        SelectQuery sq = new SelectQueryImpl(new Table("DspEndpointSubTabsDefaultReport"));
        sq.addSelectColumn(column);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            row = dObj.getRow("DspEndpointSubTabsDefaultReport");
            if (row != null) {
                reportID = (Long) row.get("REPORT_ID");
            }
        }
        return reportID;
    }

/**
 * Both criteria must match. For example, priority 2 under tab 5 returns the SUB_TAB_ID of the one
 * row with PRIORITY_ID 2 and TAB_ID 5, or -1 if there is none. If several rows match, only the row
 * getRow returns is used.
 */
public static Long getTabIdFromPriorityId(Long priorityID, Long tabId)throws Exception {
        Row row =null;
        Long subTabID = -1L;

        Criteria criteria = new Criteria(Column.getColumn("DspTotalSubTabs", "PRIORITY_ID"), priorityID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspTotalSubTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspTotalSubTabs",criteria);
        if (!dObj.isEmpty()) {
            row = dObj.getRow("DspTotalSubTabs");
            subTabID = (Long) row.get("SUB_TAB_ID");
        }
        return subTabID;
    }

    /**
     * Looks the report up by its fixed REPORT_NAME and returns -1 when no such report row exists.
     */
    public static Long getUsbResponseReportIdForDefReport() throws Exception {
        Row row =null;
        Long reportID = -1L;
        Criteria criteria = new Criteria(Column.getColumn("DspReports", "REPORT_NAME"), "usb_incident_response_report", QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspReports",criteria);
        if (!dObj.isEmpty()) {
            row = dObj.getRow("DspReports");
            reportID = (Long) row.get("REPORT_ID");
        }
        return reportID;
    }

    /**
     * Returns null when REPORT_ID is missing, contains "DspReports", or is not in the map. It also
     * returns null when the value is not a number, because the NumberFormatException is caught
     * below. For example, REPORT_ID "12" with the map holding 12 to 3 returns 3.
     */
    public Long getProfileTypeIdFromJson(JSONObject jsonData) {
        Long profileTypeId = null;
        try {
            if (jsonData.has("REPORT_ID")) {
                String reportIDString = jsonData.get("REPORT_ID").toString();
                if (!reportIDString.contains("DspReports")) {
                    Long reportID = Long.parseLong(reportIDString);
                    if (reportProfileTypeMap.containsKey(reportID)) {
                        profileTypeId = reportProfileTypeMap.get(reportID);
                    }
                }
            }
        } catch (Exception e) {
            // The log entry leaves out the exception; its stack trace goes only to standard error.
            LOGGER.log(Level.SEVERE, "Error while getProfileTypeIdForReportId ");
            e.printStackTrace();
        }
        return profileTypeId;
    }

   /**
    * Lists the profiles of the report's profile type, sorted by PROFILE_ID. Each is a map of
    * OBJECT_ID and translated OBJECT_NAME. Any exception is printed and the list built so far is
    * returned, so a missing REPORT_ID yields an empty list.
    */
   public ArrayList<HashMap<String, Object>> getProfilesBasedOnReportId(JSONObject jsonData,JSONObject returnJsonObject) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        ArrayList<HashMap<String, Object>> profileList = new ArrayList<HashMap<String, Object>>();

        try {
            String reportIDString = jsonData.get("REPORT_ID").toString();  
            JSONObject reportViewJsonObj = null;
            // A REPORT_ID containing "DspReports" skips the lookup and returns an empty list.
            if (!reportIDString.contains("DspReports")) {
                Long reportID = Long.parseLong(reportIDString);
                if (reportProfileTypeMap.containsKey(reportID)) {
                    // Only for the clipboard profile type is the first TABLE_VIEW entry read. Its
                    // display name drives the name filter below. For that type, returnJsonObject
                    // must hold TABLE_VIEW as a non-empty array, or the exception ends the method
                    // with an empty list.
                    if(reportProfileTypeMap.get(reportID).equals(EndpointConstants.CLIPBOARD_PROFILETYPE_ID)) {
                       
                       JSONArray tabViewArray = (JSONArray) returnJsonObject.get("TABLE_VIEW");
                       reportViewJsonObj = tabViewArray.getJSONObject(0);
                     }
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
                Criteria profileCriteria = new Criteria(Column.getColumn("DspEndpointProfiles", "PROFILE_TYPE_ID"), reportProfileTypeMap.get(reportID), QueryConstants.EQUAL);
                SortColumn sortCol = new SortColumn("DspEndpointProfiles", "PROFILE_ID", true);
                query.addSelectColumn(Column.getColumn("DspEndpointProfiles", "PROFILE_NAME"));
                query.addSelectColumn(Column.getColumn("DspEndpointProfiles", "PROFILE_ID"));
                query.setCriteria(profileCriteria);
                query.addSortColumn(sortCol);
                DataObject profileObject = CommonUtil.getPersistence().get(query);
                if (!profileObject.isEmpty()) {
                    Iterator<?> iterator = profileObject.getRows("DspEndpointProfiles");
                    while (iterator.hasNext()) {
                        Row profileRow = (Row) iterator.next();
                        HashMap<String, Object> profileMap = new HashMap<String, Object>();
                        String profName  =profileRow.get("PROFILE_NAME").toString();
                        // For the clipboard control view, only profiles whose name contains
                        // "name5" are kept. For the file paste view, only names containing "name6"
                        // or "name9" are kept. Any other view, or a report of another profile
                        // type, keeps all profiles.
                        if(reportViewJsonObj != null && reportViewJsonObj.has("REPORT_DISPLAY_NAME") && (reportViewJsonObj.get("REPORT_DISPLAY_NAME").equals("dsp.endpoint.prevention_policy.clipboard_control"))){
                         if(profName.contains("name5")){
                            profileMap.put("OBJECT_ID", profileRow.getLong("PROFILE_ID"));
                            // PROFILE_NAME is passed through the I18N lookup as a key before being
                            // returned as OBJECT_NAME.
                            profileMap.put("OBJECT_NAME", rb.getString(profName));
                         }
                        } else if(reportViewJsonObj != null && reportViewJsonObj.has("REPORT_DISPLAY_NAME") && (reportViewJsonObj.get("REPORT_DISPLAY_NAME").equals("dsp.endpoint.report.view.file_paste_report"))){
                              if(profName.contains("name6") || profName.contains("name9")){
                                    profileMap.put("OBJECT_ID", profileRow.getLong("PROFILE_ID"));
                                    profileMap.put("OBJECT_NAME", rb.getString(profName));
                                 }
                        } else {
                       
                        profileMap.put("OBJECT_ID", profileRow.getLong("PROFILE_ID"));
                        profileMap.put("OBJECT_NAME", rb.getString(profName));
                        }
                        // A profile the filter rejected leaves its map empty, and this check keeps
                        // it out of the list.
                        if(!profileMap.isEmpty()){
                        profileList.add(profileMap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileList;
    }
  }
