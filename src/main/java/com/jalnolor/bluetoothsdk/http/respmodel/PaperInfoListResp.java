/*
 * Response model for a card list. It extends BaseModel and wraps one Data object that splits the
 * cards into three lists, lh, hcg and fsh, each holding PaperDetailResp.Data elements.
 */
package com.jalnolor.bluetoothsdk.http.respmodel;

import java.util.List;

/**
 * 实体卡列表返回
 */
public class PaperInfoListResp extends BaseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        /**
         * Each list is null until its setter is called, so callers should check for null as well
         * as for an empty list.
         */
        private List<PaperDetailResp.Data> lh;
        private List<PaperDetailResp.Data> hcg;
        private List<PaperDetailResp.Data> fsh;

        public List<PaperDetailResp.Data> getLh() {
            return lh;
        }

        public void setLh(List<PaperDetailResp.Data> lh) {
            this.lh = lh;
        }

        public List<PaperDetailResp.Data> getHcg() {
            return hcg;
        }

        public void setHcg(List<PaperDetailResp.Data> hcg) {
            this.hcg = hcg;
        }

        public List<PaperDetailResp.Data> getFsh() {
            return fsh;
        }

        public void setFsh(List<PaperDetailResp.Data> fsh) {
            this.fsh = fsh;
        }

    }
}
