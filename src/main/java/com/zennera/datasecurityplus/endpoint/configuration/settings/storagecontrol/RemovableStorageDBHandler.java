/*
 * Reads and writes removable-storage profiles, their registry-policy and peripheral-device mapping
 * rows, and blacklisted device paths through the persistence layer from CommonUtil. A static block
 * loads every registry policy row once, when the class loads, into a shared JSONArray that
 * getDefaultRegPolicy hands out. Saving a profile updates or creates the profile row, deletes and
 * rebuilds both of its mapping sets in the same DataObject, and then commits them together.
 * Deleting a profile removes and commits the profile row first, then its mapping rows, and
 * optionally its endpoint-policy mappings. The read methods catch data-access failures and return
 * what they gathered, except getDataObjectForRSProfile, which returns null.
 */
package com.zennera.datasecurityplus.endpoint.configuration.settings.storagecontrol;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.manageengine.fap.common.server.util.TableUtil;
import com.zennera.datasecurityplus.endpoint.models.RSBlackListDevices;
import com.zennera.datasecurityplus.endpoint.models.RSProfilePeripheralDeviceMapping;
import com.zennera.datasecurityplus.endpoint.models.RSProfileRegistryPolicyMap;
import com.zennera.datasecurityplus.endpoint.models.RemovableStorageProfile;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the single instance from getInstance only gives callers an object to
 * call these methods on.
 */
public class RemovableStorageDBHandler {

	private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * volatile lets the double-checked locking in getInstance see a fully built instance, not just
	 * a set reference.
	 */
	private static volatile RemovableStorageDBHandler instance = null;
	/**
	 * Resolved once, at class load, by DBObjectUtil.getUVHValues from a handle string;
	 * getRSProfileIDsForBLDevices filters its mapping rows on this ID.
	 */
	private static final Long BLOCK_ALL_BLACKLISTED_DEV_ENABLED = DBObjectUtil.getUVHValues("DspRSRegistryPolicy", "dsprsregistrypolicy:REG_POLICY_ID:DEP_RS_5");
	/**
	 * Filled only by the static block and returned by reference from getDefaultRegPolicy, so a
	 * caller that changes an entry changes it for every later caller.
	 */
	private static JSONArray regPolicyList = new JSONArray();
	static {
		// A DataAccessException or JSONException is logged and class loading still completes,
		// leaving the list with whatever rows were added before the failure.
		try {
			AdapterI18NBase rb = I18NUtils.getInstance();
			SelectQuery regPolicyQuery = new SelectQueryImpl(Table.getTable("DspRSRegistryPolicy"));
			regPolicyQuery.addSelectColumn(Column.getColumn("DspRSRegistryPolicy", "*"));
			DataObject regPolicyObject = CommonUtil.getPersistence().get(regPolicyQuery);
			Iterator<?> iterator = regPolicyObject.getRows("DspRSRegistryPolicy");
			while (iterator.hasNext()) {
				Row regPolicyRow = (Row) iterator.next();
				JSONObject regPolicy = new JSONObject();
				regPolicy.put("PolicyId", regPolicyRow.get("REG_POLICY_ID"));
				regPolicy.put("PolicyName", EndPointUtil.getDefaultOrI18nString(regPolicyRow, "REG_POLICY_DISPLAY_NAME", true, rb));
				// Every entry starts with both flags false; nothing in this class sets them
				// afterwards.
				regPolicy.put("IS_DEFAULT", false);
				regPolicy.put("isChecked", false);
				regPolicyList.put(regPolicy);
			}
		} catch (DataAccessException | JSONException e) {
			LOGGER.log(Level.SEVERE, "Error while getting default regPolicies : ",e);
		}
	}

	/**
	 * @return Returns the static instance of RemovableStorageDBHandler.
	 */
	public static RemovableStorageDBHandler getInstance() {
		// The outer check skips the lock once the instance exists; the inner check stops a second
		// thread that waited on the lock from building another instance.
		if (instance == null) {
			synchronized (RemovableStorageDBHandler.class) {
				if (instance == null) {
					instance = new RemovableStorageDBHandler();
				}
			}
		}

		return instance;
	}

	public JSONArray getDefaultRegPolicy() {
		return regPolicyList;
	}

