package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.model.ScPeripheralData;

import java.util.List;

/**
 * @DES 接收数据的回调接口
 */
public interface ReceiveCallback {

    /**
     * 扫描数据设备代理反馈
     * @param list BleModelDevice
     * @return 返回false 则不会进行连接操作
     */
    boolean onReceiveData(List<ScPeripheralData> list);

    /**
     * 刷新接收数据
     */
    void onUpdateReceiveData(ScPeripheralData scPeripheralData);

    /**
     * 获取接收数据器。在没有接收数据器的情况下调用onReceiveData()方法，会出现空指针异常
     */
    boolean checkReceiver();
    
    /**
     * 连接结果或者断开与设备的回调接口
     *
     * @param state 这里会回调几种状态： 连接成功回调 {@link BleCode.BleConnectState#STATE_CONNECTED}  断开连接回调 {@link BleCode.BleConnectState#STATE_DISCONNECTED}
     *              连接失败回调(或者连接达到5个) {@link BleCode.BleConnectState#STATE_ERROR}
     */
    void onConnectionStateChange(int state);

    /**
     * 接收数据
     *
     * @param code 错误状态码
     * @param msg  返回消息
     */
    void onReceiveError(int code, String msg);

    /**
     * 接收结果
     */
    @Deprecated
    void onReceiveCommandData(int type, boolean code, String data);

    /**
     * 接收结果
     *
     * @param type 命令类型
     * @param code 结果码
     * @param data 返回数据
     */
    void onReceiveCommandData(int type, int code, String data);

    /**
     * 接收结果
     *
     * @param type    命令类型
     * @param code    结果码
     * @param oadData 返回数据
     */
    void onReceiveCommandData(int type, int code, byte[] oadData);
}
