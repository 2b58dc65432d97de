/*
 * Timer step of startScanAllDevice. Each second it runs on the manager's main-looper handler,
 * turns the devices gathered since the last step into ScPeripheral entries and hands them to the
 * scan listener through ScanResultTask. It then schedules the next step while the scan is still
 * live.
 */
package com.jalnolor.bluetoothsdk;

import android.bluetooth.BluetoothDevice;

import com.jalnolor.bluetoothsdk.listener.ScanResultListener;
import com.jalnolor.bluetoothsdk.model.ScPeripheral;
import com.jalnolor.bluetoothsdk.util.BleTools;

import java.util.ArrayList;
import java.util.List;

public class ScanReportTask implements Runnable {

    public final ScanResultListener resultListener;
    public final BleConnectManager manager;

    public ScanReportTask(BleConnectManager manager, ScanResultListener resultListener) {
        this.manager = manager;
        this.resultListener = resultListener;
    }

    public void run() {
        if (resultListener != null && BleConnectManager.getScanDeviceList(this.manager) != null) {
            if (!BleConnectManager.getScanDeviceList(this.manager).isEmpty()) {
                List<ScPeripheral> scPeripheralList = new ArrayList<>();
                // scanDeviceList and scanRssiList are filled together, so index i gives the RSSI
                // of device i; the device type comes from the name.
                for (int i = 0; i < BleConnectManager.getScanDeviceList(this.manager).size(); i++) {
                    BluetoothDevice scanDevice = BleConnectManager.getScanDeviceList(this.manager).get(i);
                    int deviceType = BleTools.getDeviceType(scanDevice.getName());
                    ScPeripheral peripheral = new ScPeripheral();
                    peripheral.setDeviceName(scanDevice.getName());
                    peripheral.setDeviceType(deviceType);
                    peripheral.setMacAddress(scanDevice.getAddress());
                    peripheral.setRssi(BleConnectManager.getScanRssiList(this.manager).get(i));
                    scPeripheralList.add(peripheral);
                }
                // Clearing means each report lists only the devices seen since the previous one; a
                // tick that found none reports nothing.
                BleConnectManager.getScanDeviceList(this.manager).clear();
                BleConnectManager.getScanRssiList(this.manager).clear();
                this.manager.runOnUiThread(new ScanResultTask(this, scPeripheralList));
            }
        }
        // 扫描期间每秒重复上报
        if (BleConnectManager.getScanReportRunnable(this.manager) != null) {
            // The chain ends once stopScanDeviceForce nulls the runnable or scanning is cleared.
            // Since this already runs on the main looper, runOnUiThread above runs ScanResultTask
            // inline.
            if (BleConnectManager.scanning) {
                BleConnectManager.getHandler(this.manager).postDelayed(BleConnectManager.getScanReportRunnable(this.manager), 1000);
            }
        }
    }
}
