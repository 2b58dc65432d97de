/*
 * Plain request body for a firmware version check. It holds an app id, a union id, the current
 * firmware version string, two integer codes and a BLE info string, and has no logic beyond its
 * getters and setters.
 */
package com.jalnolor.bluetoothsdk.http.reqmodel;

public class CheckFirmwareVersionReq {
    private String appId;
    private String unionId;
    private String firmwareVersion;
    /**
     * firmwareGeneration and factory are primitives, so a request built without calling their
     * setters carries 0 rather than an absent value.
     */
    private int firmwareGeneration;
    private int factory;
    private String bleInfo;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getFirmwareGeneration() {
        return firmwareGeneration;
    }

    public void setFirmwareGeneration(int firmwareGeneration) {
        this.firmwareGeneration = firmwareGeneration;
    }

    public int getFactory() {
        return factory;
    }

    public void setFactory(int factory) {
        this.factory = factory;
    }

    public String getBleInfo() {
        return bleInfo;
    }

    public void setBleInfo(String bleInfo) {
        this.bleInfo = bleInfo;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }
}
