/*
 * Receives scan results, one device with its RSSI per call, or a scan failure code.
 */
package com.jalnolor.bluetoothsdk;

import android.bluetooth.BluetoothDevice;

public interface BleScanCallback {
    void onScannerResult( int rssi, BluetoothDevice device);

    void onScanFailed(int errorCode);
}