	/**
	 * Returns Removable Storage Profile Ids.
	 * @return <code>HashSet</code> with Removable Storage Profile ids.
	 */
	public HashSet<Long> getRmvStrgProfileIds() {

		HashSet<Long> profIds = new HashSet<>();
		try {
			SelectQuery rmvStrgProfQuery = new SelectQueryImpl(Table.getTable("DspRemovableStorageProfiles"));
			rmvStrgProfQuery.addSelectColumn(Column.getColumn("DspRemovableStorageProfiles", "*"));
			DataObject rmvStrgProfDObj = CommonUtil.getPersistence().get(rmvStrgProfQuery);
			Iterator<?> rmvStrgProfIter = rmvStrgProfDObj.getRows("DspRemovableStorageProfiles");
			while (rmvStrgProfIter.hasNext()) {
				Row rmvStrgProfRow = (Row) rmvStrgProfIter.next();
				// The set drops duplicate IDs, and the cast expects PROFILE_ID to be read as a
				// Long; on a query failure the set comes back empty.
				profIds.add((Long) rmvStrgProfRow.get("PROFILE_ID"));
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Error while getting rsProfileIDs : ", e);
		}

		return profIds;
	}

	/**
	 * Returns the Black Listed devices.
	 * @return <code>JSONArray</code> object with all the details.
	 */
	public JSONArray getBlacklistedDeviceIds() {
		JSONArray blockSelectedUSBList = new JSONArray();
		try {
			SelectQuery strgDevQuery = new SelectQueryImpl(Table.getTable("DspBlackListedDevices"));
			strgDevQuery.addSelectColumn(Column.getColumn("DspBlackListedDevices", "*"));
			DataObject strgDevQueryDObj = CommonUtil.getPersistence().get(strgDevQuery);
			Iterator<?> strgDevQueryIter = strgDevQueryDObj.getRows("DspBlackListedDevices");
			while (strgDevQueryIter.hasNext()) {
				Row row = (Row) strgDevQueryIter.next();
				// The array holds DEVICE_INSTANCE_PATH values, not DEVICE_ID values, in the order
				// the rows come back.
				blockSelectedUSBList.put(row.get("DEVICE_INSTANCE_PATH"));
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Error while getting blackListed devices : ",e);
		}
		return blockSelectedUSBList;
	}

	/**
	 * Returns the Profile IDs mapped to the registry policy that blocks all blacklisted devices.
	 * @return <code>HashSet</code> with the Profile IDs
 	 */
	public HashSet<Long> getRSProfileIDsForBLDevices() {
		HashSet<Long> devInstRemovStrgProfileMapList = new HashSet<>();
			try {
				SelectQuery regPolicyQuery = new SelectQueryImpl(Table.getTable("DspRSProfileRegPolicyMapping"));
				Criteria cri = new Criteria(Column.getColumn("DspRSProfileRegPolicyMapping", "REG_POLICY_ID"), BLOCK_ALL_BLACKLISTED_DEV_ENABLED, QueryConstants.EQUAL);
				regPolicyQuery.setCriteria(cri);
				regPolicyQuery.addSelectColumn(Column.getColumn("DspRSProfileRegPolicyMapping", "*"));
				DataObject regPolicyObject = Objects.requireNonNull(CommonUtil.getPersistence()).get(regPolicyQuery);
				// The same criteria are applied again when reading rows out of the DataObject, so
				// only rows for the block-all policy ID are collected.
				Iterator<?> iterator = regPolicyObject.getRows("DspRSProfileRegPolicyMapping", cri);
				while (iterator.hasNext()) {
					Row regPolicyRow = (Row) iterator.next();
					devInstRemovStrgProfileMapList.add((Long) regPolicyRow.get("PROFILE_ID"));
				}
			} catch (DataAccessException e) {
				// The failure goes to standard error rather than to LOGGER, and the method still
				// returns the set gathered so far.
				e.printStackTrace();
			}
		return devInstRemovStrgProfileMapList;
	}

	private List<Join> getJoinForRSProfiles() {
		// Left joins keep profiles that have no registry-policy or device mappings; such profiles
		// come back with no rows in those mapping tables.
		Join regPolicyJoin = new Join("DspRemovableStorageProfiles", "DspRSProfileRegPolicyMapping", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.LEFT_JOIN);
		Join peripheralDeviceJoin = new Join("DspRemovableStorageProfiles", "DspRSProfilePeripheralDeviceMapping", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.LEFT_JOIN);
		return Arrays.asList(new Join[]{regPolicyJoin, peripheralDeviceJoin});
	}

	/**
	 * Returns the Removable Storage Profile Data Object for all/given Id.
	 * @param profileId Optional id to filter.
	 * @return <code>DataObject</code> with the Removable Storage Profile details.
	 */
	public DataObject getDataObjectForRSProfile(Long profileId) {

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspRemovableStorageProfiles"));
			for (Join join : getJoinForRSProfiles()) {
				selectQuery.addJoin(join);
			}
			// With a profile ID, only that profile and its mappings are read. With null, a
			// NOT_EQUAL null criterion is used to select every profile.
			if (profileId != null) {
				selectQuery.setCriteria(new Criteria(new Column("DspRemovableStorageProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			} else {
				selectQuery.setCriteria(new Criteria(new Column("DspRemovableStorageProfiles", "PROFILE_ID"), null, QueryConstants.NOT_EQUAL));
			}
			// A null table name with "*" selects every column of the base table and both joined
			// tables.
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			return CommonUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns Endpoint Policy Ids mapped for a RS Profile.
	 * @param profId Removable Storage Profile Id.
	 * @return <code>ArrayList</code> of Endpoint Policy Ids.
	 */
	public ArrayList<Long> getEndpointPoliciesForRSProfile(long profId) {
		ArrayList<Long> idlist = new ArrayList<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DspEndpointPolicyRSProfileMapping"));
			// profId is a primitive long, so this method cannot be asked for a null ID.
			Criteria Cri = new Criteria(Column.getColumn("DspEndpointPolicyRSProfileMapping", "PROFILE_ID"), profId, QueryConstants.EQUAL);
			query.setCriteria(Cri);
			query.addSelectColumn(Column.getColumn("DspEndpointPolicyRSProfileMapping", "*"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator<?> iter = dObj.getRows("DspEndpointPolicyRSProfileMapping");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				idlist.add((Long) row.get("POLICY_ID"));
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Error while getting endpoint policies for rsprofile : ",e);
		}
		return idlist;
	}

	/**
	 * Adds a new Removable Storage Profile.
	 * @param rsProfile <code>RemovableStorageProfile</code> object with Profile details
	 * @return ProfileId of the added Removable Storage Profile.
	 * @throws Exception when the Adding Removable Storage Profile Details fails
	 */
	public Long addRemovableStorageProfile(RemovableStorageProfile rsProfile) throws Exception {

		Long profileID = null;
		LOGGER.log(Level.INFO, "Adding a Removable Storage Profile");
			// A lookup failure here propagates to the caller. An empty result means no profile has
			// this ID, so a new row is built; otherwise the stored row is edited in place.
			DataObject dObj = CommonUtil.getPersistence().get("DspRemovableStorageProfiles", new Criteria(Column.getColumn("DspRemovableStorageProfiles", "PROFILE_ID"), rsProfile.getProfileId(), QueryConstants.EQUAL));
			Row row;
				if (dObj.isEmpty()) {
					dObj = new WritableDataObject();
					row = new Row("DspRemovableStorageProfiles");
				} else {
					row = dObj.getFirstRow("DspRemovableStorageProfiles");
				}
				row.set("PROFILE_NAME", rsProfile.getProfileName());
				row.set("PROFILE_DESCRIPTION", rsProfile.getProfileDescription());
				row.set("MODIFICATION_TIME", rsProfile.getModificationTime());
				// On the create path the fresh WritableDataObject is still empty at this point,
				// because the row has not been added yet, so the same branch choice holds as
				// above.
				if (dObj.isEmpty()) {
					dObj.addRow(row);
					// Filling the generated values assigns PROFILE_ID before the commit, so it can
					// be read on the next line and used in the mapping rows. Example: a new
					// profile gets its ID here, while an existing profile with ID 5 goes through
					// updateRow and returns 5.
					DataAccess.fillGeneratedValues(dObj);
				} else {
					dObj.updateRow(row);
				}
				profileID = (Long) dObj.getFirstValue("DspRemovableStorageProfiles", "PROFILE_ID");

				// Both helpers delete the profile's old mapping rows straight away and only queue
				// the new rows in dObj; the update below commits the profile row together with the
				// new mappings.
				addRSProfilePolicyMapRow(dObj, profileID, rsProfile.getRegPoliciesToBlock());
				addRSProfilePeripheralDeviceMapRow(dObj, profileID, rsProfile.getPDevices());
				// The helpers log and throw on their own errors, so a failed mapping step leaves the
				// profile row unsaved, though its old mappings may already be deleted.
				CommonUtil.getPersistence().update(dObj);
		return profileID;
	}

	private void addRSProfilePeripheralDeviceMapRow(DataObject dObj, Long profileID, JSONArray pDevices) throws Exception {
		LOGGER.log(Level.FINE, "Adding Removable Storage Profile Peripheral Devices Map Row");
		try {
			Criteria cr = new Criteria(Column.getColumn("DspRSProfilePeripheralDeviceMapping", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
			// This delete runs at once through persistence, not through dObj, so it is not undone
			// if the later update fails.
			CommonUtil.getPersistence().delete(cr);
			// Each element must read as a long. A bad element ends the loop and the save.
			for (int index = 0; index < pDevices.length(); index++) {
				Row row = new Row("DspRSProfilePeripheralDeviceMapping");
				row.set("PROFILE_ID", profileID);
				row.set("PERIPHERAL_DEVICE_ID", pDevices.getLong(index));
				dObj.addRow(row);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while adding Removable Storage Profile Peripheral Devices Map Row", ex);
			// Rethrowing makes addRemovableStorageProfile stop before its update, so none of the
			// rows queued in dObj are saved.
			throw ex;
		}
	}

	private void addRSProfilePolicyMapRow(DataObject dObj, Long profileID, JSONArray regpoliciesList) throws Exception {
		LOGGER.log(Level.FINE, "Adding a Removable Storage Profile Policy Map");
		try {
			Criteria cr = new Criteria(Column.getColumn("DspRSProfileRegPolicyMapping", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cr);
					// Same rule as the peripheral device mapping: the old rows are removed first,
					// and a bad element stops the loop and the save.
					for (int index = 0; index < regpoliciesList.length(); index++) {
						Row row = new Row("DspRSProfileRegPolicyMapping");
						// getLong parses each element, so a string that reads as a number also
						// works; the REG_POLICY_ID values are stored as given, without a check
						// against the policy list.
						row.set("REG_POLICY_ID", regpoliciesList.getLong(index));
						row.set("PROFILE_ID", profileID);
						dObj.addRow(row);
					}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while adding rs profile regPolicy map row", ex);
			throw ex;
		}
	}

	/**
	 * Adds a new Blacklist device.
	 * @param rsBlackListDevices Removable based Blacklisted Device.
	 * @return String with the status of the operation as true, false or DUPLICATE.
	 */
	public String addRSBlacklistDevice(RSBlackListDevices rsBlackListDevices) {

		// Status is one of three strings: "true" when the device is added, "DUPLICATE" when the
		// path is already present, and "false" on any exception.
		String status = "true";
		try {
			// The EndPointUtil check looks for this instance path in the DEVICE_INSTANCE_PATH
			// column of the blacklist table; a true result means nothing is written.
			if (!EndPointUtil.checkIfNameAlreadyExist(null, rsBlackListDevices.getDeviceInstancePath(), "DspBlackListedDevices", "DEVICE_ID", "DEVICE_INSTANCE_PATH")) {

				LOGGER.log(Level.INFO, "Adding a Removable Storage Blacklist Device {0}", rsBlackListDevices.getDeviceInstancePath());
				DataObject dObj = new WritableDataObject();
				Row row = new Row("DspBlackListedDevices");
				row.set("DEVICE_INSTANCE_PATH", rsBlackListDevices.getDeviceInstancePath());
				dObj.addRow(row);
				// Only DEVICE_INSTANCE_PATH is set on the new row before it is added.
				CommonUtil.getPersistence().add(dObj);
			} else {
				status = "DUPLICATE";
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while adding removable storage BL devices");
			LOGGER.log(Level.SEVERE, ex.toString());
			status = "false";
		}
		return status;
	}

	/**
	 * Deletes a Removable Storage Profile
	 * @param profileID Removable Storage Profile Id
	 * @param isEndptPolicyDelete Boolean value if the endpoint policy mappings should be deleted
	 * @return String with the status of the operation as true or false
	 */
	public String deleteRemovableStorageProfile(Long profileID, Boolean isEndptPolicyDelete) {

		String status;
		LOGGER.log(Level.FINE, "Deleting a Removable Storage Profile Endpoint Policy Map");
		try {
			Criteria cri = new Criteria(Column.getColumn("DspRemovableStorageProfiles", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("DspRemovableStorageProfiles", cri);
			Row row = dObj.getRow("DspRemovableStorageProfiles");
			// The profile row is deleted and committed before any mapping is touched, so a later
			// failure still leaves the profile removed.
			dObj.deleteRow(row);
			CommonUtil.getPersistence().update(dObj);

			RSProfileRegistryPolicyMap deleteRow = new RSProfileRegistryPolicyMap(profileID, null);
			// Both mapping helpers log their own errors without throwing, so the status stays
			// "true" even if a mapping delete fails.
			deleteRSProfilePolicyMapRow(deleteRow);

			RSProfilePeripheralDeviceMapping deletePeripheralDevicesRow = new RSProfilePeripheralDeviceMapping(profileID, null);
			deleteRSProfilePeripheralDeviceMapRow(deletePeripheralDevicesRow);

			// isEndptPolicyDelete is unboxed here; a null value throws, which the catch turns into
			// "false" after the profile and its mappings are already deleted.
			if(isEndptPolicyDelete) {
				deleteRSProfileEndpointPolicyMapRow(profileID);
			}
			status = "true";
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while deleting removable storage profile");
			LOGGER.log(Level.SEVERE, ex.toString());
			status = "false";
		}
		return status;
	}

	/**
	 * Delets a Endpoint Policy in the Removable Storage Profile Map.
	 */
	public void deleteRSProfileEndpointPolicyMapRow(Long profileID) {
		LOGGER.log(Level.FINE, "Deleting a Removable Storage Profile Endpoint Policy Map");
		try {
			Criteria cri = new Criteria(Column.getColumn("DspEndpointPolicyRSProfileMapping", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
			// All endpoint-policy mapping rows for the profile are deleted; a failure is only
			// logged, and the caller is not told.
			Objects.requireNonNull(CommonUtil.getPersistence()).delete(cri);

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while deleting rs profile endpoint policy map row");
			LOGGER.log(Level.SEVERE, ex.toString());
		}
	}

	/**
	 * Deletes a Reg_policy in the Removable Storage Profile Map.
	 */
	public void deleteRSProfilePolicyMapRow(RSProfileRegistryPolicyMap rsProfilePolicyMap ) {
		LOGGER.log(Level.FINE, "Deleting a Removable Storage Profile Policy Map");
		try {
			// Only the profile ID is read from the map object, so every registry-policy mapping of
			// that profile is removed, whatever policy ID the object holds.
			Criteria cri = new Criteria(Column.getColumn("DspRSProfileRegPolicyMapping", "PROFILE_ID"), rsProfilePolicyMap.getProfileId(), QueryConstants.EQUAL);
			TableUtil.deleteRowsFromTable(cri);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while deleting rs profile reg policy map row");
			LOGGER.log(Level.SEVERE, ex.toString());
		}
	}

	/**
	 * Deletes a Peripheral_Device Id in the Removable Storage Profile Map.
	 */
	public void deleteRSProfilePeripheralDeviceMapRow(RSProfilePeripheralDeviceMapping rsProfilePeripheralDeviceMapping) {
		LOGGER.log(Level.FINE, "Deleting a Removable Storage Profile Policy Map");
		try {
			// As with the registry policies, only the profile ID is used, so every device mapping
			// of the profile is removed.
			Criteria cri = new Criteria(Column.getColumn("DspRSProfilePeripheralDeviceMapping", "PROFILE_ID"), rsProfilePeripheralDeviceMapping.getProfileId(), QueryConstants.EQUAL);
			TableUtil.deleteRowsFromTable(cri);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while deleting rs profile pdevice map row");
			LOGGER.log(Level.SEVERE, ex.toString());
		}
	}

	/**
	 * Deletes Black Listed Devices.
	 * @param criteria Criteria selecting the Blacklisted Devices to be deleted.
	 * @return String with the status of the deletion, always true.
	 */
	public String deleteBlackListedDevices(Criteria criteria) {
		String status = "true";
		try {
			// The criteria alone decide which table and rows are deleted; a failure is printed to
			// standard error and the status is not changed.
			Objects.requireNonNull(CommonUtil.getPersistence()).delete(criteria);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * True when a profile with a different ID already uses this name. Passing a profile's own ID
	 * leaves that profile out: with profile 1 named "USB", ("USB", 1) gives false and ("USB", 2)
	 * gives true. A lookup failure gives false.
	 */
	public boolean doesProfileExist(@NonNull String profileName, Long profileID) {
		Criteria nameCriteria = new Criteria(new Column("DspRemovableStorageProfiles", "PROFILE_NAME"), profileName, QueryConstants.EQUAL);
		// With a null profileID, the NOT_EQUAL null criterion is the same one used to select every
		// profile above, so any profile with the name counts.
		Criteria otherIdCriteria = new Criteria(new Column("DspRemovableStorageProfiles", "PROFILE_ID"), profileID, QueryConstants.NOT_EQUAL);

		DataObject profileObject = null;
		try {
			profileObject = CommonUtil.getPersistence().get("DspRemovableStorageProfiles", nameCriteria.and(otherIdCriteria));
		} catch (DataAccessException ex) {
			LOGGER.log(Level.SEVERE, "Error while getting data from removable storage profile");
			LOGGER.log(Level.SEVERE, ex.toString());
		}
		return profileObject != null && !profileObject.isEmpty();
	}
}
