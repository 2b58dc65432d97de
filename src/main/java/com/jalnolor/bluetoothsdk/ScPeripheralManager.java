package com.jalnolor.bluetoothsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import com.jalnolor.bluetoothsdk.http.client.ExtBasicRetrofitClient;
import com.jalnolor.bluetoothsdk.http.client.Urls;
import com.jalnolor.bluetoothsdk.listener.CheckFirmwareVersionListener;
import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;
import com.jalnolor.bluetoothsdk.listener.ScanResultListener;
import com.jalnolor.bluetoothsdk.model.BleCommandData;
import com.jalnolor.bluetoothsdk.model.ScPeripheral;
import com.jalnolor.bluetoothsdk.util.BleCode;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.util.List;

/**
 * @DES Sdk使用类
 */

public class ScPeripheralManager {
    //实例
    public static ScPeripheralManager instance;
    //配置
    public Config config;

    //获取单例
    public static ScPeripheralManager getInstance() {
        // Created lazily on first call, once; the lock is taken only while instance is still null.
        if (instance == null) {
            synchronized (ScPeripheralManager.class) {
                if (instance == null) {
                    instance = new ScPeripheralManager();
                }
            }
        }
        return instance;
    }

    private ScPeripheralManager() {
        // Do nothing
    }

    /**
     * 初始化蓝牙Sdk
     *
     * @param appId        appId
     * @param appSecret    appSecret
     * @param sessionToken 公司服务器设置的Token
     * @param context      ApplicationContext
     */
    public void init(Context context, String appId, String appSecret, String sessionToken) {
        // Passing a null config makes applyConfig install a default Config.
        init(context, appId, appSecret, sessionToken, null);
    }

    /**
     * 初始化蓝牙Sdk
     *
     * @param appId        appId
     * @param appSecret    appSecret
     * @param sessionToken 公司服务器设置的Token
     * @param context      ApplicationContext
     * @param config       sdk配置Config
     */
    public void init(Context context, String appId, String appSecret, String sessionToken, Config config) {
        //配置
        SdkContext.getInstance().initContext(context.getApplicationContext(), appId, appSecret, sessionToken);
        // Must run after initContext, because the log-file branch of applyConfig reads the context
        // from SdkContext.
        applyConfig(config);
        //初始化BleCode
        BleCode.init(context);
        //初始化Base Url
        String baseUrl = Urls.getBaseUrlPath();
        // The base URL from config is used only when it is non-empty; otherwise the default from
        // Urls stays.
        if (null != config && !TextUtils.isEmpty(config.getBaseUrl())) {
            baseUrl = config.getBaseUrl();
        }
        // BleConnectManager.initConfig below gets the argument as passed, which can be null even
        // though this.config now holds defaults.
        ExtBasicRetrofitClient.getInstance().initBaseUrl(baseUrl);
        //初始化BleConnectManager配置
        BleConnectManager.getInstance().initConfig(config);
        //输出版本号
        LogUtils.d("sdk init finished,version:" + BuildConfig.VERSION_NAME);
    }

    /**
     * 开始扫描
     *
     * @param resultListener 扫描结果的回调接口 {@link ScanResultListener}
     */
    public void startScan(ScanResultListener resultListener) {
        BleConnectManager.getInstance().startScanAllDevice(resultListener);
    }

    /**
     * 设置后台扫描
     * 不需要设置pendingIntent去接收后台扫描
     */
    public void startBackgroundScan(List<String> bleCodeList) {
        BleConnectManager.getInstance().startBackgroundScan(bleCodeList);
    }

    /**
     * 停止后台扫描
     */
    public void stopBackgroundScan() {
        BleConnectManager.getInstance().stopBackgroundScan();
    }

    /**
     * Passes requestCode through unchanged to BleConnectManager.
     */
    public void stopBackgroundScanForce(int requestCode) {
        BleConnectManager.getInstance().stopBackgroundScanForce(requestCode);
    }

    /**
     * 设置后台扫描，需要去接收后台扫描
     */
    public void startBackgroundScan(PendingIntent pendingIntent, List<String> bleCodeList, int requestCode) {
        BleConnectManager.getInstance().startBackgroundScan(pendingIntent, bleCodeList, requestCode);
    }

    /**
     * 停止后台扫描
     */
    public void stopBackgroundScan(PendingIntent pendingIntent, int requestCode) {
        BleConnectManager.getInstance().stopBackgroundScan(pendingIntent, requestCode);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        BleConnectManager.getInstance().stopScanDevice();
    }

    /**
     * 添加回调接口
     *
     * @param listener 接收数据的回调接口 {@link ReceiveDataListener}
     */
    public void addReceiveDataListener(ReceiveDataListener listener) {
        BleConnectManager.getInstance().addReceiveDataListener(listener);
    }

    /**
     * 移除回调接口
     */
    public void removeReceiveDataListener(ReceiveDataListener listener) {
        BleConnectManager.getInstance().removeReceiveDataListener(listener);
    }

