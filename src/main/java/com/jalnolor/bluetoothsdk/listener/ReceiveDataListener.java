package com.jalnolor.bluetoothsdk.listener;

import com.jalnolor.bluetoothsdk.model.ScPeripheralData;

import java.util.List;

/**
 * 蓝牙数据监听接口
 */
public interface ReceiveDataListener {
    /**
     * 单次监护模式需要一次性回传数据的响应监听回调（单次监护的数据在蓝牙连接断开钱回传）
     */
    public void onReceiveData(String macAddress, List<ScPeripheralData> singleMonitorDataList);

    /**
     * 开启连续监护模式需要一次性回传数据的响应监听回调（包括历史数据，单次监护的数据在蓝牙连接断开钱回传）
     */
    public void onUpdateReceiveData(String macAddress, ScPeripheralData scPeripheralData);

    /**
     * 本次连接接收到的错误信息
     */
    public void onReceiveError(String macAddress, int errorCode, String errorMessage);

    /**
     * 本次连接接收到的连接状态信息
     */
    public void onConnectionStateChange(String macAddress, int state);

    /**
     * 蓝牙回调的命令
     */
    @Deprecated
    public void onReceiveCommandData(String deviceId, int command, boolean isSuc, String msg);

    /**
     * 回调蓝牙设备的命令
     *
     * @param resultCode 0：成功
     */
    public void onReceiveCommandData(String deviceId, int command, int resultCode, String msg);

    /**
     * 回调蓝牙设备的命令
     */
    public void onReceiveCommandData(String deviceId, int command, int msgType, byte[] msgValue);
}
