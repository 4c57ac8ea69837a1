/*
 * Stores block-executable profiles and their rules in the DspBlockExeProfile,
 * DspBlockExeProfileExeMapping, DspPathRule and DspHashRule tables, and keeps the profile cache
 * and endpoints in step with them. Each rule is written as a mapping row tying an application name
 * and block type to a profile, followed by a path or hash row keyed by that mapping's generated
 * id. Reads join the four tables with left joins and flatten the result into one map per rule.
 * Saves and bulk enable, disable and delete write to the database first, then refresh or prune the
 * cache, then push configuration to endpoints.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.applicationcontrol;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.manageengine.fap.common.server.util.TableUtil;
import com.zennera.datasecurityplus.endpoint.cache.BlockExecutableProfilesCacheHandler;
import com.zennera.datasecurityplus.endpoint.constants.CONFIG_TYPE;
import com.zennera.datasecurityplus.endpoint.constants.ConfigurationType;
import com.zennera.datasecurityplus.endpoint.models.BlockExecutableProfile;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.zennera.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointCommonUtil;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class BlockExecutableDBHandler {

	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference
	 * before the constructor has finished.
	 */
	private static volatile BlockExecutableDBHandler instance = null;

	public static BlockExecutableDBHandler getInstance() {
		if(instance == null) {
			synchronized (BlockExecutableDBHandler.class) {
				if(instance == null) {
					instance = new BlockExecutableDBHandler();
				}
			}
		}
		return instance;
	}

	private BlockExecutableDBHandler() {

	}

	/**
	 * Any exception, including a lookup that finds no row, is logged and turned into null, so
	 * callers must check for null.
	 */
	public Row getBlockExeProfileRowForId(long profileId) {
		Criteria criteria = new Criteria(new Column("DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID"), profileId, QueryConstants.EQUAL);

		try {
			DataObject dataObject = CommonUtil.getPersistence().get("DspBlockExeProfile", criteria);
			return dataObject.getFirstRow("DspBlockExeProfile");
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage());
			return null;
		}
	}

	/**
	 * Collects only profiles whose IS_ENABLED is true. If the query fails, the set built so far
	 * (possibly empty) is returned rather than an error.
	 */
	public HashSet<Long> getBlockExecutablesProfileIdList() {
		HashSet<Long> blockExecutableProfileIdList = new HashSet<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("DspBlockExeProfile", new Criteria(new Column("DspBlockExeProfile", "IS_ENABLED"), true, QueryConstants.EQUAL));
			Iterator iterator = dataObject.getRows("DspBlockExeProfile");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				blockExecutableProfileIdList.add((Long)row.get("BLOCK_EXE_PROFILE_ID"));
			}
			return blockExecutableProfileIdList;
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage());
			return blockExecutableProfileIdList;
		}

	}

	/**
	 * Unlike the public readers, this rethrows DataAccessException after logging, so a failed
	 * lookup aborts the edit in saveBlockExeProfile before any old rules are deleted.
	 */
	private HashSet<Long> getBlockExeProfileExeMappingIdList(long profileId) throws DataAccessException {
		HashSet<Long> blockExeProfileExeMappingIdList = new HashSet<Long>();
		Criteria criteria = new Criteria(new Column("DspBlockExeProfileExeMapping", "BLOCK_EXE_PROFILE_ID"), profileId, QueryConstants.EQUAL);
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("DspBlockExeProfileExeMapping", criteria);
			Iterator rowIterator = dataObject.getRows("DspBlockExeProfileExeMapping");
			while(rowIterator.hasNext()) {
				Row row = (Row)rowIterator.next();
				blockExeProfileExeMappingIdList.add((Long)row.get("BLOCK_EXE_PROFILE_EXE_MAPPING_ID"));
			}
		}catch (DataAccessException e) {
			logger.log(Level.SEVERE, e.getMessage());
			throw e;
		}
		return blockExeProfileExeMappingIdList;
	}

	/**
	 * The generated BLOCK_EXE_PROFILE_ID is read back from the same data object after the add, so
	 * the -1 placed in the model by saveBlockExeProfile is not what it returns.
	 */
	private  Long addBlockExecutableProfile(BlockExecutableProfile blockExecutableProfile) throws Exception {
		Long profileId = null;
		try {
			DataObject dataObject = new WritableDataObject();

			dataObject.addRow(blockExecutableProfile.toRow());

			CommonUtil.getPersistence().add(dataObject);

			profileId = (Long) dataObject.getFirstRow("DspBlockExeProfile").get("BLOCK_EXE_PROFILE_ID");
		}catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
			throw ex;
		}
		return profileId;
	}

	/**
	 * The profile rows are deleted by an IN over all the ids at once. The ids are dropped from the
	 * cache only if that delete did not throw, and any failure is reported as false instead of
	 * being thrown.
	 */
	private boolean deleteBlockExecutableProfiles(HashSet <Long> profileIds) {
		try {
			Criteria criteria = new Criteria(new Column("DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID"), profileIds.toArray(new Long[] {}), QueryConstants.IN);
			TableUtil.deleteRowsFromTable(criteria);
			BlockExecutableProfilesCacheHandler.removeBlockExecutableProfilesListFromCache(profileIds);
			return true;
		}catch(Exception e) {
			logger.log(Level.SEVERE, e.toString());
			return false;
		}
	}

	/**
	 * Returns the generated mapping id; a failed insert is thrown on, so no rule row is stored
	 * without its mapping.
	 */
	private Long addExeToProfile (String exeName, String exeType, long profileId) throws Exception {
		Long blockExeProfileExeMappingId = (long) -1;
		try {
			DataObject dataObject = new WritableDataObject();
			Row row = new Row("DspBlockExeProfileExeMapping");

			row.set("BLOCK_EXE_PROFILE_ID", profileId);
			row.set("APPLICATION_NAME", exeName);
			row.set("BLOCK_TYPE", exeType);

			dataObject.addRow(row);

			CommonUtil.getPersistence().add(dataObject);

			blockExeProfileExeMappingId = (Long)dataObject.getFirstRow("DspBlockExeProfileExeMapping").get("BLOCK_EXE_PROFILE_EXE_MAPPING_ID");
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			throw e;
		}
		return blockExeProfileExeMappingId;
	}

	/**
	 * The mapping row is inserted first because the path row needs its generated id. A failure in
	 * either insert is rethrown to the caller.
	 */
	private void addPathRule(String exeName, String exePath, long profileId) throws Exception {
		Long blockExeProfileExeMappingId = addExeToProfile(exeName, "PATH", profileId);
		try {
			DataObject dObj = new WritableDataObject();
			Row row = new Row("DspPathRule");

			row.set("APPLICATION_NAME",exeName);
			row.set("BLOCK_EXE_PROFILE_EXE_MAPPING_ID", blockExeProfileExeMappingId);
			row.set("PATH", exePath);
			row.set("LAST_MODIFIED_TIME", new Timestamp(new Date().getTime()));

			dObj.addRow(row);
			CommonUtil.getPersistence().add(dObj);
		}catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			throw e;
		}
	}

	/**
	 * Same two-step insert as addPathRule. The two hash strings and the size are stored exactly as
	 * given; they are only re-encoded later, when read for endpoints.
	 */
	private void addHashRule(String exeName, String md5HashString, String sha256HashString, long profileId, long size) throws Exception {
		Long blockExeProfileExeMappingId = addExeToProfile(exeName, "HASH", profileId);
		try {
			DataObject dObj = new WritableDataObject();
			Row row = new Row("DspHashRule");

			row.set("APPLICATION_NAME",exeName);
			row.set("BLOCK_EXE_PROFILE_EXE_MAPPING_ID", blockExeProfileExeMappingId);
			row.set("MD5_HASH_STRING", md5HashString);
			row.set("SHA_HASH_STRING", sha256HashString);
			row.set("LAST_MODIFIED_TIME", new Timestamp(new Date().getTime()));
			row.set("SIZE", size);

			dObj.addRow(row);
			CommonUtil.getPersistence().add(dObj);
		}catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			throw e;
		}
	}

	/**
	 * All three joins are left joins, so a profile with no rules still comes back, and each
	 * mapping brings whichever of its path or hash row exists.
	 */
	private List<Join> getJoinForBlockExeProfileApplicationDetails(){
		Join exeMappingJoin = new Join("DspBlockExeProfile", "DspBlockExeProfileExeMapping", new String[] {"BLOCK_EXE_PROFILE_ID"}, new String[] {"BLOCK_EXE_PROFILE_ID"}, Join.LEFT_JOIN);
		Join pathRuleJoin = new Join("DspBlockExeProfileExeMapping", "DspPathRule", new String[] {"BLOCK_EXE_PROFILE_EXE_MAPPING_ID"}, new String[] {"BLOCK_EXE_PROFILE_EXE_MAPPING_ID"}, Join.LEFT_JOIN);
		Join hashRuleJoin = new Join("DspBlockExeProfileExeMapping", "DspHashRule", new String[] {"BLOCK_EXE_PROFILE_EXE_MAPPING_ID"}, new String[] {"BLOCK_EXE_PROFILE_EXE_MAPPING_ID"}, Join.LEFT_JOIN);

		return Arrays.asList(new Join[] {exeMappingJoin, pathRuleJoin, hashRuleJoin});
	}

	public DataObject getDataObjectForBlockExeProfile(Long profileId) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspBlockExeProfile"));
		List<Join> joinList = getJoinForBlockExeProfileApplicationDetails();
		for(Join join: joinList) {
			selectQuery.addJoin(join);
		}
		if(profileId != null) {
			selectQuery.setCriteria(new Criteria(new Column("DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID"), profileId, QueryConstants.EQUAL));
		}else {
			// no id given: match every profile
			selectQuery.setCriteria(new Criteria(new Column("DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID"), null, QueryConstants.NOT_EQUAL));
		}
		// Selects every column of all four joined tables, so getApplicationRulesFromDataObject can
		// read the DspPathRule and DspHashRule rows straight from the result.
		selectQuery.addSelectColumn(Column.getColumn(null,"*"));

		try {
			// On failure this returns null rather than an empty data object.
			return CommonUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns all path rules first, then all hash rules. Each path entry carries "-" for both
	 * hashes, and each hash entry carries "-" for PATH plus a SIZE key that path entries lack.
	 */
	public ArrayList<HashMap<String, Object>> getApplicationRulesFromDataObject(DataObject dataObject, CONFIG_TYPE config_type) {
		ArrayList<HashMap<String, Object>> blockExecutableRules = new ArrayList<>();

		try {
			Iterator	rowIterator = dataObject.getRows("DspPathRule");
			while(rowIterator.hasNext()) {
				HashMap<String, Object>  hashMap = new HashMap<>();
				Row row = (Row)rowIterator.next();
				hashMap.put("APPLICATION_NAME", row.get("APPLICATION_NAME"));
				hashMap.put("BLOCK_TYPE", "PATH");
				hashMap.put("PATH", row.get("PATH"));
				hashMap.put("MD5_HASH_STRING", "-");
				hashMap.put("SHA_HASH_STRING", "-");
				blockExecutableRules.add(hashMap);
			}
			rowIterator = dataObject.getRows("DspHashRule");
			while(rowIterator.hasNext()) {
				HashMap<String, Object> hashMap = new HashMap<>();
				Row row = (Row)rowIterator.next();
				hashMap.put("APPLICATION_NAME", row.get("APPLICATION_NAME"));
				hashMap.put("BLOCK_TYPE", "HASH");
				hashMap.put("PATH", "-");
				String md5HashString = (String)row.get("MD5_HASH_STRING");
				String sha256HashString = (String)row.get("SHA_HASH_STRING");
				// For a config type other than these two, the hash entry has no MD5_HASH_STRING or
				// SHA_HASH_STRING key at all.
				if(config_type == CONFIG_TYPE.NON_ENDPOINT) {
					hashMap.put("MD5_HASH_STRING", md5HashString);
					hashMap.put("SHA_HASH_STRING", sha256HashString);
				}
				else if(config_type == CONFIG_TYPE.ENDPOINT) {
					// The stored hex text is decoded to bytes and re-encoded with
					// CommonUtil.toHexString. A string of odd length or with non-hex characters
					// makes decodeHex throw; the catch below then ends the loop, and only the
					// rules gathered so far are returned.
					hashMap.put("MD5_HASH_STRING", CommonUtil.toHexString(Hex.decodeHex(md5HashString.toCharArray())));
					hashMap.put("SHA_HASH_STRING", CommonUtil.toHexString(Hex.decodeHex(sha256HashString.toCharArray())));
				}
				hashMap.put("SIZE", row.get("SIZE"));
				blockExecutableRules.add(hashMap);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}

		return blockExecutableRules;
	}

	/**
	 * Returns "true" on success, "DUPLICATE" when the name is already taken, and "false" on any
	 * exception. A profile_Id of "new" creates a profile; any other value is read as the numeric
	 * id of the profile to edit.
	 */
	public String saveBlockExeProfile(JSONObject jsonData) {
		String status = "false";
		try {
			String profileName = jsonData.get("PROFILE_NAME").toString();
			String description = jsonData.has("DESCRIPTION") ? jsonData.get("DESCRIPTION").toString() : "Block Executable Profile";
			HashSet<Long> profileIds = new HashSet<>();
			Long profileId = null;
			// The trimmed name is what gets stored. The upper-cased copy is used only for the
			// duplicate-name check, which receives the current id so an edit can keep its own
			// name.
			profileName = EndPointCommonUtil.trimAdvanced(profileName);
			String pName = profileName.toUpperCase();
			if(!jsonData.get("profile_Id").equals("new")) {
				profileId = jsonData.getLong("profile_Id");
			}
			if(!EndPointUtil.checkIfNameAlreadyExist(profileId, pName, "DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID", "PROFILE_NAME")) {
				boolean isDisabled = false;
				if(profileId != null) {
					profileIds.add(profileId);
					Criteria criteria = new Criteria(new Column("DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID"), profileId, QueryConstants.EQUAL);
					// The enabled flag is read before the update, because a disabled profile must
					// not be put back into the cache further down.
					if(!((Boolean)CommonUtil.getPersistence().get("DspBlockExeProfile", criteria).getFirstRow("DspBlockExeProfile")
							.get("IS_ENABLED")))
						isDisabled = true;
					UpdateQuery updateQuery = new UpdateQueryImpl("DspBlockExeProfile");
					updateQuery.setCriteria(criteria);
					updateQuery.setUpdateColumn("PROFILE_NAME", profileName);
					updateQuery.setUpdateColumn("DESCRIPTION", description);
					CommonUtil.getPersistence().update(updateQuery);

					//edit profile exe mappings
					Long[] blockExeProfileExeMappingIdList = getBlockExeProfileExeMappingIdList(profileId).toArray(new Long[] {});

					criteria = new Criteria(new Column("DspBlockExeProfileExeMapping", "BLOCK_EXE_PROFILE_EXE_MAPPING_ID"), blockExeProfileExeMappingIdList, QueryConstants.IN);
					TableUtil.deleteRowsFromTable(criteria);

					criteria = new Criteria(new Column("DspPathRule", "BLOCK_EXE_PROFILE_EXE_MAPPING_ID"), blockExeProfileExeMappingIdList, QueryConstants.IN);
					TableUtil.deleteRowsFromTable(criteria);

					criteria = new Criteria(new Column("DspHashRule", "BLOCK_EXE_PROFILE_EXE_MAPPING_ID"), blockExeProfileExeMappingIdList, QueryConstants.IN);
					TableUtil.deleteRowsFromTable(criteria);
				}else {
					//add Block Executable Profile
					Timestamp now = new Timestamp(new Date().getTime());
					// A new profile starts enabled, with "Admin" as both creator and modifier. The
					// -1 id is replaced by the id the database generates.
					BlockExecutableProfile blockExecutableProfile = new BlockExecutableProfile(-1L, profileName, now, description, now, "Admin", "Admin", true);
					profileId = addBlockExecutableProfile(blockExecutableProfile);
				}
				// profileIds is rebuilt to hold the single id, which also covers the create path
				// where the id only becomes known after the insert.
				profileIds = new HashSet<>();
				profileIds.add(profileId);

				JSONArray exesToAdd = jsonData.getJSONArray("EXES_TO_ADD");
				// An entry whose BLOCK_TYPE is neither PATH nor HASH is skipped. A SIZE that is
				// not a whole number makes Long.parseLong throw, so the method returns "false".
				for(int i = 0; i < exesToAdd.length(); i++) {
					JSONObject exe = exesToAdd.getJSONObject(i);
					String blockType = exe.get("BLOCK_TYPE").toString();
					if(blockType.equals("PATH")) {
						String path = exe.get("PATH").toString();
						String exeName = exe.get("APPLICATION_NAME").toString();
						addPathRule(exeName, path, profileId);
					}else if(blockType.equals("HASH")) {
						String exeName = exe.get("APPLICATION_NAME").toString();
						String md5HashString = exe.get("MD5_HASH_STRING").toString();
						String sha256HashString = exe.get("SHA_HASH_STRING").toString();
						String size = exe.get("SIZE").toString();
						addHashRule(exeName, md5HashString, sha256HashString, profileId, Long.parseLong(size));
					}
				}

				// New profiles are always enabled, so they always reach the cache. An edited
				// profile reaches it only if it was already enabled.
				if(!isDisabled)
					BlockExecutableProfilesCacheHandler.updateBlockExecutableProfileCache(profileIds);

				// Only edits push the changed profile to endpoints. A new profile has no endpoints
				// yet that would need the update.
				if(!jsonData.get("profile_Id").equals("new")) {
					EndpointManager.getInstance().updateConfigurationInEndpoint(profileIds, ConfigurationType.BLOCK_EXE);
				}

				status =  "true";
			} 
			else {
				status = "DUPLICATE";
			}

		}catch (Exception e) { 
			logger.log(Level.SEVERE, e.getMessage());
		}
		return status;
	}

	/**
	 * Expects "operation", "selectionList" (profile ids) and "HTTP_REQUEST" holding an
	 * HttpServletRequest. Returns "false" only when an exception is thrown or a delete fails.
	 */
	public String operateOnBlockExeProfiles(JSONObject requestJSON) {
		String status = "true";
		
		try {
			String operation = requestJSON.getString("operation");
			JSONArray arr = requestJSON.getJSONArray("selectionList");
			HashSet<Long> idList = new HashSet<>();

			for( int i = 0; i<arr.length(); i++ ) {
				idList.add(arr.getLong(i));
			}
			UpdateQuery update =  new UpdateQueryImpl("DspBlockExeProfile");
			Criteria criteria = new Criteria(new Column("DspBlockExeProfile", "BLOCK_EXE_PROFILE_ID"), idList.toArray(new Long[] {}), QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get("DspBlockExeProfile", criteria);
			Iterator<Row> rowsIterator = dataObject.getRows("DspBlockExeProfile");
			// One audit entry is written per selected profile before the operation runs. Default
			// profiles store a localisation key as their name, so that key is resolved to display
			// text for the log.
			rowsIterator.forEachRemaining(profileRow -> {
				boolean isDefault = profileRow.getBoolean("IS_DEFAULT");
				
				String profileName = profileRow.getString("PROFILE_NAME");
				if(isDefault) {
					profileName = I18NUtils.getInstance().getString(profileName);
				}
				
				EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.PROCESS_RESTRICTION,
						EndpointInternalAuditingUtil.getActionForOperation(operation), true, isDefault,
						(HttpServletRequest) requestJSON.get("HTTP_REQUEST"), profileName);
			});
			HashSet<Long> endpointList = new HashSet<Long>();
			switch(operation){
				case "enable":
					update.setUpdateColumn("IS_ENABLED", true);
					update.setCriteria(criteria);
					CommonUtil.getPersistence().update(update);
					BlockExecutableProfilesCacheHandler.updateBlockExecutableProfileCache(idList);
					// For enable, the cache is refreshed first so that the endpoint lookup sees
					// the newly enabled profiles.
					endpointList = BlockExecutableProfilesCacheHandler.getEndpointsForBlockExecutableProfilesList(idList);
					break;

				case "disable":
					update.setUpdateColumn("IS_ENABLED", false);
					update.setCriteria(criteria);
					CommonUtil.getPersistence().update(update);
					// For disable and delete, the endpoints are read from the cache before the
					// profiles are removed from it, since afterwards the lookup would no longer
					// find them.
					endpointList = BlockExecutableProfilesCacheHandler.getEndpointsForBlockExecutableProfilesList(idList);
					BlockExecutableProfilesCacheHandler.removeBlockExecutableProfilesListFromCache(idList);
					break;

				case "delete":
					endpointList = BlockExecutableProfilesCacheHandler.getEndpointsForBlockExecutableProfilesList(idList);
					// deleteBlockExecutableProfiles catches its own errors, so a failed delete
					// shows up here only as a "false" status, and the endpoint push below still
					// runs.
					status = deleteBlockExecutableProfiles(idList) == true ? "true" : "false";
					break;
			}
			// Unlike saveBlockExeProfile, this pushes endpoint ids under
			// ConfigurationType.DEVICES. For an operation name not in the switch, the set is
			// empty, and the call still runs with it.
			EndpointManager.getInstance().updateConfigurationInEndpoint(endpointList, ConfigurationType.DEVICES);
		}catch(Exception e) {
			status = "false";
			logger.log(Level.SEVERE, e.getMessage());
		}
		return status;
	}

}
