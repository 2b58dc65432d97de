/*
 * Decodes byte frames from the device into PaperBoxInfo values through three static parsers, one
 * per frame kind: test line positions, device identity and working status. Each parser reads fixed
 * offsets with BleUtils.bytesToInt, never touches the first four bytes, and hands its results to
 * the constructor that sets only that frame's fields, so the rest keep 0 or null. A caller
 * therefore has to know which parser built an instance before reading its getters. toString prints
 * only the status fields that parseData fills.
 */
package com.jalnolor.bluetoothsdk.info;

import com.jalnolor.bluetoothsdk.util.BleUtils;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.io.Serializable;

public class PaperBoxInfo implements Serializable {

    private int state;
    private int hasHistory;
    //0无 1有
    private int hasPaper;
    private int hasId;
    private int testTime;
    //纸卡测试剩余时间
    private int leftTime;
    private String sn;
    private String version;
    private String hv;
    //测试线位置
    private int c;
    private int t1;
    private int t2;
    private int t3;

    /**
     * 解析纸卡测试线位置
     */
    public static PaperBoxInfo parsePaperLine(byte[] b) {
        // Reads four 2-byte values at offsets 4, 6, 8 and 10, so the frame must hold at least 12
        // bytes.
        int linePosition = BleUtils.bytesToInt(b, 4, 2);
        int time1 = BleUtils.bytesToInt(b, 6, 2);
        int time2 = BleUtils.bytesToInt(b, 8, 2);
        int time3 = BleUtils.bytesToInt(b, 10, 2);
        LogUtils.d("试纸卡测试线位置：" + linePosition + " t1:" + time1 + " t2:" + time2 + " t3:" + time3);
        return new PaperBoxInfo(linePosition, time1, time2, time3);
    }

    /**
     * 解析设备信息
     */
    public static PaperBoxInfo parseDeviceData(byte[] b) {
        int sn = BleUtils.bytesToInt(b, 4, 4);
        int version = BleUtils.bytesToInt(b, 8, 4);
        int hv = BleUtils.bytesToInt(b, 12, 4);
        // Each 4-byte value from offsets 4, 8 and 12 is turned into its decimal text, so the frame
        // must hold at least 16 bytes. For example, a value of 258 becomes the string 258.
        return new PaperBoxInfo(sn + "", version + "", hv + "");
    }

    /**
     * 解析纸卡工作状态
     */
    public static PaperBoxInfo parseData(byte[] b) {
        int state = BleUtils.bytesToInt(b, 4, 1);
        int hasHistory = BleUtils.bytesToInt(b, 5, 1);
        // The raw flag is inverted: a raw 0 gives hasPaper 1, and any other raw value, say 2,
        // gives hasPaper 0.
        int hasPaper = BleUtils.bytesToInt(b, 6, 1) == 0 ? 1 : 0;//0表示检测到有纸卡
        int hasId = BleUtils.bytesToInt(b, 7, 1);
        int testTime = BleUtils.bytesToInt(b, 8, 2);
        int leftTime = BleUtils.bytesToInt(b, 10, 2);
        // With no card detected the status is reset, so state, testTime and leftTime are reported
        // as 0 whatever the frame held, while hasHistory and hasId are kept.
        if (hasPaper == 0) {
            state = 0;
            testTime = 0;
            leftTime = 0;
        }
        return new PaperBoxInfo(state, hasHistory, hasPaper, hasId, testTime, leftTime);
    }

    /**
     * The three constructors are told apart only by parameter types and count: four ints for line
     * positions, three strings for identity, and six ints for status.
     */
    public PaperBoxInfo(int c, int t1, int t2, int t3) {
        this.c = c;
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
    }

    public PaperBoxInfo(String sn, String version, String hv) {
        this.sn = sn;
        this.version = version;
        this.hv = hv;
    }

    public PaperBoxInfo(int state, int hasHistory, int hasPaper, int hasId, int testTime, int leftTime) {
        this.state = state;
        this.hasHistory = hasHistory;
        this.hasPaper = hasPaper;
        this.hasId = hasId;
        this.testTime = testTime;
        this.leftTime = leftTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getHasHistory() {
        return hasHistory;
    }

    public void setHasHistory(int hasHistory) {
        this.hasHistory = hasHistory;
    }

    public int getHasPaper() {
        return hasPaper;
    }

    public void setHasPaper(int hasPaper) {
        this.hasPaper = hasPaper;
    }

    public int getHasId() {
        return hasId;
    }

    public void setHasId(int hasId) {
        this.hasId = hasId;
    }

    public int getTestTime() {
        return testTime;
    }

    public void setTestTime(int testTime) {
        this.testTime = testTime;
    }

    public int getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(int leftTime) {
        this.leftTime = leftTime;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHv() {
        return hv;
    }

    public void setHv(String hv) {
        this.hv = hv;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getT1() {
        return t1;
    }

    public void setT1(int t1) {
        this.t1 = t1;
    }

    public int getT2() {
        return t2;
    }

    public void setT2(int t2) {
        this.t2 = t2;
    }

    public int getT3() {
        return t3;
    }

    public void setT3(int t3) {
        this.t3 = t3;
    }

    @Override
    public String toString() {
        return "PaperBoxInfo{" +
                "state=" + state +
                ", hasHistory=" + hasHistory +
                ", hasPaper=" + hasPaper +
                ", hasId=" + hasId +
                ", testTime=" + testTime +
                ", leftTime=" + leftTime +
                '}';
    }
}
