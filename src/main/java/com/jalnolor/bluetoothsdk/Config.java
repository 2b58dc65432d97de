/*
 * Holds the SDK's settings in two scopes. Static switches for debug logging, the test server and
 * paper-box all-data messages are shared by the whole process. Per-instance values cover log
 * output, connection limit, ack handling, scan mode and request base URL. Instances come from
 * Builder, whose build copies its fields into a new Config, and the setters on a built Config
 * change it afterwards without the Builder's range check.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.io.Serializable;
import java.io.Writer;

/**
 * @DES Sdk配置
 */

public class Config {

    public static boolean debugEnabled = false;                     // Debug开关
    public static boolean testServerEnabled = false;                // Test服务器开关
    public static boolean paperBoxAllDataEnabled = false;    // PaperBox All消息开关

    public String logFilePath;                                      // Log本地日志路径
    public Writer writer;                                           // Log输出流
    public int maxConnectCount = 5;                                 // 连接设备最大数量
    public boolean forceOutsideSendAck = false;                     // 强制App上层发送应答
    public int scanMode = Builder.SCAN_MODE_LOW_POWER;              // 扫描模式 low_power=0 balanced=1 low_latency=2
    public String baseUrl;                                          // 异步请求url

    /**
     * This is the only constructor, so the field defaults above are always overwritten by the
     * builder's values, and later builder calls do not change this instance.
     */
    public Config(Builder builder) {
        logFilePath = builder.logFilePath;
        writer = builder.writer;
        maxConnectCount = builder.maxConnectCount;
        forceOutsideSendAck = builder.forceOutsideSendAck;
        scanMode = builder.scanMode;
        baseUrl = builder.baseUrl;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * Also sets the test-server flag to the same value and toggles LogUtils console and file
     * logging. Call setTestServer afterwards if the two should differ; for example, setDebug(true)
     * followed by setTestServer(false) keeps debug logging with the test-server flag off.
     */
    public static void setDebug(boolean debugEnabled) {
        Config.debugEnabled = debugEnabled;
        Config.testServerEnabled = debugEnabled;
        LogUtils.setLogSwitch(debugEnabled);
        LogUtils.setLogToFile(debugEnabled);
    }

    public static boolean isTestServer() {
        return testServerEnabled;
    }

    public static void setTestServer(boolean testServerEnabled) {
        Config.testServerEnabled = testServerEnabled;
    }

    public static boolean isPaperBoxAllData() {
        return paperBoxAllDataEnabled;
    }

    public static void setPaperBoxAllData(boolean paperBoxAllDataEnabled) {
        Config.paperBoxAllDataEnabled = paperBoxAllDataEnabled;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public Writer getWriter() {
        return writer;
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    public int getMaxConnectCount() {
        return maxConnectCount;
    }

    /**
     * Stores any value; only the Builder limits the count to 1..5.
     */
    public void setMaxConnectCount(int maxConnectCount) {
        this.maxConnectCount = maxConnectCount;
    }

    public boolean isForceOutsideSendAck() {
        return forceOutsideSendAck;
    }

    public void setForceOutsideSendAck(boolean forceOutsideSendAck) {
        this.forceOutsideSendAck = forceOutsideSendAck;
    }

    public int getScanMode() {
        return scanMode;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static class Builder implements Serializable {

        private String logFilePath;                         // Log本地日志路径
        private Writer writer;                              // Log输出流
        private int maxConnectCount = 5;                    // 连接设备最大数量
        private boolean forceOutsideSendAck = false;        // 强制App上层发送应答
        private int scanMode = SCAN_MODE_LOW_POWER;         // 扫描模式
        private String baseUrl;                             // 异步请求url

        /**
         * These constants span -1 to 2 for scanMode, and the default is SCAN_MODE_LOW_POWER.
         */
        public static final int SCAN_MODE_OPPORTUNISTIC = -1;       // 统一的扫描方式，不提供后台扫描
        public static final int SCAN_MODE_LOW_POWER = 0;            // 低功耗
        public static final int SCAN_MODE_BALANCED = 1;             // 平衡
        public static final int SCAN_MODE_LOW_LATENCY = 2;          // 低延迟


        public Builder() {
        }

        public Builder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            return this;
        }

        public Builder logWriter(Writer writer) {
            this.writer = writer;
            return this;
        }

        public Builder maxConnectCount(int maxConnectCount) {
            // Out-of-range values are ignored silently and the previous value stays, so
            // maxConnectCount(0) or maxConnectCount(8) keeps the default 5.
            if (maxConnectCount < 1 || maxConnectCount > 5) {
                return this;
            }
            this.maxConnectCount = maxConnectCount;
            return this;
        }

        public Builder forceOutsideSendAck(boolean forceOutsideSendAck) {
            this.forceOutsideSendAck = forceOutsideSendAck;
            return this;
        }

        /**
         * Stored without checking it against the SCAN_MODE constants.
         */
        public Builder scanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