    /**
     * 连接设备
     *
     * @param bleCode 连接的设备{@link ScPeripheral#getMacAddress()}
     */
    public void connectPeripheral(String bleCode) {
        // Connects with no per-call listener; results reach only listeners added through
        // addReceiveDataListener.
        BleConnectManager.getInstance().startConnectDevice(bleCode, null);
    }

    /**
     * 连接设备
     *
     * @param bleCode  连接的设备{@link ScPeripheral#getMacAddress()}
     * @param listener 连接结果监听器 {@link ReceiveDataListener#onConnectionStateChange(int)}
     */
    public void connectPeripheral(String bleCode, ReceiveDataListener listener) {
        BleConnectManager.getInstance().startConnectDevice(bleCode, listener);
    }

    /**
     * 获取已连接的设备
     *
     * @param bleCode 设备{@link ScPeripheral#getMacAddress()}
     */
    public ScPeripheral getConnectDevice(String bleCode) {
        return BleConnectManager.getInstance().getConnectDevice(bleCode);
    }

    /**
     * 发送蓝牙命令
     *
     * @param bleCode 设备{@link ScPeripheral#getMacAddress()}
     * @param command 发送的命令
     */
    public void sendPeripheralCommand(String bleCode, int command) {
        BleConnectManager.getInstance().sendDeviceCommand(bleCode, command);
    }

    /**
     * 发送蓝牙命令
     *
     * @param bleCode 设备{@link ScPeripheral#getMacAddress()}
     * @param command 发送的命令
     * @param data    发送的数据
     */
    @Deprecated
    public void sendPeripheralCommand(String bleCode, int command, int data) {
        // Sends nothing, without any error, unless a config exists with forceOutsideSendAck set.
        // Before init, config is null, so the call always returns here.
        if (null == config || !config.isForceOutsideSendAck()) {
            return;
        }
        BleConnectManager.getInstance().sendDeviceCommand(bleCode, command, data);
    }

    /**
     * 发送蓝牙命令
     *
     * @param bleCode         设备{@link ScPeripheral#getMacAddress()}
     * @param command         发送的命令
     * @param bleCommandBean 发送的数据
     */
    public void sendPeripheralCommand(String bleCode, int command, BleCommandData bleCommandBean) {
        BleConnectManager.getInstance().sendDeviceCommand(bleCode, command, bleCommandBean);
    }

    /**
     * 获取连接状态
     */
    public int getConnectState(String bleCode) {
        return BleConnectManager.getInstance().getConnectState(bleCode);
    }

    /**
     * 断开连接设备
     *
     * @param bleCode 设备{@link ScPeripheral#getMacAddress()}
     */
    public void disconnectPeripheral(String bleCode) {
        BleConnectManager.getInstance().disconnect(bleCode);
    }

    /**
     * 断开连接设备
     *
     * @param bleCode  设备{@link ScPeripheral#getMacAddress()}
     * @param listener 断开连接结果监听器 {@link ReceiveDataListener#onConnectionStateChange(int)}
     */
    public void disconnectPeripheral(String bleCode, ReceiveDataListener listener) {
        BleConnectManager.getInstance().disconnect(bleCode, listener);
    }

    /**
     * 断开所有蓝牙连接设备
     */
    public void disconnectPeripheral() {
        BleConnectManager.getInstance().disconnect();
    }

    /**
     * 检查固件版本
     *
     * @param scPeripheral 设备{@link ScPeripheral#getMacAddress()}
     * @param listener     结果回调
     */
    public void checkFirmwareVersion(ScPeripheral scPeripheral, CheckFirmwareVersionListener listener) {
        // Same as the overload below, with isMock set to false.
        BleConnectManager.getInstance().checkFirmwareVersion(scPeripheral, false, listener);
    }

    /**
     * 检查固件版本
     *
     * @param scPeripheral   设备{@link ScPeripheral#getMacAddress()}
     * @param isMock         是否使用模拟数据
     * @param listener       结果回调
     */
    public void checkFirmwareVersion(ScPeripheral scPeripheral, boolean isMock, CheckFirmwareVersionListener listener) {
        BleConnectManager.getInstance().checkFirmwareVersion(scPeripheral, isMock, listener);
    }

    /**
     * 获取配置信息
     */
    public Config getConfig() {
        // Returns null until init or applyConfig has run.
        return config;
    }

    /**
     * 应用配置
     */
    public final void applyConfig(Config config) {
        // Replaces any earlier config, and a null argument resets it to defaults. Only one log
        // target is set: a Writer wins over a file path. With a null config, LogUtils is not
        // initialised here.
        this.config = config;
        if (null == this.config) {
            //默认配置
            Config.Builder builder = new Config.Builder();
            this.config = builder.build();
        } else if (null != this.config.getWriter()) {
            //写入流配置
            LogUtils.init(this.config.getWriter());
        } else if (!TextUtils.isEmpty(this.config.getLogFilePath())) {
            //本地文件路径配置
            LogUtils.init(SdkContext.getInstance().getContext(), this.config.getLogFilePath());
        }
    }
}
