/*
 * Scans for Bluetooth LE devices through the compat scanner in one of two ways: a foreground scan
 * reports each result to a BleScanCallback, and a background scan delivers matches through a
 * PendingIntent. startScan stores the target address and listener in shared fields and then starts
 * scanning with scanCallback. scanCallback reads those fields when results arrive, logs newly seen
 * devices, and stops the scan once the target address appears. Filters and scan mode are built the
 * same way for both scan kinds, with config overriding the low-power default.
 */
package com.jalnolor.bluetoothsdk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.jalnolor.bluetoothsdk.util.BleParam;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * BLE设备的扫描工具类
 */
public class BleScanner {

    public BluetoothLeScanner leScanner;
    public static BleScanner instance;
    /**
     * Target address of the current foreground scan; when non-empty, a result with this address
     * stops the scan.
     */
    public String deviceAddress;
    /**
     * Address of the device logged most recently, so a run of results from one device is logged
     * once; a different device in between causes it to be logged again.
     */
    public String lastDiscoveredAddress;
    /**
     * Listener for the current foreground scan; each startScan call replaces it, and it also
     * reports failures to start a background scan.
     */
    public BleScanCallback callback;
    /**
     * Optional settings; only its scan mode is read, and it replaces the low-power default.
     */
    public Config config;

    /**
     * Handles results of scans started by startScan and reads deviceAddress, lastDiscoveredAddress
     * and callback when each result arrives, so a later startScan changes how late results from an
     * earlier scan are handled.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();

            if (!TextUtils.isEmpty(deviceAddress)) {
                if (!TextUtils.equals(lastDiscoveredAddress, device.getAddress())) {
                    lastDiscoveredAddress = device.getAddress();
                    LogUtils.d("Discover the device\uff1aname = " + device.getName() + "; rssi = " + rssi + "; address = " + device.getAddress());
                }

                // Stop as soon as the requested device has been found
                if (TextUtils.equals(deviceAddress, device.getAddress())) {
                    // The scan is stopped before this result reaches callback below, so the
                    // listener still receives the matching device.
                    stopScan();
                }
            }

            if (callback != null) {
                callback.onScannerResult(rssi, device);
                return;
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                // Batched results pass one by one through the single-result path with callbackType
                // 0, so logging, stopping and forwarding apply to each of them.
                this.onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            if (callback != null) {
                callback.onScanFailed(errorCode);
            }

            LogUtils.e("Scan failed: " + errorCode);
        }
    };


    public BleScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The adapter comes from the connection manager's singleton; below API 21, or when
            // there is no adapter, leScanner stays null.
            BluetoothAdapter adapter = BleConnectManager.getInstance().getBleAdapter();
            if (adapter != null) {
                leScanner = adapter.getBluetoothLeScanner();
            }
        }
    }

    /**
     * Creates the shared instance on the first call; the class lock stops two threads from both
     * constructing it.
     */
    public static BleScanner getScanner() {
        if (instance == null) {
            synchronized (BleScanner.class) {
                if (instance == null) {
                    instance = new BleScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Init the configuration for scanning device
     *
     * @param config
     */
    public void initScanConfig(Config config) {
        this.config = config;
    }

    /**
     * Start scanning by the specified device address
     *
     * @param deviceAddress
     * @param callback
     */
    public void startScan(String deviceAddress, BleScanCallback callback) {
        // Passes the built-in service UUID list, but a non-empty address takes precedence in the
        // four-argument overload, so the UUIDs become filters only when deviceAddress is null or
        // empty.
        startScan(deviceAddress, BleParam.TEMPER_SERVICEUUIDS, null, callback);
    }

    /**
     * Start scanning by the specified last connected devices address
     *
     * @param context
     * @param callbackIntent
     * @param deviceAddresses
     * @param requestCode
     */
    public void startBackgroundScan(Context context, PendingIntent callbackIntent, List<String> deviceAddresses, int requestCode) {
        // Returns without reporting anything when an argument is missing or the address list is
        // empty.
        if (context == null || callbackIntent == null || deviceAddresses == null || deviceAddresses.isEmpty()) {
            return;
        }

        LogUtils.d("startBackgroundScan:" + deviceAddresses);
        try {
            //初始化过滤条件
            List<ScanFilter> filters = new ArrayList<>();

            for (int i = 0; i < deviceAddresses.size(); i++) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setDeviceAddress(deviceAddresses.get(i));
                filters.add(builder.build());
            }

            //初始化扫描参数
            ScanSettings.Builder scanBuilder = new ScanSettings.Builder();
            scanBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            if (config != null) {
                scanBuilder.setScanMode(config.getScanMode());
            }
            ScanSettings settings = scanBuilder.build();


            // Matches arrive through callbackIntent, not scanCallback, so stopping on
            // deviceAddress and delivery to callback do not apply to this scan.
            BluetoothLeScannerCompat.getScanner().startScan(filters, settings, context, callbackIntent, requestCode);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("Scan failed: " + e.getMessage());
            // callback is whatever the last startScan stored and may be null.
            if (callback != null) {
                callback.onScanFailed(-1);
            }
        }

    }

    /**
     * Stops a PendingIntent scan; pass the context, intent and request code used in
     * startBackgroundScan. Exceptions are printed and swallowed.
     */
    public void stopScan(Context context, PendingIntent callbackIntent, int requestCode) {
        if (context == null || callbackIntent == null) {
            return;
        }

        try {
            BluetoothLeScannerCompat.getScanner().stopScan(context, callbackIntent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 准备要扫描的蓝牙设备地址或者服务列表
     *
     * @param deviceAddress
     * @param serviceUUIDs
     * @param deviceAddresses
     * @param callback
     */
    public void startScan(String deviceAddress, UUID[] serviceUUIDs, List<String> deviceAddresses, BleScanCallback callback) {

        // Stored before the scan starts so scanCallback sees the new target and listener for this
        // scan's results.
        this.deviceAddress = deviceAddress;
        this.callback = callback;

        //初始化过滤条件
        List<ScanFilter> filters = new ArrayList<>();

        // Only one filter source is used: a single address first, otherwise service UUIDs,
        // otherwise the address list. For example, an empty address with two UUIDs gives two
        // service filters, and if all three are empty no filters are set.
        if (!TextUtils.isEmpty(deviceAddress)) {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setDeviceAddress(deviceAddress);
            filters.add(builder.build());

        } else if (serviceUUIDs != null && serviceUUIDs.length > 0) {

            for (int i = 0; i < serviceUUIDs.length; i++) {

                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setServiceUuid(new ParcelUuid(serviceUUIDs[i]));
                filters.add(builder.build());
            }

        } else if (deviceAddresses != null && !deviceAddresses.isEmpty()) {

            for (int i = 0; i < deviceAddresses.size(); i++) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setDeviceAddress(deviceAddresses.get(i));
                filters.add(builder.build());
            }

        }


        //初始化扫描参数
        ScanSettings.Builder scanBuilder = new ScanSettings.Builder();

        scanBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        if (config != null) {
            scanBuilder.setScanMode(config.getScanMode());
        }

        ScanSettings settings = scanBuilder.build();


        try {

            BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("Scan failed: " + e.getMessage());
            if (callback != null) {
                // -1 is passed here when starting the scan threw an exception.
                callback.onScanFailed(-1);
            }
        }
    }


    public void stopScan() {
        try {
            // Stops only the scan tied to scanCallback; exceptions are printed and swallowed.
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
