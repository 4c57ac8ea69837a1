/*
 * Describes a removable-storage profile: its name, description, enabled and default flags, a
 * modification time, and two JSON arrays of registry policies to block and peripheral devices. It
 * is built either from a request JSON object or from all values at once.
 */
package com.zennera.datasecurityplus.endpoint.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemovableStorageProfile {

    private Long profileId;
    private String profileName;
    private String profileDescription;
    private boolean isEnabled;
    private boolean isDefault;
    /**
     * When built from JSON, this holds milliseconds since the epoch, because
     * System.currentTimeMillis fills it.
     */
    private Long modificationTime;
    private JSONArray regPoliciesToBlock;
    private JSONArray pDevices;

    /**
     * profileName, profileDescription, regPoliciesToBlock and peripheralDevices are required, and
     * org.json throws JSONException if any is missing or of the wrong type. isEnabled and
     * isDefault are not read and stay false.
     */
    public RemovableStorageProfile(JSONObject requestJSON) {
        this.profileName = requestJSON.getString("profileName");
        this.profileDescription = requestJSON.getString("profileDescription");
        this.regPoliciesToBlock = requestJSON.getJSONArray("regPoliciesToBlock");
        this.pDevices = requestJSON.getJSONArray("peripheralDevices");
        this.modificationTime = System.currentTimeMillis();
        // profileId is optional: when it is absent or not a number, the exception is swallowed and
        // the id stays null. For example, a request without profileId yields a profile with a null
        // id.
        try {
            this.profileId = requestJSON.getLong("profileId");
        } catch (Exception ex) {
            this.profileId = null;
        }
    }

    /**
     * Takes every field directly, setting no timestamp of its own and keeping the given arrays
     * rather than copies.
     */
    public RemovableStorageProfile(Long profileId, String profileName, String profileDescription, boolean isEnabled, boolean isDefault, Long modificationTime, JSONArray regPoliciesToBlock, JSONArray pDevices) {
        this.profileId = profileId;
        this.profileName = profileName;
        this.profileDescription = profileDescription;
        this.isEnabled = isEnabled;
        this.isDefault = isDefault;
        this.modificationTime = modificationTime;
        this.regPoliciesToBlock = regPoliciesToBlock;
        this.pDevices = pDevices;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileDescription() {
        return profileDescription;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Long getModificationTime() {
        return modificationTime;
    }

    public JSONArray getRegPoliciesToBlock() {
        return regPoliciesToBlock;
    }

    public JSONArray getPDevices() {
        return pDevices;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setProfileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setModificationTime(Long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public void setRegPoliciesToBlock(JSONArray regPoliciesToBlock) {
        this.regPoliciesToBlock = regPoliciesToBlock;
    }

    public void setPDevices(JSONArray pDevices) {
        this.pDevices = pDevices;
    }

}
