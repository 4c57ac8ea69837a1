/*
 * Lists endpoint groups from DspGroupDetails for an ember table, with paging done in the query.
 * getData applies the table's range, an optional sort and an optional search. It then builds one
 * map per group with its source name and computer count, adding the policy count and status
 * message unless the request is a popup. getCount counts GROUP_ID rows under the search criteria,
 * and each method reads the table's inputs on its own, so neither depends on the other running
 * first.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.source.DspSourceManager;
import com.manageengine.dsp.framework.constants.DspSourceConstants;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.cache.GroupCacheHandler;
import com.zennera.datasecurityplus.endpoint.configuration.settings.CustomGroupsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfiguredGroupsTable implements DefaultEmberTable {

	private static volatile ConfiguredGroupsTable instance = null;

	public static ConfiguredGroupsTable getInstance(){
		if(instance == null){
			synchronized (ConfiguredGroupsTable.class){
				if(instance == null){
					instance = new ConfiguredGroupsTable();
				}
			}
		}
		return instance;
	}

	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable embertable)
	{
		ArrayList<HashMap<String, Object>> groupsList = new ArrayList<>();
		AdapterI18NBase rb = I18NUtils.getInstance();
		try{
			SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("DspGroupDetails"));
			groupQuery.addSelectColumn(Column.getColumn(null, "*"));
			// The range is applied in the query, so only the requested page is read from the
			// database.
			groupQuery.setRange(embertable.getRange());
			JSONObject clientInput = embertable.getClientInput();
			if(clientInput.has("SORT_DATA"))
			{
				JSONObject sort_data = clientInput.getJSONObject("SORT_DATA");
				String columnValue = sort_data.getString("column_value");
				// With SORT_DATA present, only GROUP_NAME and STATUS_MESSAGE are sorted in the
				// query; any other column, such as the counts computed per row below, leaves the
				// query unsorted.
				if(columnValue.equals("GROUP_NAME")||columnValue.equals("STATUS_MESSAGE"))
				{
					groupQuery.addSortColumn(embertable.getSortColumn("DspGroupDetails"));
				}
			}
			else
			{
				// Without SORT_DATA, the table's default sort column is used.
				groupQuery.addSortColumn(embertable.getSortColumn("DspGroupDetails"));
			}
			if(clientInput.has("SEARCH_DATA"))
			{
				JSONObject searchData = clientInput.getJSONObject("SEARCH_DATA");
				if(searchData.get("GROUP_NAME")!=null)
				{
					// Search criteria are attached only through this branch; without SEARCH_DATA
					// every group in the range is read.
					groupQuery.setCriteria(embertable.getSearchCriteria("DspGroupDetails"));
				}
			}
			// A popUp key in the client input, whatever its value, drops the policy count and
			// status message from each row.
			boolean isPopUp = embertable.getClientInput().has("popUp");
			DataObject grpObj = CommonUtil.getPersistence().get(groupQuery);
			Iterator<?> groupIterator = grpObj.getRows("DspGroupDetails");
			while (groupIterator.hasNext()) {
				Row grp = (Row) groupIterator.next();
				Long groupId = (Long) grp.get("GROUP_ID");
				Long sourceId = (Long) grp.get("SOURCE_ID");
				HashMap<String, Object> groupDetailsMap = new HashMap<String, Object>();
				groupDetailsMap.put("GROUP_ID", groupId);
				groupDetailsMap.put("GROUP_NAME", grp.get("GROUP_NAME"));
				// Workgroup workstations get a localized label; every other SOURCE_ID is resolved
				// to a name through DspSourceManager.
				if(sourceId.equals(DspSourceConstants.DomainType.WORKGROUP_WORKSTATION)){
					groupDetailsMap.put("SOURCE_NAME", rb.getString("fap.common.workgroup_workstations"));
				}else{
					groupDetailsMap.put("SOURCE_NAME", DspSourceManager.getInstance().getSource(sourceId).getSourceName());
				}
				// The computer count is fetched per group, one handler call for each row on the
				// page.
				int computersCount = CustomGroupsHandler.getInstance().getEnpCountForGroup(groupId);
				groupDetailsMap.put("COMPUTERS_CONFIGURED", computersCount);
				if(!isPopUp) {
					// The policy count comes from GroupCacheHandler, again once per group.
					int policiesCount = GroupCacheHandler.getPoliciesCountForGroup(groupId);
					groupDetailsMap.put("POLICIES_APPLIED", policiesCount);
					groupDetailsMap.put("STATUS_MESSAGE", grp.getString("STATUS_MESSAGE"));
				}
				groupsList.add(groupDetailsMap);
			}
		}
		catch(Exception ex){
			// A failure is logged, and the groups built before it are still returned, possibly
			// none.
			logger.log(Level.SEVERE, "ConfiguredGroupsTable getData exception", ex);
		}
		return groupsList;
	}

	@Override
	public int getCount(EmberTable embertable) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspGroupDetails"));
		selectQuery.addSelectColumn(new Column("DspGroupDetails", "GROUP_ID").count());
		selectQuery.setCriteria(embertable.getSearchCriteria("DspGroupDetails"));
		return QueryUtil.getCount(selectQuery);
	}
}
