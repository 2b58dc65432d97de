/*
 * A bound device with its type, name and MAC, all fixed at construction. equals and hashCode both
 * use only the MAC, so a hash-based collection keeps one entry per MAC even when type or name
 * differ.
 */
package com.jalnolor.bluetoothsdk.info;

import java.util.Objects;

/**
 * A bound device. Two entries are equal when their MAC addresses are.
 */
public class HardwareInfo {
    private int hardType;
    private String deviceName;
    private String macAddress;

    public HardwareInfo(int hardType, String deviceName, String macAddress) {
        this.hardType = hardType;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
    }

    public int getHardType() {
        return hardType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean equals(Object o) {
        // Type and name are ignored. Two entries whose MACs are both null also count as equal.
        return o instanceof HardwareInfo && Objects.equals(macAddress, ((HardwareInfo) o).macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(macAddress);
    }
}
