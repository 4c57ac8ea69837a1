/*
 * Lists blacklisted removable storage devices from DspBlackListedDevices for a paged table.
 * getCount runs a COUNT query on DEVICE_ID with the search criteria and keeps the total per
 * thread; getData reads the whole table, sorts and filters it in memory, maps each row to its
 * DEVICE_ID and DEVICE_INSTANCE_PATH and returns the page bounded by that stored total. getData
 * therefore expects getCount to have run first on the same thread.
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
import com.manageengine.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemovableStorageDevicesTable implements DefaultEmberTable 
{
	private static volatile RemovableStorageDevicesTable instance = null;
	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
    /**
     * Per thread, so concurrent requests on the shared instance page against their own totals.
     */
    private final ThreadLocal<Integer> totalCount = ThreadLocal.withInitial(() -> 0);
    
    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads from each building one.
     */
    public static RemovableStorageDevicesTable getInstance()
    {
        if (instance == null)
        {
            synchronized (RemovableStorageDevicesTable.class)
            {
                if (instance == null)
                {
                    instance = new RemovableStorageDevicesTable();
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
    		
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBlackListedDevices"));
	        Range range = table.getRange();
	        int startIndex = range.getStartIndex();
	        int pageSize = range.getNumberOfObjects();
	        int count = totalCount.get();
	        // If the total is out of date, for example 0 before any count, end falls below start
	        // and the page is empty.
	        int endValue = Math.min(count, (startIndex-1) + pageSize);
	        
	        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			// Loads every row of the table; sorting and the search criteria are applied to the
			// DataObject in memory, not in this query.
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
	        dataObject.sortRows("DspBlackListedDevices", new SortColumn[] { table.getSortColumn("DspBlackListedDevices") });
	        Iterator<?> rowIterator =  dataObject.getRows("DspBlackListedDevices",table.getSearchCriteria("DspBlackListedDevices"));  	
			
	        while(rowIterator.hasNext()) {
	        	Row row = (Row)rowIterator.next();
	        	HashMap<String, Object> deviceMap = new HashMap<>();
	    		deviceMap.put("DEVICE_ID",row.get("DEVICE_ID"));
	    		deviceMap.put("DEVICE_INSTANCE_PATH",row.get("DEVICE_INSTANCE_PATH"));
	    		tableConfigList.add(deviceMap);
	        }
	        // Start 21, size 10 and a total of 25 give end 25, so subList(20, 25) holds rows 21 to
	        // 25; if fewer rows match now than the stored total, subList throws and the method
	        // returns null.
	        return new ArrayList<HashMap<String,Object>>(tableConfigList.subList(Math.min(startIndex - 1, endValue), endValue));
    	}
    	catch (Exception ex) {
			// Callers get null instead of an empty list.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
    	return null;	
    }
    
    @Override
    public int getCount(EmberTable table) 
    {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBlackListedDevices"));
		// Counts under the same search criteria getData filters with, so the total matches the
		// filtered rows while the table is unchanged between calls.
		selectQuery.addSelectColumn(new Column("DspBlackListedDevices", "DEVICE_ID").count());
		selectQuery.setCriteria(table.getSearchCriteria("DspBlackListedDevices"));
		totalCount.set(QueryUtil.getCount(selectQuery));
		return totalCount.get();
    }
}
