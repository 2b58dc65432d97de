/*
 * Mutable holder for the details of one recording, including its audio file. Each getter returns
 * the field as last stored, and each setter overwrites it without any check, so null references
 * and any int or long values pass through unchanged. Fields that were never set keep Java
 * defaults: null for references and 0 for numbers.
 */
package com.jalnolor.bluetoothsdk.info;

import java.io.File;

public class TxyRecordInfo {
    private String phoneModel; //手机型号
    private String sdkVersion; //SDK版本号
    private File audioFile;//声音文件
    /**
     * Kept apart from audioFile; nothing here checks that it matches that file's name.
     */
    private String fileExtension;//文件后缀名(如:.wav)
    private String recordId; //声音ID
    private int duration;//录音秒数
    private long recordCreateTime;//录音创建时间
    private int averageFhr;//平均胎心
    /**
     * An int rather than a boolean; no range is enforced, so any value set is returned as is.
     */
    private int quickening;//是否有胎动
    private String history;//医生的所见所闻
    private String title;//此次录音的描述等信息
    /**
     * Also a plain int with no allowed values enforced here; it stays 0 until setDeleted is
     * called.
     */
    private int deleted;  //删除状态

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public File getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(File audioFile) {
        this.audioFile = audioFile;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getRecordCreateTime() {
        return recordCreateTime;
    }

    public void setRecordCreateTime(long recordCreateTime) {
        this.recordCreateTime = recordCreateTime;
    }

    public int getAverageFhr() {
        return averageFhr;
    }

    public void setAverageFhr(int averageFhr) {
        this.averageFhr = averageFhr;
    }

    public int getQuickening() {
        return quickening;
    }

    public void setQuickening(int quickening) {
        this.quickening = quickening;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
