/*
 * Utility methods that read mapping tables through the persistence layer and turn id-to-id rows
 * into per-id counts or sets, translate name columns through the resource bundle, check for
 * duplicate names against translated values, convert JSON arrays to id sets, build an endpoint
 * filter and Base64-decode strings. The two map builders share one query helper that selects every
 * column of the table, optionally limited to the searched ids. Name checks go through the
 * singleton's translation method, so the duplicate test compares translated names rather than
 * stored keys.
 */
package com.zennera.datasecurityplus.endpoint.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class EndPointUtil{
	/**
	 * Volatile is needed so the double-checked locking in getInstance publishes a fully built
	 * instance to other threads.
	 */
	private static volatile EndPointUtil instance = null;
	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

	public static EndPointUtil getInstance() {
		if (instance == null) {
			synchronized (EndPointUtil.class) {
				// The second null check inside the lock stops two threads that both passed the
				// first check from each creating an instance.
				if (instance == null) {
					instance = new EndPointUtil();
				}
			}
		}
		return instance;
	}

	private EndPointUtil() {

	}
	 
	/**
	 * With a null id set the criteria stay null, so the query returns every row of the table;
	 * otherwise only rows whose search column is IN the given ids are returned.
	 */
	private static DataObject getCommonDataObjectForIdToListId(String tableName,String searchIdColumn,String listIdColumn,HashSet<Long> searchIdList)throws Exception{
		SelectQuery idToListIdQuery = new SelectQueryImpl(Table.getTable(tableName));
        Criteria idToListIdCriteria=null;
		    if(searchIdList!=null){
		    	idToListIdCriteria = new Criteria(Column.getColumn(tableName,searchIdColumn),searchIdList.toArray(new Long[0]) , QueryConstants.IN);
		    }
        idToListIdQuery.setCriteria(idToListIdCriteria);
        idToListIdQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        return CommonUtil.getPersistence().get(idToListIdQuery);
	}
	 
	/**
	 * Counts rows per search id, e.g. rows (5,a),(5,b),(7,c) give {5=2, 7=1}. On any failure the
	 * exception is logged and the map built so far is returned.
	 */
	public static HashMap<Long,Long> getIdToListIdCountMap(String tableName,String searchIdColumn,String listIdColumn,HashSet<Long> searchIdList){
		HashMap<Long,Long> idToListIdCountMap=new HashMap<>();
		try {
			DataObject idToListIdObject =getCommonDataObjectForIdToListId(tableName, searchIdColumn, listIdColumn,searchIdList);
	        Iterator<?> idToListIdIterator = idToListIdObject.getRows(tableName);
	        while (idToListIdIterator.hasNext()) {
	            Row idToListIdRow = (Row) idToListIdIterator.next();
	            Long searchId = (Long) idToListIdRow.get(searchIdColumn);
	            Long count=1L;
	            if (idToListIdCountMap.containsKey(searchId)) {
	            	count=idToListIdCountMap.get(searchId)+1L;
	            }
	            idToListIdCountMap.put(searchId, count);
	        }
	        // Zero entries are added only when no row matched at all; if ids {5,7} are searched
	        // and only 5 has rows, the result is {5=n} with no key for 7.
	        if(idToListIdCountMap.size()==0 && searchIdList!=null){
	        	for(Long searchId:searchIdList){
	        		idToListIdCountMap.put(searchId,0L);
	        	}
	        }
		} catch (Exception ex) {
		    logger.log(Level.SEVERE, "Exception in getAuditProfileToPolicyMap", ex);
		}
		return idToListIdCountMap;
	}
	
	/**
	 * Groups the list-column values into a set per search id, so repeated pairs collapse: rows
	 * (5,a),(5,a),(5,b) give {5=[a,b]}. Failures are logged and the partial map is returned.
	 */
	public static HashMap<Long,HashSet<Long>> getIdToListIdMap(String tableName,String searchIdColumn,String listIdColumn,HashSet<Long> searchIdList){
		HashMap<Long,HashSet<Long>> idToListIdMap=new HashMap<>();
		try {
			DataObject idToListIdObject =getCommonDataObjectForIdToListId(tableName, searchIdColumn, listIdColumn,searchIdList);
	        Iterator<?> idToListIdIterator = idToListIdObject.getRows(tableName);
	        while (idToListIdIterator.hasNext()) {
	            Row idToListIdRow = (Row) idToListIdIterator.next();
	            Long searchId = (Long) idToListIdRow.get(searchIdColumn);
	            Long listId = (Long) idToListIdRow.get(listIdColumn);
	            HashSet<Long> profileList = new HashSet<>();
	            if (idToListIdMap.containsKey(searchId)) {
	            	profileList= idToListIdMap.get(searchId);
	            }
	            profileList.add(listId);
	            idToListIdMap.put(searchId, profileList);
	        }
	        // Searched ids that had no rows are mapped to an empty set.
	        if(searchIdList!=null){
	        	for(Long searchId:searchIdList){
	        		idToListIdMap.putIfAbsent(searchId, new HashSet<>());
	        	}
	        }
		} catch (Exception ex) {
		    logger.log(Level.SEVERE, "Exception in getAuditProfileToPolicyMap", ex);
		}
		return idToListIdMap;
	}
	
	/**
	 * Duplicates collapse into one entry; an element that getLong cannot read as a number throws
	 * JSONException to the caller.
	 */
	public static HashSet<Long> getHashSetLongFromJsonArray(JSONArray jsonArray) throws JSONException{
		HashSet<Long> idList = new HashSet<>();
		for(int i = 0;i<jsonArray.length();i++) {
			idList.add(jsonArray.getLong(i));
		}
		return idList;
	}
	
	/**
	 * Replaces each row's name-column key with its translation from the current resource bundle.
	 * Rows are updated only in the returned DataObject; nothing here writes them back to the
	 * database.
	 */
	public DataObject getI18nConvertedDataObject(SelectQuery selectQuery,String tableName,String nameColumn) throws DataAccessException {
		AdventNetResourceBundle rb  = ResourceBundleMgr.getInstance().getBundle();
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator<?> iterator = dataObject.getRows(tableName);
		while(iterator.hasNext())
		{
		  Row keyRow = (Row) iterator.next();
		  String nameKey = (String) keyRow.get(nameColumn);
		  keyRow.set(nameColumn,rb.getString(nameKey));
		  dataObject.updateRow(keyRow);
		}
		return dataObject;
	}
	
	/**
	 * Loads and translates every row of the table, then filters in memory, so the name is matched
	 * against translated text, not the stored key. Passing the id of the row being edited excludes
	 * that row, letting it keep its own name; with a null id any match counts.
	 */
	public static Boolean checkIfNameAlreadyExist(Long id,String name,String tableName,String idColumnName,String nameColumnName) throws Exception {
		boolean isExist = false;
		Criteria nameCriteria = new Criteria(Column.getColumn(tableName, nameColumnName),name,QueryConstants.EQUAL);
		if(id!=null) {
			nameCriteria = nameCriteria.and(new Criteria(Column.getColumn(tableName, idColumnName), id, QueryConstants.NOT_EQUAL));
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        DataObject policyDataObj = EndPointUtil.getInstance().getI18nConvertedDataObject(selectQuery, tableName, nameColumnName);
        Iterator<?> iterator = policyDataObj.getRows(tableName, nameCriteria);
        if(iterator.hasNext()) {
        	isExist = true;
        }
        return isExist;
	}
	
	/**
	 * When isDefault is true the stored value is treated as a bundle key and its translation is
	 * returned; otherwise the raw value is returned as text. A null column value throws
	 * NullPointerException at toString.
	 */
	public static String getDefaultOrI18nString(Row row, String columnName, boolean isDefault, AdapterI18NBase rb) {
		String value = row.get(columnName).toString();
        if (isDefault) {
        	value = rb.getString(value);
        }
		return value;
	}
			
	 // Matches Windows machines whose operating system is not a server edition
	 public static Criteria getEndpointCriteria(){
		    Criteria computerDetailsCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OPERATING_SYSTEM"), "server", 23);
	        // Both conditions are joined with AND, so a row must pass each one.
	        computerDetailsCriteria = computerDetailsCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "OPERATING_SYSTEM"), "windows", 22));
	        return computerDetailsCriteria;
	  }
	 
	 /**
	  * Base64-decodes the input and builds a string with the platform default charset. If decoding
	  * fails, the error is logged and the input is returned unchanged.
	  */
	 public static String decrypt(String obfuscatedValue){
		 try{
			byte[] decodedBytes = Base64.getDecoder().decode(obfuscatedValue);
			return new String(decodedBytes);
		}catch(Exception ex){
			 logger.log(Level.SEVERE, "Exception in EndpointUtil decrypt", ex);
		}
		return obfuscatedValue;
	}
}
