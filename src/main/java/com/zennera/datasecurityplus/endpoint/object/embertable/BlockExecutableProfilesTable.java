/*
 * Lists block-executable profiles for an ember table and pages them in memory. getCount runs a
 * COUNT query over DspBlockExeProfile with the table's search criteria and stores the result for
 * the calling thread. getData reads every profile row, sorts and filters it in memory, and builds
 * one map per row, including how many NON_ENDPOINT rules each profile holds. It then slices the
 * requested page using that stored count, so getCount must run before getData on the same thread
 * or the page comes back empty.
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
import com.zennera.datasecurityplus.endpoint.configuration.settings.applicationcontrol.BlockExecutableDBHandler;
import com.zennera.datasecurityplus.endpoint.constants.CONFIG_TYPE;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockExecutableProfilesTable implements DefaultEmberTable {

	private static volatile BlockExecutableProfilesTable instance = null;

	/**
	 * Double-checked locking; the volatile field makes the constructed instance visible to threads
	 * that skip the synchronized block.
	 */
	public static BlockExecutableProfilesTable getInstance() {
		if (instance == null) {
			synchronized (BlockExecutableProfilesTable.class) {
				if (instance == null) {
					instance = new BlockExecutableProfilesTable();
				}
			}
		}
		return instance;
	}

	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Kept per request thread, so a concurrent getCount does not change the page bounds getData uses.
	 */
	private final ThreadLocal<Integer> totalCount = ThreadLocal.withInitial(() -> 0);

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable embertable) {
		ArrayList<HashMap<String, Object>> tableConfigList = new ArrayList<HashMap<String, Object>>();
		try {
			AdapterI18NBase rb = I18NUtils.getInstance();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBlockExeProfile"));
			Range range = embertable.getRange();
			// The range start is 1-based, hence the startIndex - 1 offsets below.
			int startIndex = range.getStartIndex();
			int pageSize = range.getNumberOfObjects();
			// Count stored by this thread's last getCount; the initial 0 makes endValue 0 and the
			// page empty.
			int count = totalCount.get();
			// Exclusive end of the page, capped at the total: start 11, size 10 and count 25 give
			// min(25, 20) = 20, so indices 10 to 19 are returned; with count 15 the end is 15 and
			// only five rows come back.
			int endValue = Math.min(count, (startIndex - 1) + pageSize);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			// Every row is fetched; the subList below takes the page, after sorting.
			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
			// Sorting happens in memory on all rows rather than in the query.
			dObj.sortRows("DspBlockExeProfile",new SortColumn[]{embertable.getSortColumn("DspBlockExeProfile")});
	        // Only rows matching the search criteria are iterated, in sorted order, so list
	        // indices line up with the filtered count from getCount.
	        Iterator rows=dObj.getRows("DspBlockExeProfile",embertable.getSearchCriteria("DspBlockExeProfile"));
	        while (rows.hasNext()) {
	        	Row row=(Row)rows.next();
	        	HashMap<String, Object> p = new HashMap<String, Object>();
	            p.put("BLOCK_EXE_PROFILE_ID",row.get("BLOCK_EXE_PROFILE_ID"));
				Boolean isDefault = (Boolean) row.get("IS_DEFAULT");
				// The displayed name is resolved by EndPointUtil from the row, its IS_DEFAULT flag
				// and the i18n bundle.
				String profileName = EndPointUtil.getDefaultOrI18nString(row, "PROFILE_NAME", isDefault, rb);
	            p.put("PROFILE_NAME",profileName);
	            p.put("CREATED_BY",row.get("CREATED_BY"));
	            // Sent as epoch milliseconds; a null LAST_MODIFIED_TIME throws here and ends in
	            // the catch below.
	            p.put("LAST_MODIFIED_TIME", ((Timestamp) row.get("LAST_MODIFIED_TIME")).getTime());
	    		long profileId = (long) row.get("BLOCK_EXE_PROFILE_ID");
	    		// Each filtered row, not just the rows on the page, loads its profile's data
	    		// object again and counts its NON_ENDPOINT rules, so the cost grows with the
	    		// number of stored profiles.
	    		DataObject blockExeProfileDObj = BlockExecutableDBHandler.getInstance()
	    				.getDataObjectForBlockExeProfile(profileId);
	    		long exesBlocked = BlockExecutableDBHandler.getInstance()
	    				.getApplicationRulesFromDataObject(blockExeProfileDObj, CONFIG_TYPE.NON_ENDPOINT).size();
	            p.put("EXECUTABLES_BLOCKED",exesBlocked);
	            p.put("IS_ENABLED", row.get("IS_ENABLED"));
	            tableConfigList.add(p);
	        }
	        // A range starting past the rows collected gives an empty page.
	        return new ArrayList<>(tableConfigList.subList(Math.min(startIndex - 1, endValue), endValue));
		} catch (Exception exp) {
			// Any failure is logged, and the caller then receives null rather than an empty list.
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return null;
	}

	@Override
	public int getCount(EmberTable embertable) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBlockExeProfile"));
		selectQuery.addSelectColumn(new Column("DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID").count());
		selectQuery.setCriteria(embertable.getSearchCriteria("DspBlockExeProfile"));
		// Saved for this thread so that the following getData can bound its page.
		totalCount.set(QueryUtil.getCount(selectQuery));
		return totalCount.get();
	}
	
	
}
