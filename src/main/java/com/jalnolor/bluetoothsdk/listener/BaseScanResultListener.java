package com.jalnolor.bluetoothsdk.listener;

import com.jalnolor.bluetoothsdk.model.ScPeripheral;

import java.util.List;

/**
 * 扫描结果的监听器——扫描层
 */
public interface BaseScanResultListener {
    /**
     * 扫描到的可连接的设备
     */
    public void onScannerResult(List<ScPeripheral> resultList);

    /**
     * 扫描失败
     */
    public void onScanFailed(int errorCode);
}
