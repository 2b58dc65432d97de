/*
 * Response model for a single card's details. It extends BaseModel and adds one nested Data object
 * holding the card's batch id, code, batch number, category, production date and three integer
 * values. The same Data type is reused as the list element in PaperInfoListResp, so changing its
 * fields changes both responses.
 */
package com.jalnolor.bluetoothsdk.http.respmodel;

import java.io.Serializable;

/**
 * 实体卡详情返回
 */
public class PaperDetailResp extends BaseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Implements Serializable so a Data instance can be passed through Java serialization by
     * itself, apart from the wrapper.
     */
    public static class Data implements Serializable {

        private int cardBatchId;
        private String cardCode;
        private String batchNo;
        private String cardCategory;
        private String prodDate;
        /**
         * period, reactTime and stripFlag are ints, so when never set they read 0 and cannot be
         * told apart from a real zero.
         */
        private int period;
        private int reactTime;
        private int stripFlag;

        public int getCardBatchId() {
            return cardBatchId;
        }

        public void setCardBatchId(int cardBatchId) {
            this.cardBatchId = cardBatchId;
        }

        public String getCardCode() {
            return cardCode;
        }

        public void setCardCode(String cardCode) {
            this.cardCode = cardCode;
        }

        public String getBatchNo() {
            return batchNo;
        }

        public void setBatchNo(String batchNo) {
            this.batchNo = batchNo;
        }

        public String getCardCategory() {
            return cardCategory;
        }

        public void setCardCategory(String cardCategory) {
            this.cardCategory = cardCategory;
        }

        public String getProdDate() {
            return prodDate;
        }

        public void setProdDate(String prodDate) {
            this.prodDate = prodDate;
        }

        public int getPeriod() {
            return period;
        }

        public void setPeriod(int period) {
            this.period = period;
        }

        public int getReactTime() {
            return reactTime;
        }

        public void setReactTime(int reactTime) {
            this.reactTime = reactTime;
        }

        public int getStripFlag() {
            return stripFlag;
        }

        public void setStripFlag(int stripFlag) {
            this.stripFlag = stripFlag;
        }
    }
}
