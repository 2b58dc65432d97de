/*
 * Filters incoming scan broadcasts by action and drops those that carry an error code. It
 * throttles the rest so that at most one result is forwarded every few seconds, as a broadcast
 * addressed to this app. The forwarded intent carries the request code and, when the scan list is
 * present and not empty, the address of the list's first device.
 */
package com.jalnolor.bluetoothsdk.receiver;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * 只负责转发扫描结果
 */
public class BleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Time of the last forwarded result, in whole seconds. It is static so it persists across
     * receiver instances in the process, and its start value of 0 lets the first broadcast
     * through.
     */
    private static long lastReceiveTime = 0;

    public static final String APP_FOREGROUND_SCAN_RESULT = "com.jalnolor.ble.app_foreground_scan_result";

    public static final String APP_FOREGROUND_STOP_SERVICE = "com.jalnolor.ble.app_foreground_stop_service";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing request code is forwarded as 0.
        int requestCode = intent.getIntExtra("requestCode", 0);
        // -1 is the default when the intent has no error extra, so only a real error code stops
        // the broadcast below.
        final int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
        final int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        if (TextUtils.equals(intent.getAction(), "com.blesdk.receiver.BleBroadcastReceiver")) {
            if (errorCode != -1) {
                LogUtils.e("ScanResult", "扫描出错，错误码: " + errorCode);
                return;
            }
            //5s内只接收一次结果
            if (System.currentTimeMillis() / 1000 - lastReceiveTime > 5) {
                Log.d("BleBroadcastReceiver", intent.getAction() + " errorCode:" + errorCode + " callbackType："
                        + callbackType + " requestCode:" + requestCode);
                lastReceiveTime = System.currentTimeMillis() / 1000;
                Intent appIntent;
                appIntent = new Intent(APP_FOREGROUND_SCAN_RESULT);
                // Limits delivery of the forwarded broadcast to this app's own package.
                appIntent.setPackage(context.getPackageName());
                if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
                    List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                    if (!results.isEmpty()) {
                        ScanResult scan = results.get(0);
                        Log.d("BleBroadcastReceiver", "onScanResult : " + scan.getDevice().getAddress());
                        appIntent.putExtra("scanAddress", scan.getDevice().getAddress());
                    }
                }
                appIntent.putExtra("requestCode", requestCode);
                context.sendBroadcast(appIntent);
            }
        }
    }
}
