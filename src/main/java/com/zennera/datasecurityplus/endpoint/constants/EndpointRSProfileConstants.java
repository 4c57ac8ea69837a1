/*
 * Holds the string keys for the removable-storage profile code as public static final constants,
 * including several table keys.
 */
package com.zennera.datasecurityplus.endpoint.constants;

public class EndpointRSProfileConstants {

    /**
     * Its colon-separated value has a different prefix and ends in DEP_RS_5, unlike the DEP_30 and
     * DEP_31 table keys further down.
     */
    public static final String BLOCK_ALL_BLACKLISTED_DEVICES = "dsprsregistrypolicy:REG_POLICY_ID:DEP_RS_5";
    public static final String REMOVABLE_STORAGE_PROFILES = "removableStorageProfiles";
    public static final String STORAGE_CONTROLLER_TAB = "StorageControllerTab";

    /**
     * PROFILEID and REQ_PROFILE_ID carry the same value, profileId, so either name yields an
     * identical string.
     */
    public static final String PROFILEID = "profileId";
    public static final String REQ_PROFILE_ID = "profileId";
    /**
     * IS_DEFAULT and IS_ENABLED equal EndpointConstants.C_IS_DEFAULT and C_IS_ENABLED, while
     * IS_CHECKED equals EndpointConstants.IS_CHECKED.
     */
    public static final String IS_DEFAULT = "IS_DEFAULT"; // NO I18N
    public static final String IS_CHECKED = "isChecked"; // NO I18N
    public static final String IS_ENABLED = "IS_ENABLED"; // NO I18N

    public static final String SC_PROFILE_NAME = "profileName"; // NO I18N
    public static final String SC_PROFILE_DESCRIPTION = "profileDescription"; // NO I18N
    /**
     * Unlike the lower camel profile keys above, the policy keys start with a capital letter,
     * PolicyId and PolicyName.
     */
    public static final String SC_POLICY_ID = "PolicyId"; // NO I18N
    public static final String SC_POLICY_NAME = "PolicyName"; // NO I18N
    public static final String REMOVABLE_STORAGE_POLICY_LIST = "removableStoragePolicyList";
    /**
     * The capitalised RemovableStorageProfileList is a different string from
     * removableStorageProfiles on REMOVABLE_STORAGE_PROFILES.
     */
    public static final String REMOVABLE_STORAGE_PROFILE_LIST = "RemovableStorageProfileList"; // NO I18N
    public static final String DEVICE_NAME = "deviceName";
    public static final String BLOCK_SELECTED_USB_LIST = "BlockSelectedUSBList";

    public static final String REG_POLICIES_TO_BLOCK = "regPoliciesToBlock";

    public static final String REMOVSTRGPROFILES = "RemovStrgProfiles";
    public static final String MODIFICATION_TIME = "ModificationTime";
    public static final String PERIPHERAL_DEVICES_LIST = "PeripheralDevicesList";
    public static final String PERIPHERAL_DEVICES = "peripheralDevices";
    public static final String REG_POLICY_LIST = "REG_POLICY_LIST";
    public static final String REMOVABLE_STRG_PROFILES_LIST = "removStrgProfilesList";
    public static final String REMOVABLE_STRG_PROFILES_LIST_SIZE = "removStrgProfilesListSize";
    public static final String CONFIGURED_REMOVABLE_STRG_PROFILES_LIST = "CONFIGURED_REMOVABLE_STRG_PROFILES_LIST";
    /**
     * Four similar keys differ in form: start_range_value and start_value use underscores,
     * rangeValue and startValue use camel case, and all four are distinct strings.
     */
    public static final String START_RANGE_VALUE = "start_range_value";
    public static final String START_VALUE = "start_value";
    public static final String RANGE_VALUE = "rangeValue";
    public static final String STARTVALUE = "startValue";
    public static final String CONFIGURED_PROFILES = "ConfiguredProfiles";
    public static final String INCIDENT_LIST_SIZE = "IncidentListSize"; // NO I18N
    public static final String CONFIGURED_INCIDENT_LIST = "CONFIGURED_INCIDENT_LIST"; // NO I18N
    public static final String REMOVABLE_STORAGE_PROFILES_TABLE = "DspEmberTableDetails:EmberTableID:DEP_30";
    public static final String REMOVABLE_STORAGE_DEVICES_TABLE = "DspEmberTableDetails:EmberTableID:DEP_31";
    public static final String FROM_TAB = "FromTab";
    /**
     * Same value as DUPLICATE in EndpointConstants and BlockExecutableConstants.
     */
    public static final String DUPLICATE = "DUPLICATE";
}
