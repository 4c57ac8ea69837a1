/*
 * Pairs a peripheral device id with its name in a mutable holder; both fields are boxed, so either
 * may be null.
 */
package com.zennera.datasecurityplus.endpoint.models;

public class RSEndpointPeripheralDevices {

    private Long peripheralDeviceId;
    private String peripheralDeviceName;

    /**
     * Neither argument is checked, so a null id or name is kept as given.
     */
    public RSEndpointPeripheralDevices(Long peripheralDeviceId, String peripheralDeviceName) {
        this.peripheralDeviceId = peripheralDeviceId;
        this.peripheralDeviceName = peripheralDeviceName;
    }

    public Long getPeripheralDeviceId() {
        return peripheralDeviceId;
    }

    public String getPeripheralDeviceName() {
        return peripheralDeviceName;
    }

    public void setPeripheralDeviceId(Long peripheralDeviceId) {
        this.peripheralDeviceId = peripheralDeviceId;
    }

    public void setPeripheralDeviceName(String peripheralDeviceName) {
        this.peripheralDeviceName = peripheralDeviceName;
    }

}
