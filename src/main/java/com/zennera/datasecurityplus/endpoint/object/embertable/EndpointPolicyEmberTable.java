package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointPolicyHandler;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton whose getData reuses the data object and count built by the last getCount on the same
 * request thread; calling getData first fails on the null data object.
 */
public class EndpointPolicyEmberTable implements DefaultEmberTable {

	private static volatile EndpointPolicyEmberTable instance = null;

	public static EndpointPolicyEmberTable getInstance() {
		if (instance == null) {
			synchronized (EndpointPolicyEmberTable.class) {
				if (instance == null) {
					instance = new EndpointPolicyEmberTable();
				}
			}
		}
		return instance;
	}

	private final ThreadLocal<DataObject> policyDataObject = new ThreadLocal<>();
	private final ThreadLocal<Integer> totalCount = ThreadLocal.withInitial(() -> 0);

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable embertable) throws Exception {
		
		Range range = embertable.getRange();
		int startIndex = range.getStartIndex();
		int pageSize = range.getNumberOfObjects();
		int count = totalCount.get();
		// 1-based start: start 1, size 25, total 8 gives end 8.
		int endValue = Math.min(count, (startIndex - 1) + pageSize);
		policyDataObject.get().sortRows("DspEndpointPolicies",
				new SortColumn[] { embertable.getSortColumn("DspEndpointPolicies") });
		ArrayList<HashMap<String, Object>> policyList = EndpointPolicyHandler.getInstance()
				.getPolicyListForTable(policyDataObject.get(), embertable.getSearchCriteria("DspEndpointPolicies"));
		// Slices the page from the full filtered list in memory, as the data object holds every
		// policy row; a start past the filtered total gives an empty page.
		policyList = new ArrayList<>(policyList.subList(Math.min(startIndex - 1, endValue), endValue));
		return policyList;
	}

	@Override
	public int getCount(EmberTable embertable) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspEndpointPolicies"));
		selectQuery.addSelectColumn(Column.getColumn("DspEndpointPolicies", "*"));
		// Loads every policy with names converted to i18n text, so sorting and search see the
		// converted names.
		policyDataObject.set(EndPointUtil.getInstance().getI18nConvertedDataObject(selectQuery, "DspEndpointPolicies",
				"POLICY_NAME"));
		int count = 0;
		Iterator<?> policies = policyDataObject.get().getRows("DspEndpointPolicies",
				embertable.getSearchCriteria("DspEndpointPolicies"));
		while (policies.hasNext()) {
			policies.next();
			count++;
		}
		totalCount.set(count);
		return count;
	}

}
