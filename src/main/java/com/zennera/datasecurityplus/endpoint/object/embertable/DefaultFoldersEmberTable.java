/*
 * Lists endpoint folders from DspEndpointDefaultFolders for an ember table, with
 * EndpointFoldersHandler building both queries. getData turns the table's sort object into a
 * SortColumn, takes the range and search criteria, has constructQuery build a page query, and
 * reads the rows through getFolderList. getCount builds the query with no sort or range and the
 * final flag set to true, then counts it. Both methods read showDefaultFolders from the client
 * input and fall back to an empty list or 0 when anything throws.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.folders.EndpointFoldersHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultFoldersEmberTable implements DefaultEmberTable {

	private static volatile DefaultFoldersEmberTable instance = null;

	public static DefaultFoldersEmberTable getInstance() {
		if (instance == null) {
			synchronized (DefaultFoldersEmberTable.class) {
				if (instance == null) {
					instance = new DefaultFoldersEmberTable();
				}
			}
		}
		return instance;
	}

	private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable embertable) throws Exception {
		ArrayList<HashMap<String, Object>> tableData = new ArrayList<>();
		try {
			JSONObject clientInput = embertable.getClientInput();
			// getBoolean throws when showDefaultFolders is absent or not a boolean, and the catch
			// below turns that into an empty result.
			boolean showDefaultFolders = clientInput.getBoolean("showDefaultFolders");
			JSONObject sortData = embertable.getSortObject();
			SortColumn sortColumn;
			// ARCHIVE_STATE, matched case-insensitively, sorts by the ENP_STATE column; any other
			// column_value is used directly as the column name.
			if (sortData.getString("column_value").equalsIgnoreCase("ARCHIVE_STATE")) {
				sortColumn = new SortColumn("DspEndpointDefaultFolders", "ENP_STATE",
						sortData.getBoolean("isAscending"));
			} else {
				sortColumn = new SortColumn("DspEndpointDefaultFolders", sortData.getString("column_value"),
						sortData.getBoolean("isAscending"));
			}
			Range range = embertable.getRange();
			Criteria searchCriteria = embertable.getSearchCriteria("DspEndpointDefaultFolders");
			// A final flag of false builds the page query with sort and range; getCount passes
			// true with neither.
			SelectQuery folderSelectQuery = EndpointFoldersHandler.getInstance().constructQuery(showDefaultFolders,
					sortColumn, searchCriteria, range, false);
			tableData = EndpointFoldersHandler.getInstance().getFolderList(folderSelectQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception getData ", e);
		}
		return tableData;
	}

	@Override
	public int getCount(EmberTable embertable) throws Exception {
		int finalCount = 0;
		try {
			JSONObject clientInput = embertable.getClientInput();
			boolean showDefaultFolders = clientInput.getBoolean("showDefaultFolders");
			Criteria searchCriteria = embertable.getSearchCriteria("DspEndpointDefaultFolders");
			SelectQuery folderSelectQuery = EndpointFoldersHandler.getInstance().constructQuery(showDefaultFolders,
					null, searchCriteria, null, true);
			// The count uses the same search criteria as getData, so the total matches the rows
			// that paging walks through.
			finalCount = QueryUtil.getCount(folderSelectQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception getCount ", e);
		}
		// Errors are logged and reported as a count of 0.
		return finalCount;

	}

}
