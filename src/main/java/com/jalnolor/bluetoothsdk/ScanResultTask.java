/*
 * Delivers one batch of ScPeripheral entries built by ScanReportTask to that task's
 * ScanResultListener.
 */
package com.jalnolor.bluetoothsdk;

import java.util.List;

public class ScanResultTask implements Runnable {

    public final List deviceList;
    public final ScanReportTask reportTask;

    public ScanResultTask(ScanReportTask reportTask, List deviceList) {
        this.reportTask = reportTask;
        this.deviceList = deviceList;
    }

    public void run() {
        this.reportTask.resultListener.onScannerResult(this.deviceList);
    }
}
