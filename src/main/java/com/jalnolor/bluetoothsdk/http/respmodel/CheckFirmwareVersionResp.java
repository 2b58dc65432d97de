/*
 * Reply body of the firmware version check. On top of the common code and message, data carries a
 * file URL, a version text, a type and a mock flag, all read-only because there are no setters.
 */
package com.jalnolor.bluetoothsdk.http.respmodel;

/**
 * 固件版本检测返回
 */
public class CheckFirmwareVersionResp extends BaseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String fileUrl;
        private String version;
        private int type;
        private boolean mockData;

        public String getFileUrl() {
            return fileUrl;
        }

        public String getVersion() {
            return version;
        }

        public int getType() {
            return type;
        }

        public boolean isMockData() {
            return mockData;
        }
    }
}
