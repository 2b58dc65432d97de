/*
 * Reply body of a strip result. Its data is a Serializable PaperResult whose every field has a
 * setter, so code can build or amend a result as well as read one.
 */
package com.jalnolor.bluetoothsdk.http.respmodel;

import java.io.Serializable;

/**
 * 试纸结果返回
 */
public class PaperResultResp extends BaseModel {

    private PaperResult data;

    public PaperResult getData() {
        return data;
    }

    /**
     * Serializable, so a result can be written out with standard Java serialization.
     */
    public static class PaperResult implements Serializable {
        private String paperId;
        private String batchId;
        private double result;
        private int stripFlag;
        /**
         * This code and message belong to the result itself and are separate from the outer
         * reply's code and message in BaseModel.
         */
        private int code;
        private String message;
        private long t;
        private long c;
        private long t2;
        private long t3;

        public String getPaperId() {
            return paperId;
        }

        public void setPaperId(String paperId) {
            this.paperId = paperId;
        }

        public String getBatchId() {
            return batchId;
        }

        public void setBatchId(String batchId) {
            this.batchId = batchId;
        }

        public double getResult() {
            return result;
        }

        public void setResult(double result) {
            this.result = result;
        }

        public int getStripFlag() {
            return stripFlag;
        }

        public void setStripFlag(int stripFlag) {
            this.stripFlag = stripFlag;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getT() {
            return t;
        }

        public void setT(long t) {
            this.t = t;
        }

        public long getC() {
            return c;
        }

        public void setC(long c) {
            this.c = c;
        }

        public long getT2() {
            return t2;
        }

        public void setT2(long t2) {
            this.t2 = t2;
        }

        public long getT3() {
            return t3;
        }

        public void setT3(long t3) {
            this.t3 = t3;
        }
    }
}
