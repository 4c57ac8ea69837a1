/*
 * Endpoint report view on top of the framework ReportView. It turns request JSON into the criteria
 * map the query layer reads, adding endpoint ID lists, profile and profile-type filters and an
 * attachment-details mode. It fills in column, paging, sort and grouping defaults from the table
 * definition, and builds the table payload for the client. exportTableData runs the export path:
 * criteria from JSON, then setExportParamsMap for defaults and validation, then a format-specific
 * exporter that the query manager writes rows through. The criteria maps use placeholder keys such
 * as ${CUSTOM_CRITERIA} and ${COLUMNS}.
 */
package com.zennera.datasecurityplus.endpoint.modules.reports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.datatable.export.DspCsvExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspExportDynamicColumn;
import com.manageengine.dsp.framework.objects.datatable.export.DspExportInterface;
import com.manageengine.dsp.framework.objects.datatable.export.DspHtmlExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspPdfExporter;
import com.manageengine.dsp.framework.objects.datatable.export.DspXlsxExporter;
import com.manageengine.dsp.framework.objects.datatable.export.ExportParams;
import com.manageengine.dsp.framework.objects.reports.view.ReportView;
import com.manageengine.dsp.framework.utils.FrameworkTableUtil;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.ServerUtil;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EndpointReportView extends ReportView {

    /**
     * Three profile IDs looked up once at class load from the DspEndpointProfiles unique-value
     * table; the profile filter treats the first and third as one group.
     */
    private static final Long HID_FC_PROF_ID1 = DBObjectUtil.getUVHValues("DspEndpointProfiles", "DspEndpointProfiles:PROFILE_ID:DEP_14");
    private static final Long HID_FC_PROF_ID2 = DBObjectUtil.getUVHValues("DspEndpointProfiles", "DspEndpointProfiles:PROFILE_ID:DEP_5");
    private static final Long HID_FC_PROF_ID3 = DBObjectUtil.getUVHValues("DspEndpointProfiles", "DspEndpointProfiles:PROFILE_ID:DEP_8");

    /**
     * Read from IS_DEFAULT_VIEW; optBoolean gives false when the key is missing.
     */
    private final Boolean isDefaultView;

    public EndpointReportView(final JSONObject dataMap) throws Exception {
        super(dataMap);
        this.isDefaultView = dataMap.optBoolean("IS_DEFAULT_VIEW");
    }

    public Boolean getIsDefaultView() {
        return this.isDefaultView;
    }

    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(final JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<>();
        // The framework builds the base map, and the empty map created just above is replaced by
        // it.
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        if (inputParamsJSON.has("endpointIDList")) {
            // The raw JSONArray is stored under the ${ENDPOINT_ID} placeholder.
            customQueryHashMap.put("${ENDPOINT_ID}", inputParamsJSON.getJSONArray("endpointIDList"));
        }
        // Each criterion is a map of an LHS column, an RHS value and an Operator; OR_CRIT set to
        // OR joins an entry to the one before it, and entries without it are left to the query
        // layer's own joining.
        ArrayList<HashMap<String, Object>> criteriaList = new ArrayList<>();
        if(inputParamsJSON.has("PROFILE_CRITERIA")) {
            final Long profileId = inputParamsJSON.getJSONObject("PROFILE_CRITERIA").getLong("OBJECT_ID");
            if(profileId != null) {
                // Choosing either the first or the third of these profiles filters on both, as
                // PROFILE_ID = first OR PROFILE_ID = third, so choosing the third also returns
                // rows of the first.
                if(profileId.equals(HID_FC_PROF_ID1) || profileId.equals(HID_FC_PROF_ID3)) {
                    HashMap<String, Object> criteria = new HashMap<>();
                    criteria.put("LHS", "PROFILE_ID");
                    criteria.put("RHS", HID_FC_PROF_ID1);
                    criteria.put("Operator", "EQUAL");
                    criteriaList.add(criteria);
                    criteria = new HashMap<>();
                    criteria.put("LHS", "PROFILE_ID");
                    criteria.put("RHS", HID_FC_PROF_ID3);
                    criteria.put("Operator", "EQUAL");
                    criteria.put("OR_CRIT", "OR");
                    criteriaList.add(criteria);
                }
                else {
                    final HashMap<String, Object> criteria = new HashMap<>();
                    criteria.put("LHS", "PROFILE_ID");
                    criteria.put("RHS", profileId);
                    criteria.put("Operator", "EQUAL");
                    if(criteriaList.size() != 0) {
                        criteria.put("OR_CRIT", "OR");
                    }
                    criteriaList.add(criteria);
                }
            }
        }
        if(inputParamsJSON.has("PROFILE_TYPE_CRITERIA")) {
            final Long profiletypeId = inputParamsJSON.getJSONObject("PROFILE_TYPE_CRITERIA").getLong("OBJECT_ID");
            if(profiletypeId != null) {
                final HashMap<String, Object> crit =new HashMap<>();
                crit.put("LHS",  "PROFILETYPE_ID");
                crit.put("RHS",profiletypeId);
                crit.put("Operator","EQUAL");
                // The type filter is OR-joined to an earlier profile filter only for the file-copy
                // profile type; for example, profile X plus that type gives PROFILE_ID = X OR
                // PROFILETYPE_ID = file-copy.
                if(criteriaList.size() != 0 && profiletypeId.equals(EndpointConstants.FILE_COPY_PROF_TYPE_ID)) {
                    crit.put("OR_CRIT", "OR");
                }
                criteriaList.add(crit);
            }
        }
        if(inputParamsJSON.has("ENP_REPORT_TYPE")) {
            final ArrayList<String> tableNames = new ArrayList<>();
            final String reportType = (String) inputParamsJSON.get("ENP_REPORT_TYPE");
            // A request carrying ENP_REPORT_TYPE must also carry a numeric ATTACHMENT_ID, whatever
            // the report type, because getLong throws otherwise.
            final Long attachment_id = inputParamsJSON.getLong("ATTACHMENT_ID");
            final Long profileId = inputParamsJSON.has("PROFILE_CRITERIA") ? inputParamsJSON.getJSONObject("PROFILE_CRITERIA").getLong("OBJECT_ID") : null;
            // Only AttachmentDetails is handled. It switches the query to the DSPEmailAttachments
            // table, compares TIME_GENERATED with the attachment ID, and filters by profile again
            // when one was given.
            if(reportType.equalsIgnoreCase("AttachmentDetails")) {
                tableNames.add("DSPEmailAttachments");
                customQueryHashMap.put("ATTACHMENT_ID", attachment_id);
                HashMap<String, Object> criteria = new HashMap<>();
                criteria.put("LHS", "TIME_GENERATED");
                criteria.put("RHS", attachment_id);
                criteria.put("Operator", "EQUAL");
                criteriaList.add(criteria);

                if(inputParamsJSON.has("PROFILE_CRITERIA")) {
                    final HashMap<String, Object> profilecriteria = new HashMap<>();
                    profilecriteria.put("LHS", "PROFILE_ID");
                    profilecriteria.put("RHS", profileId);
                    profilecriteria.put("Operator", "EQUAL");
                    criteriaList.add(profilecriteria);
                }

                customQueryHashMap.put("TABLE_LIST", tableNames);
            }
        }
        // ${CUSTOM_CRITERIA} is set only when at least one filter was built.
        if(criteriaList.size() != 0) {
            customQueryHashMap.put("${CUSTOM_CRITERIA}", criteriaList);
        }
        return customQueryHashMap;
    }

    /**
     * Fills only the placeholders the caller left unset, using the table definition: all
     * configured columns, the first page of PAGELENGTH rows, and the stored sort column and order.
     * Grouping is applied whenever the view has one, and the return-type map is always
     * overwritten. Changes and returns the same map.
     */
    protected HashMap<String, Object> constructCriteriaForTable(final HashMap<String, Object> customCriteria) throws Exception {
        final Row tableRow = FrameworkTableUtil.getTableInfo(this.getTableID());
        final ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID());
        String columnNameList = FrameworkTableUtil.getColumnString(tableConfigList);
        // Return types are resolved for the current user, or for user 1 when none is set.
        final Map<String, Object> columnMap= FrameworkTableUtil.getTableColumnReturnTypeMap(this.getTableID(), (this.getUserID() != null) ? this.getUserID().longValue() : 1L, null);
        if (customCriteria.get("${COLUMNS}") == null) {
            customCriteria.put("${COLUMNS}", columnNameList);
        }
        if (customCriteria.get("${LIMIT}") == null) {
            final HashMap<String, Object> limitMap = new HashMap<>();
            limitMap.put("pageSize", tableRow.get("PAGELENGTH").toString());
            // Row numbering starts at 1, and one limit map serves both the outer and inner query
            // limits.
            limitMap.put("rowNumber", "1");
            customCriteria.put("${LIMIT}", limitMap);
            customCriteria.put("${INNERLIMIT}", limitMap);
        }
        if (customCriteria.get("${ORDER_BY}") == null) {
            final HashMap<String, Object> orderByMap = new HashMap<>();
            final String sortColumn = tableRow.get("SORTCOLUMN").toString();
            final String sortOrder = tableRow.get("SORTORDER").toString();
            orderByMap.put("sortColumn", sortColumn);
            orderByMap.put("sortOrder", sortOrder);
            customCriteria.put("${ORDER_BY}", orderByMap);
        }
        if (this.getGroupBy() != null) {
            customCriteria.put("${GROUP_BY}", this.getGroupBy());
            customCriteria.put("${SELECT_COLUMN}", this.getGroupBy());
        }
        customCriteria.put("columnReturnTypeMap", columnMap);
        return customCriteria;
    }

    /**
     * Removes the first heading whose column_value equals columnName and returns its index. A
     * match at index 0, or no match at all, removes nothing and returns 0.
     */
    private int removeColumnFromList(final String columnName, final ArrayList<HashMap<String, Object>> tableConfigList) throws Exception {
        int index = 0;
        for (final HashMap<String, Object> headingObject : tableConfigList) {
            if (headingObject.containsKey("column_value") && headingObject.get("column_value").toString().equals(columnName)) {
                break;
            }
            ++index;
        }
        if (index > 0 && index < tableConfigList.size()) {
            tableConfigList.remove(index);
        } else {
            index = 0;
        }
        return index;
    }

    /**
     * Builds the client table model: headings, the user's column configuration, navigation sized
     * by TotalCount, row data, actions and popup settings.
     */
    protected JSONObject constructEmberTableDetails(final JSONObject jsonData, final HashMap<String, Object> reportInfo) throws Exception {
        I18NUtils.getInstance();
        final HashMap<Object, Object> emberTableDetailsHashMap = new HashMap<>();
        final ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID(), this.getUserID());
        final ArrayList<HashMap<String, Object>> configList = FrameworkTableUtil.getConfiguredColumnList(this.getTableID(), this.getUserID());
        final Row tableRow = FrameworkTableUtil.getTableInfo(this.getTableID());
        Properties navigationProp = null;
        int count = 0;
        // A missing reportInfo or TotalCount leaves count at 0; the table is then marked as having
        // no data and no row list is built.
        if (reportInfo != null && reportInfo.get("TotalCount") != null) {
            count = Integer.parseInt(reportInfo.get("TotalCount").toString());
        }
        navigationProp = FrameworkTableUtil.getNavigationInfo(this.getTableID(), null, count);
        FrameworkTableUtil.getNavigationActionInfo(this.getTableID(), navigationProp);
        if (jsonData.has("SORT_DATA")) {
            final JSONObject sortData = jsonData.getJSONObject("SORT_DATA");
            navigationProp.put("sort_column", sortData.get("SORT_COLUMN").toString());
            // A SORT_ORDER of true means ascending.
            navigationProp.put("sort_order", sortData.getBoolean("SORT_ORDER") ? "ASC" : "DESC");
        }
        if (jsonData.has("PAGE_CRITERIA")) {
            final JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
            // The client's current range and start value override the navigation defaults.
            navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
            navigationProp.put("start_value", pageData.getLong("startValue"));
        }
        if (jsonData.has("SEARCH_DATA")) {
            final JSONObject searchData = jsonData.getJSONObject("SEARCH_DATA");
            FrameworkTableUtil.getSearchMap(searchData, tableConfigList);
        }
        if (count < 1) {
            emberTableDetailsHashMap.put("tableNoData", Boolean.valueOf(true));
        } else {
            emberTableDetailsHashMap.put("tableNoData", Boolean.valueOf(false));
            // reportList is cast to a raw ArrayList of rows, and SELECTCOLUMN from the table
            // definition is passed to the row formatting.
            emberTableDetailsHashMap.put("tableDataList", FrameworkTableUtil.getConfiguredDataList(tableConfigList, (ArrayList)reportInfo.get("reportList"), tableRow.get("SELECTCOLUMN").toString()));
        }
        emberTableDetailsHashMap.put("table_id", this.getTableID());
        emberTableDetailsHashMap.put("tableHeadingList", tableConfigList);
        emberTableDetailsHashMap.put("navigationObject", navigationProp);
        emberTableDetailsHashMap.put("tableActionList", FrameworkTableUtil.getDataActionsList(this.getTableID()));
        emberTableDetailsHashMap.put("tableMethod", FrameworkTableUtil.getActionsMethodList(this.getTableID()));
        emberTableDetailsHashMap.put("columnConfig", configList);
        if (this.getPopupViewID() != null) {
            emberTableDetailsHashMap.put("popupViewID", this.getPopupViewID());
            emberTableDetailsHashMap.put("hasPopupView", Boolean.valueOf(true));
        } else {
            emberTableDetailsHashMap.put("hasPopupView", Boolean.valueOf(false));
        }
        if (this.getReportInputList() != null) {
            emberTableDetailsHashMap.put("report_input_list", this.getReportInputList());
        }
        emberTableDetailsHashMap.put("viewSize", this.getViewSize());
        return ServerUtil.getInstance().mapToJSONObject(emberTableDetailsHashMap);
    }

    /**
     * Prepares the map the exporters read. A caller-supplied TABLE_CONFIG_LIST wins over the
     * stored column configuration.
     */
    protected HashMap<String, Object> setExportParamsMap(final HashMap<String, Object> exportParamsMap,
            final JSONObject jsonData, final long userID) throws Exception {
        ArrayList<HashMap<String, Object>> tableConfigList = new ArrayList<>();
        if (exportParamsMap.containsKey("TABLE_CONFIG_LIST")) {
            tableConfigList = (ArrayList<HashMap<String, Object>>) exportParamsMap.get("TABLE_CONFIG_LIST");
        } else {
            tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID(), Long.valueOf(userID));
        }
        // criteriaHM is the same map object as exportParamsMap, so removing ${COLUMNS} clears the
        // full column list before the visible-only list is put back below.
        final HashMap<String, Object> criteriaHM = this.constructCriteriaForTable(exportParamsMap);
        this.validateCriteria(criteriaHM, userID);
        final String columnNameList = (String) criteriaHM.remove("${COLUMNS}");
        // The export is keyed by view ID when the view has one, and by report tab ID otherwise.
        if (this.getViewID() != null) {
            exportParamsMap.put("VIEW_ID", this.getViewID());
        } else {
            exportParamsMap.put("REPORT_TAB_ID", this.getReportID());
        }
        exportParamsMap.put("VIEW_NAME", this.getViewName());
        exportParamsMap.put("${COLUMNS}", FrameworkTableUtil.getVisibleColumnString(tableConfigList));
        this.setUniqueIDVisible(DspExportDynamicColumn.getInstance().uniqueIDVisible);
        // FILE_FORMAT must be present in the request, because get throws otherwise.
        exportParamsMap.put("FILE_FORMAT", jsonData.get("FILE_FORMAT").toString());
        exportParamsMap.put("ANNOTATION", this.getViewDescription());
        return exportParamsMap;
    }

    protected void exportTableData(final HttpServletResponse response, final JSONObject jsonData) throws Exception {
        // Uses user ID 1 when there is no credential or no user ID.
        Long userID = 1L;
        if (AuthUtil.getUserCredential() != null) {
            final Credential credential = AuthUtil.getUserCredential();
            if (credential.getUserId() != null) {
                userID = credential.getUserId();
            }
        }
        // The order matters: criteria first, then export defaults and validation, then
        // ExportParams built from the finished map.
        HashMap<String, Object> exportParamsMap = this.constructCriteriaFromJSON(jsonData);
        exportParamsMap = this.setExportParamsMap(exportParamsMap, jsonData, userID);
        final ExportParams exportParams = this.getExportParams(exportParamsMap, userID);
        if (jsonData.has("STORAGE_PATH")) {
            exportParams.setExportAbsFilePath(jsonData.get("STORAGE_PATH").toString());
        }
        exportParams.setResponse(response);
        Object exporter = null;
        // The format is matched by case-insensitive substring in the order pdf, csv, xlsx, html;
        // for example, "XLSX" picks the XLSX exporter.
        if (exportParams.getExportFormat().toLowerCase().contains("pdf")) {
            exporter = new DspPdfExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("csv")) {
            exporter = new DspCsvExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("xlsx")) {
            exporter = new DspXlsxExporter(exportParams);
        } else if (exportParams.getExportFormat().toLowerCase().contains("html")) {
            exporter = new DspHtmlExporter(exportParams);
        }
        // The exporter's own column list, return types and display names are read and set back,
        // and the column count is taken from the list size.
        final ArrayList<String> columnList = ((DspExportInterface) exporter).getColumnList();
        final HashMap<String, Object> columnReturnType = ((DspExportInterface) exporter).getColumnReturnType();
        final ArrayList<String> columnDisplayName = ((DspExportInterface) exporter).getColumnDisplayName();
        ((DspExportInterface) exporter).setColumnList(columnList);
        ((DspExportInterface) exporter).setColumnDisplayName(columnDisplayName);
        ((DspExportInterface) exporter).setColumnReturnType(columnReturnType);
        ((DspExportInterface) exporter).setColumnCount(columnList.size());
        // The exporter is carried in the params map so the query manager can write rows through
        // it.
        exportParamsMap.put("ExportInterface", exporter);
        final String columnNameList = (String) exportParamsMap.get("${COLUMNS}");
        // The visible column string is split on commas to give the column names for the export
        // query.
        this.getQueryManager().getExportData(exportParamsMap, FrameworkTableUtil.getColumeNameList(columnNameList.split(",")));
    }
}
