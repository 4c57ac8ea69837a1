package com.zennera.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.constants.DspSourceConstants;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.utils.EscapeUtil;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Utility to construct workstations popup with search option
 * 
 */
public class WorkstationPopupHandler {
		
	private static volatile WorkstationPopupHandler instance = null;
	private static final Persistence PERSISTENCE = CommonUtil.getPersistence();

	/**
	 * To create single instance of this class
	 * 
	 * @return single WorkstationPopupHandler instance
	 */
	public static WorkstationPopupHandler getInstance() {
		// Double-checked locking; the volatile field keeps other threads from seeing a partly
		// constructed instance.
		if (instance == null) {
			synchronized (WorkstationPopupHandler.class) {
				if (instance == null) {
					instance = new WorkstationPopupHandler();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private constructor to restrict the instantiation of this class
	 */
	private WorkstationPopupHandler() {
		
	}
		
	/**
	 * Method to get list of workstations for popup
	 * 
	 * @param popupType popup type
	 * @param emberTable ember object
	 * @return list of workstations
	 */
	public ArrayList<HashMap<String,Object>> getEndpointsForPopup(Long popupType, EmberTable emberTable) throws Exception {

		ArrayList<HashMap<String,Object>> workStationList = new ArrayList<>();
		
		SelectQuery endpointPopupQuery = getSelectQueryForEndpointPopup(popupType, emberTable);

		JSONObject requestJSON = emberTable.getClientInput();
		// The return value is not used; only the query built above decides the rows returned.
		emberTable.getSearchCriteria("DspComputerGeneralDetails");

		boolean isAscending = true;
		if (requestJSON.has("SORT_DATA")) {
			JSONObject sortObject = requestJSON.getJSONObject("SORT_DATA");
			isAscending = sortObject.getBoolean("isAscSorted");
		}

		// These three popup types query the computer table; every other type queries the endpoint
		// table, and the count method repeats the same split and must stay in step with it.
		boolean fromCompDetails = popupType.equals(200000L) || popupType.equals(230000L)
				|| popupType.equals(240000L);

		endpointPopupQuery.addSortColumn(new SortColumn("DspComputerGeneralDetails", "NAME", isAscending));
		// All columns are selected because the query itself adds none, and rows of both joined
		// tables are read below.
		endpointPopupQuery.addSelectColumn(Column.getColumn(null, "*"));
		
		// The range comes from the table's paging input, so only one page of rows is returned; the
		// count method gives the total.
		endpointPopupQuery.setRange(emberTable.getRange());
		
		DataObject endpointPopupObject = PERSISTENCE.get(endpointPopupQuery);
		if (fromCompDetails) {
			Iterator<?> iterator = endpointPopupObject.getRows("DspComputerGeneralDetails");
			while (iterator.hasNext()) {
				Row computerDetailsRow = (Row) iterator.next();
				HashMap<String, Object> computerDetailsMap = new HashMap<>();
				// NAME, CANONICAL_NAME and OBJECT_GUID are converted with toString, so a null
				// value in any of them throws here.
				computerDetailsMap.put("NAME", computerDetailsRow.get("NAME").toString());
				computerDetailsMap.put("COMPUTER_ID", computerDetailsRow.get("COMPUTER_ID"));
				computerDetailsMap.put("CANONICAL_NAME", computerDetailsRow.get("CANONICAL_NAME").toString());
				computerDetailsMap.put("OBJECT_GUID", computerDetailsRow.get("OBJECT_GUID").toString());
				computerDetailsMap.put("IS_DELETED",computerDetailsRow.get("IS_DELETED"));
				workStationList.add(computerDetailsMap);
			}
		}
		else 
		{
			Iterator<?> iterator = endpointPopupObject.getRows("DspEndpointDetails");
			while (iterator.hasNext()) {
				Row endpointDetailsRow = (Row) iterator.next();
				HashMap<String, Object> computerDetailsMap = new HashMap<>();
				computerDetailsMap.put("ENDPOINT_ID", endpointDetailsRow.get("ENDPOINT_ID"));
				// This relies on the joined computer row being present in the same DataObject; an
				// endpoint with no matching computer gives a null row and fails.
				setEndpointName(endpointPopupObject, endpointDetailsRow, computerDetailsMap);
				workStationList.add(computerDetailsMap);
			}
			
		}
		return workStationList;
		
	}
	
	/**
	 * Method to construct select query on computer details, excluding the endpoints matching the given criteria
	 * 
	 * @param searchValue search value
	 * @param sourceID source id
	 * @param criteria criteria on endpoint details for endpoints to be excluded
	 * @param showDeleted whether deleted computers are included
	 * @return select query to get endpoints
	 */
	private SelectQuery constructSelectQuery(String searchValue, Long sourceID, Criteria criteria, Boolean showDeleted) throws Exception
	{
		SelectQuery endpointPopupQuery = new SelectQueryImpl(Table.getTable("DspComputerGeneralDetails"));
		Criteria computerDetailsCriteria;
		// For workgroup workstations the source filter covers every workgroup configured as a
		// workstation, and neither the endpoint criteria nor the deleted filter is applied on this
		// branch.
		if (sourceID.equals(DspSourceConstants.DomainType.WORKGROUP_WORKSTATION)	)
		{
			HashSet<Long> sourceIDArr = new HashSet<>();
			Criteria crit = new Criteria(Column.getColumn("DspWorkgroupConfiguration","IS_WORKSTATION"),true,QueryConstants.EQUAL);
			DataObject workGroupCritObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration",crit);
			Iterator workGroupIterator = workGroupCritObj.getRows("DspWorkgroupConfiguration");
			while(workGroupIterator.hasNext()) {
				Row r = (Row)workGroupIterator.next();
				sourceIDArr.add(r.getLong("SOURCE_ID"));
			}
			// IN matches any SOURCE_ID in the collected set; if no workgroup is
			// configured as a workstation, the set is empty.
			computerDetailsCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceIDArr.toArray(), QueryConstants.IN);
		}
		else
		{
			computerDetailsCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
			computerDetailsCriteria = computerDetailsCriteria.and(EndPointUtil.getEndpointCriteria());
			if(!showDeleted)
			{
				// NOT_EQUAL excludes computers flagged as deleted unless the client asked to
				// show them.
				computerDetailsCriteria = computerDetailsCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
			}

		}
		if (searchValue != null)
		{
			// The search value was already escaped for SQL by the caller; comparator 22 is used
			// for the name match on the computer table.
			computerDetailsCriteria = computerDetailsCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"), searchValue, 22));
		}

		SelectQuery endpointDetailsQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
		endpointDetailsQuery.addSelectColumn(Column.getColumn("DspEndpointDetails", "*"));
		endpointDetailsQuery.setCriteria(criteria);

		// The endpoints matching the caller's criteria are read in full so their GUIDs can be
		// excluded from the computer list; this is a separate query, run once per call.
		DataObject endpointDetailsObject = PERSISTENCE.get(endpointDetailsQuery);
		HashSet<String> endpointGuidList= new HashSet<>();
		
		Iterator<?> iterator = endpointDetailsObject.getRows("DspEndpointDetails");
		while (iterator.hasNext()) {
			Row endpointDetailsRow = (Row) iterator.next();
			endpointGuidList.add(endpointDetailsRow.get("OBJECT_GUID").toString());
		}
		// Leave out computers whose endpoints match the given criteria
		if (endpointGuidList.size()>0){
			// NOT_IN is used here to keep only computers whose OBJECT_GUID is not among the
			// matched endpoints; the list is added only when non-empty, since an empty exclusion
			// set would add nothing useful to the criteria.
			computerDetailsCriteria = computerDetailsCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"),endpointGuidList.toArray(new String[]{}),QueryConstants.NOT_IN));
		}
		endpointPopupQuery.setCriteria(computerDetailsCriteria);
		
		return endpointPopupQuery;
	}
	
	/**
	 * Method to construct select query for endpoint popup
	 * 
	 * @param popupType popup type
	 * @param emberTable ember object
	 * @return select query to get endpoints
	 */
	private SelectQuery getSelectQueryForEndpointPopup(Long popupType, EmberTable emberTable) throws Exception {

		JSONObject requestJSON = emberTable.getClientInput();
		Long sourceID = requestJSON.getLong("SOURCE_ID");
		Boolean showDeleted = false;
		// A SHOWDELETED value that is not a Boolean causes a ClassCastException, not false.
		if(requestJSON.has("SHOWDELETED") && (Boolean)requestJSON.get("SHOWDELETED") ){
			showDeleted = true;
		}
		String searchValue = null;
		if (requestJSON.has("SEARCH_DATA")) {
			JSONObject searchData = requestJSON.getJSONObject("SEARCH_DATA");
			if (searchData.has("NAME")) {
				// Only the NAME field of the search data is used, and it is escaped before it
				// reaches any criteria.
				searchValue = EscapeUtil.escSplCharsAsSQL(searchData.get("NAME").toString());
			}
		}

		
		SelectQuery endpointPopupQuery;
		if (popupType.equals(200000L)) {
			Criteria isWorkstation = new Criteria(Column.getColumn("DspEndpointDetails", "IS_WORKSTATION"), true, QueryConstants.EQUAL); // Workstation
			endpointPopupQuery = constructSelectQuery(searchValue,sourceID,isWorkstation,showDeleted);
			
		} else if (popupType.equals(230000L)) {
			Criteria isGroup = new Criteria(Column.getColumn("DspEndpointDetails", "GROUP_ID"), null, QueryConstants.NOT_EQUAL); // Belongs to a group
			endpointPopupQuery = constructSelectQuery(searchValue,sourceID,isGroup,showDeleted);
		} else if (popupType.equals(240000L)) { 
			// The "type" value is expected to start with "edit_group" followed by the numeric
			// group id, e.g. "edit_group42" gives 42; any other text fails to parse and the call
			// throws.
			Long groupId = Long.parseLong(emberTable.getClientInput().get("type").toString().substring("edit_group".length()));
			Criteria isGroup = new Criteria(Column.getColumn("DspEndpointDetails", "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL); // Not in this group
			if(requestJSON.has("WorkgroupWorkstationID") 
					&& requestJSON.getString("WorkgroupWorkstationID").equals("87718783"))
			{
				endpointPopupQuery = constructSelectQuery(searchValue,DspSourceConstants.DomainType.WORKGROUP_WORKSTATION,isGroup,showDeleted);
			}
			else
			{
				endpointPopupQuery = constructSelectQuery(searchValue,sourceID,isGroup,showDeleted);
			}
		}
		else {
			endpointPopupQuery = new SelectQueryImpl(Table.getTable("DspEndpointDetails"));
			// The inner join links each endpoint to its computer by OBJECT_GUID, so setEndpointName
			// can later find the computer row in the same result.
			Join computerJoin = new Join("DspEndpointDetails", "DspComputerGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN);
			endpointPopupQuery.addJoin(computerJoin);
			Criteria endpointDetailsCriteria;

			// The workgroup-workstation set is used either when the source itself is the workgroup
			// workstation type or when the client sends the fixed marker id, which is also checked
			// in the group-edit branch.
			if(sourceID.equals(DspSourceConstants.DomainType.WORKGROUP_WORKSTATION) ||(requestJSON.has("WorkgroupWorkstationID") && requestJSON.getString("WorkgroupWorkstationID").equals("87718783")))
			{
				HashSet<Long> sourceIDArr = new HashSet<>();
				Criteria crit = new Criteria(Column.getColumn("DspWorkgroupConfiguration","IS_WORKSTATION"),true,QueryConstants.EQUAL);
				DataObject workGroupCritObj = CommonUtil.getPersistence().get("DspWorkgroupConfiguration",crit);
				Iterator<?> workGroupIterator = workGroupCritObj.getRows("DspWorkgroupConfiguration");
				while(workGroupIterator.hasNext()) {
					Row r = (Row)workGroupIterator.next();
					sourceIDArr.add(r.getLong("SOURCE_ID"));
				}
				endpointDetailsCriteria = new Criteria(Column.getColumn("DspEndpointDetails", "SOURCE_ID"), sourceIDArr.toArray(), QueryConstants.IN);
			}
			else
			{
				endpointDetailsCriteria = new Criteria(Column.getColumn("DspEndpointDetails", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
			}
			if (searchValue != null)
			{
				// Comparator 22 matches part of the name, as in the computer-table branch above.
				endpointDetailsCriteria = endpointDetailsCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "NAME"), searchValue, 22));
			}
			endpointPopupQuery.setCriteria(endpointDetailsCriteria);
		}
		return endpointPopupQuery;
	}

	/**
	 * Method to get endpoints count for popup
	 * 
	 * @param popupType popup type
	 * @param emberTable ember object
	 * @return endpoints count
	 */
	public int getEndpointsCountForPopup(Long popupType, EmberTable emberTable) throws Exception {
		SelectQuery endpointPopupCountQuery = getSelectQueryForEndpointPopup(popupType, emberTable);

		if (popupType.equals(200000L) || popupType.equals(230000L)
				|| popupType.equals(240000L)) {
			// Counting is on the key column of whichever table the popup type queries, matching
			// the rows listed by getEndpointsForPopup.
			endpointPopupCountQuery.addSelectColumn(new Column("DspComputerGeneralDetails", "COMPUTER_ID").count());
		} else {
			endpointPopupCountQuery.addSelectColumn(new Column("DspEndpointDetails", "ENDPOINT_ID").count());
		}
		return QueryUtil.getCount(endpointPopupCountQuery);
	}

	/**
	 * Method to construct select query without deleted computers
	 * 
	 * @param searchValue search value
	 * @param domainId domain id
	 * @param isGroup criteria on endpoint details for endpoints to be excluded
	 * @return select query to get endpoints
	 */
	public SelectQuery constructSelectQuery(String searchValue,Long domainId,Criteria isGroup) throws Exception{
		// This overload always leaves deleted computers out.
		return constructSelectQuery(searchValue,domainId,isGroup,false);
	}
	
	/**
	 * Method to set endpoint name to endpoint details map
	 * 
	 * @param endpointPopupObject
	 * @param endpointDetailsRow
	 * @param computerDetailsMap
	 * @throws DataAccessException DataAccessException
	 */
	private void setEndpointName(DataObject endpointPopupObject, Row endpointDetailsRow, HashMap<String, Object> computerDetailsMap) throws DataAccessException {
		String objectGUID = endpointDetailsRow.get("OBJECT_GUID").toString();
		computerDetailsMap.put("OBJECT_GUID", objectGUID);
		Criteria computerCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
		Row computerRow = endpointPopupObject.getRow("DspComputerGeneralDetails", computerCriteria);
		String endpointName = (String) computerRow.get("NAME");
		computerDetailsMap.put("NAME", endpointName);
	}
}
