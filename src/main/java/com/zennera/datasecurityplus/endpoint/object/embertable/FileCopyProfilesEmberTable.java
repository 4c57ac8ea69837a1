/*
 * Lists file-copy protection profiles for a paged table, with getCount loading the data and
 * getData slicing it. getCount joins DspEndpointProfiles to DspEnpFileCopyProfile, loads the rows
 * through EndPointUtil with PROFILE_NAME converted for i18n, counts the rows matching the search
 * criteria and keeps both the DataObject and the count per thread. getData then sorts that same
 * DataObject, turns it into row maps through FileCopyProtectionHandler and returns one page, so it
 * must follow getCount on the same thread.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.configuration.settings.FileCopyProtectionHandler;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FileCopyProfilesEmberTable implements DefaultEmberTable{
	
	private static volatile FileCopyProfilesEmberTable instance = null;
	
	/**
	 * Has no initial value, so getData on a thread with no earlier getCount gets null here and
	 * throws at sortRows.
	 */
	private final ThreadLocal<DataObject> fileCopyProfilesDataObj = new ThreadLocal<>();
	
	private final ThreadLocal<Integer> totalCount = ThreadLocal.withInitial(() -> 0);
    
	public static FileCopyProfilesEmberTable getInstance()
    {
        if (instance == null)
        {
            synchronized (FileCopyProfilesEmberTable.class)
            {
                if (instance == null)
                {
                    instance = new FileCopyProfilesEmberTable();
                }
            }
        }
        return instance;
    }

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable table) throws Exception {
		Range range = table.getRange();
		int startIndex = range.getStartIndex();
		int pageSize = range.getNumberOfObjects();
		int count = totalCount.get();
		// Page end capped by the total: start 11, size 10 and 25 rows give 20, so rows 11 to 20;
		// with 15 rows the end is 15.
		int endValue = Math.min(count, (startIndex-1) + pageSize);
		
		fileCopyProfilesDataObj.get().sortRows("DspEndpointProfiles", new SortColumn[] { table.getSortColumn("DspEndpointProfiles") });
		ArrayList<HashMap<String, Object>> fileCopyProfilesList = FileCopyProtectionHandler.getInstance().getFileCopyProfileListForTable(fileCopyProfilesDataObj.get(), table.getSearchCriteria("DspEndpointProfiles"));
		// Taking the smaller of start and end keeps the start from passing the end: start 31 with
		// 25 rows gives subList(25, 25), an empty page.
		fileCopyProfilesList = new ArrayList<HashMap<String, Object>>(fileCopyProfilesList.subList(Math.min(startIndex - 1, endValue), endValue));
		
		return fileCopyProfilesList;
	}
    
	@Override
	public int getCount(EmberTable table) throws Exception {
		SelectQuery fileCopyProfilesQuery = new SelectQueryImpl(Table.getTable("DspEndpointProfiles"));
		// The select-all loads rows from both tables into one DataObject.
		Join fcProfRulesJoin = new Join("DspEndpointProfiles", "DspEnpFileCopyProfile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
		fileCopyProfilesQuery.addJoin(fcProfRulesJoin);
		fileCopyProfilesQuery.addSelectColumn(Column.getColumn(null, "*"));
		fileCopyProfilesDataObj.set(EndPointUtil.getInstance().getI18nConvertedDataObject(fileCopyProfilesQuery, "DspEndpointProfiles", "PROFILE_NAME"));
		int count = 0;
		Iterator<?> iterator = fileCopyProfilesDataObj.get().getRows("DspEndpointProfiles",table.getSearchCriteria("DspEndpointProfiles"));
		while(iterator.hasNext()) {
			iterator.next();
			count++;
		}	
		totalCount.set(count);
		return count;
	}

}
