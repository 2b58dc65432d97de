/*
 * Mutable record tying a device name to its BluetoothGatt handle and a DeviceGattCallback. The
 * constructor sets all three, and each setter replaces one of them on its own, with no null checks
 * and no checks that the three still belong together.
 */
package com.jalnolor.bluetoothsdk.model;

import android.bluetooth.BluetoothGatt;

import com.jalnolor.bluetoothsdk.DeviceGattCallback;

/**
 * 用于保存连接设备GATT信息的Model类
 */
public class ConnectDeviceData {
    private String deviceName;
    /**
     * Stored as given; this class never connects, closes or otherwise uses the handle.
     */
    private BluetoothGatt bluetoothGatt;
    private DeviceGattCallback connectGattCallback;

    public ConnectDeviceData(String deviceName, BluetoothGatt bluetoothGatt, DeviceGattCallback connectGattCallback) {
        this.deviceName = deviceName;
        this.bluetoothGatt = bluetoothGatt;
        this.connectGattCallback = connectGattCallback;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public DeviceGattCallback getConnectGattCallback() {
        return connectGattCallback;
    }

    public void setConnectGattCallback(DeviceGattCallback connectGattCallback) {
        this.connectGattCallback = connectGattCallback;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
