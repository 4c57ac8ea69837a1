/*
 * Wraps a single device instance path string, which can be read and replaced through its getter
 * and setter.
 */
package com.zennera.datasecurityplus.endpoint.models;

public class RSBlackListDevices {

    private String deviceInstancePath;

    public RSBlackListDevices(String deviceInstancePath) {
        this.deviceInstancePath = deviceInstancePath;
    }

    public String getDeviceInstancePath() {
        return deviceInstancePath;
    }

    public void setDeviceInstancePath(String deviceInstancePath) {
        this.deviceInstancePath = deviceInstancePath;
    }
}
