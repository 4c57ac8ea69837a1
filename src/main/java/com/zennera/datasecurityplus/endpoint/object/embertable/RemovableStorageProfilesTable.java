/*
 * Lists removable storage profiles from DspRemovableStorageProfiles for a paged table, giving each
 * profile's id, shown name, modification time and enabled flag. getCount counts matching
 * PROFILE_ID values under the search criteria and keeps the total per thread; getData reads the
 * whole table, sorts and filters it in memory, builds the row maps and returns the page bounded by
 * that total. getData therefore depends on a getCount from the same thread, and it logs and
 * returns null on any exception.
 */
package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemovableStorageProfilesTable implements DefaultEmberTable
{
	private static volatile RemovableStorageProfilesTable instance = null;
	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Per-thread total so requests sharing the single instance page against their own count; it is
     * 0 until getCount runs on the thread.
     */
    private final ThreadLocal<Integer> totalCount = ThreadLocal.withInitial(() -> 0);
    
    public static RemovableStorageProfilesTable getInstance()
    {
        if (instance == null)
        {
            synchronized (RemovableStorageProfilesTable.class)
            {
                if (instance == null)
                {
                    instance = new RemovableStorageProfilesTable();
                }
            }
        }
        return instance;
    }

    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable table) 
    {
    	ArrayList<HashMap<String, Object>> tableConfigList = new ArrayList<HashMap<String,Object>>();
    	try {
    		// The i18n adapter is fetched once and reused for every row's name.
    		AdapterI18NBase rb = I18NUtils.getInstance();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspRemovableStorageProfiles"));
	        Range range = table.getRange();
	        int startIndex = range.getStartIndex();
	        int pageSize = range.getNumberOfObjects();
	        int count = totalCount.get();
	        // Page end capped by the total: start 1, size 25 and 40 rows give 25; start 26 with 40
	        // rows gives 40, so the second page holds 15.
	        int endValue = Math.min(count, (startIndex-1) + pageSize);
	        
	        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
	        // Sorting and the search filter run on the loaded DataObject, so the whole table is
	        // read whatever the page.
	        dataObject.sortRows("DspRemovableStorageProfiles", new SortColumn[] { table.getSortColumn("DspRemovableStorageProfiles") });
	        Iterator<?> rowIterator =  dataObject.getRows("DspRemovableStorageProfiles",table.getSearchCriteria("DspRemovableStorageProfiles"));  	
			
	        while(rowIterator.hasNext()) {
	        	Row row = (Row)rowIterator.next();
	        	HashMap<String, Object> profileMap = new HashMap<>();
	    		profileMap.put("PROFILE_ID",row.get("PROFILE_ID"));
	    		// IS_DEFAULT goes with the row to EndPointUtil.getDefaultOrI18nString, which uses
	    		// it and rb to turn PROFILE_NAME into the shown name.
	    		Boolean isDefault = (Boolean)row.get("IS_DEFAULT");
	    		String profileName = EndPointUtil.getDefaultOrI18nString(row,"PROFILE_NAME",isDefault,rb);
	    		profileMap.put("PROFILE_NAME",profileName);
	    		profileMap.put("MODIFICATION_TIME",row.get("MODIFICATION_TIME"));
	    		profileMap.put("IS_ENABLED",row.get("IS_ENABLED"));
	    		tableConfigList.add(profileMap);
	        }
	        // A stored total smaller than the start gives an empty page.
	        return new ArrayList<HashMap<String,Object>>(tableConfigList.subList(Math.min(startIndex - 1, endValue), endValue));
    	}
    	catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
    	return null;	
    }
    
    @Override
    public int getCount(EmberTable table) 
    {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspRemovableStorageProfiles"));
		// Counts under the same search criteria getData filters with, so the total and the
		// filtered rows agree while the table is unchanged between calls.
		selectQuery.addSelectColumn(new Column("DspRemovableStorageProfiles", "PROFILE_ID").count());
		selectQuery.setCriteria(table.getSearchCriteria("DspRemovableStorageProfiles"));
		totalCount.set(QueryUtil.getCount(selectQuery));
		return totalCount.get();
    }
	
}
