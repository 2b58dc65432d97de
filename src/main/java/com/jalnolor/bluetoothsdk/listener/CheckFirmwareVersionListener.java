package com.jalnolor.bluetoothsdk.listener;

import com.jalnolor.bluetoothsdk.http.respmodel.CheckFirmwareVersionResp;

/**
 * 固件版本检测结果监听类
 */
public interface CheckFirmwareVersionListener {
    /**
     * 固件版本联网信息检测成功
     */
    public void checkSuccess(CheckFirmwareVersionResp.Data data);
    /**
     * 固件版本检测失败
     */
    public void checkFail();
}
