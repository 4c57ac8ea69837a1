/*
 * Links one profile id to one peripheral device id; as a plain holder it does no lookup or
 * validation of either id.
 */
package com.zennera.datasecurityplus.endpoint.models;

public class RSProfilePeripheralDeviceMapping {

    private Long profileId;
    private Long peripheralDeviceId;

    /**
     * The profile id comes first and the device id second, and both are boxed Longs that accept
     * null.
     */
    public RSProfilePeripheralDeviceMapping(Long profileId, Long peripheralDeviceId) {
        this.profileId = profileId;
        this.peripheralDeviceId = peripheralDeviceId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getPeripheralDeviceId() {
        return peripheralDeviceId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setPeripheralDeviceId(Long peripheralDeviceId) {
        this.peripheralDeviceId = peripheralDeviceId;
    }
}
