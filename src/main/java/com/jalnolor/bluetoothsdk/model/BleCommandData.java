/*
 * A mutable bag of parameters for one device command. equals and hashCode cover all eight fields
 * and compare the byte array by content, so two separately built commands with the same parameters
 * are equal.
 */
package com.jalnolor.bluetoothsdk.model;

import java.util.Arrays;
import java.util.Objects;

/**
 * Data of one device command. The command queue compares entries with equals.
 */
public class BleCommandData {
    private int param1;
    private int param2;
    private int value;
    /**
     * setData keeps the caller's array itself, so later changes to that array change this object's
     * equality and hash.
     */
    private byte[] data;
    private String boxParam;
    private String otaImgFilepath;
    private int otaTime;
    private String oadImgFilepath;

    public int getParam1() {
        return param1;
    }

    public void setParam1(int param1) {
        this.param1 = param1;
    }

    public int getParam2() {
        return param2;
    }

    public void setParam2(int param2) {
        this.param2 = param2;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getBoxParam() {
        return boxParam;
    }

    public void setBoxParam(String boxParam) {
        this.boxParam = boxParam;
    }

    public String getOtaImgFilepath() {
        return otaImgFilepath;
    }

    public void setOtaImgFilepath(String otaImgFilepath) {
        this.otaImgFilepath = otaImgFilepath;
    }

    public int getOtaTime() {
        return otaTime;
    }

    public void setOtaTime(int otaTime) {
        this.otaTime = otaTime;
    }

    public String getOadImgFilepath() {
        return oadImgFilepath;
    }

    public void setOadImgFilepath(String oadImgFilepath) {
        this.oadImgFilepath = oadImgFilepath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BleCommandData)) {
            return false;
        }
        BleCommandData that = (BleCommandData) o;
        // Arrays.equals compares data element by element. Two null arrays are equal, while a null
        // array and an empty one are not.
        return param1 == that.param1 && param2 == that.param2 && value == that.value
                && otaTime == that.otaTime && Arrays.equals(data, that.data)
                && Objects.equals(boxParam, that.boxParam)
                && Objects.equals(otaImgFilepath, that.otaImgFilepath)
                && Objects.equals(oadImgFilepath, that.oadImgFilepath);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode matches the content comparison in equals. Because every field has a
        // setter, changing a field after the entry is in a hash-based collection changes its hash.
        return Objects.hash(param1, param2, value, otaTime, Arrays.hashCode(data), boxParam,
                otaImgFilepath, oadImgFilepath);
    }
}
