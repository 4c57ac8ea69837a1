/*
 * Holds one block-executable profile and converts it to and from a persistence Row of the
 * DspBlockExeProfile table. toRow copies every field except the id into a new row. parse reads all
 * columns, including BLOCK_EXE_PROFILE_ID, back into a new instance through the full constructor.
 */
package com.zennera.datasecurityplus.endpoint.models;

import com.adventnet.persistence.Row;

import java.sql.Timestamp;

public class BlockExecutableProfile {

    /**
     * This field is filled only by parse, the full constructor or the setter; toRow leaves it out,
     * so a row built from an instance carries no id.
     */
    private long profileId;
    private String profileName;
    private Timestamp createdTime;
    private String description;
    private Timestamp lastModifiedTime;
    private String createdBy;
    private String lastModifiedBy;
    /**
     * The field is boxed, so unlike profileId it can be null.
     */
    private Boolean isEnabled;

    /**
     * Column values come from the getters, so null fields are passed to row.set as null.
     */
    public Row toRow() {
        Row row = new Row("DspBlockExeProfile");
        row.set("PROFILE_NAME", getProfileName());
        row.set("CREATED_TIME", getCreatedTime());
        row.set("DESCRIPTION", getDescription());
        row.set("LAST_MODIFIED_TIME", getLastModifiedTime());
        row.set("CREATED_BY", getCreatedBy());
        row.set("LAST_MODIFIED_BY", getLastModifiedBy());
        row.set("IS_ENABLED", getIsEnabled());
        return row;
    }

    /**
     * Casts each column to its Java type; a value of another type throws ClassCastException, and a
     * null BLOCK_EXE_PROFILE_ID throws NullPointerException when unboxed into the long.
     */
    public static BlockExecutableProfile parse(Row row) {
        long profileId = (Long) row.get("BLOCK_EXE_PROFILE_ID");
        String profileName = (String) row.get("PROFILE_NAME");
        Timestamp createdTime = (Timestamp) row.get("CREATED_TIME");
        String description = (String) row.get("DESCRIPTION");
        Timestamp lastModifiedTime = (Timestamp) row.get("LAST_MODIFIED_TIME");
        String createdBy = (String) row.get("CREATED_BY");
        String lastModifiedBy = (String) row.get("LAST_MODIFIED_BY");
        Boolean isEnabled = (Boolean) row.get("IS_ENABLED");
        return new BlockExecutableProfile(profileId, profileName, createdTime, description, lastModifiedTime, createdBy, lastModifiedBy, isEnabled);
    }

    /**
     * Leaves profileId at 0 and every other field null until set.
     */
    public BlockExecutableProfile() {
    }

    /**
     * The argument order matches the column reads in parse; swapping two String parameters would
     * compile but mix up the fields.
     */
    public BlockExecutableProfile(long profileId, String profileName, Timestamp createdTime, String description, Timestamp lastModifiedTime, String createdBy, String lastModifiedBy, Boolean isEnabled) {
        this.profileId = profileId;
        this.profileName = profileName;
        this.createdTime = createdTime;
        this.description = description;
        this.lastModifiedTime = lastModifiedTime;
        this.createdBy = createdBy;
        this.lastModifiedBy = lastModifiedBy;
        this.isEnabled = isEnabled;
    }

    public long getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public String getDescription() {
        return description;
    }

    public Timestamp getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setCreatedTime(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLastModifiedTime(Timestamp lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

}
