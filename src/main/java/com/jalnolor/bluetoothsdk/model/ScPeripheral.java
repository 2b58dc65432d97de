/*
 * A plain mutable holder for a device found by a scan or connected, filled field by field through
 * setters.
 */
package com.jalnolor.bluetoothsdk.model;

/**
 * A device found by a scan or connected. The app sets the version before checkFirmwareVersion.
 */
public class ScPeripheral {
    private String deviceName;
    private int deviceType;
    private String macAddress;
    private int rssi;
    /**
     * Null until setVersion is called; nothing else in this class fills it.
     */
    private String version;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
