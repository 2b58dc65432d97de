/*
 * Uploads a fetal-heart record and its audio file as a multipart form signed with
 * SdkContext.getInstance().getSign(). It returns nothing to the caller; the outcome is only
 * logged.
 */
package com.jalnolor.bluetoothsdk.model;

import android.text.TextUtils;

import com.jalnolor.bluetoothsdk.http.client.BaseCallback;
import com.jalnolor.bluetoothsdk.http.httpmain.DataManager;
import com.jalnolor.bluetoothsdk.http.respmodel.BaseModel;
import com.jalnolor.bluetoothsdk.info.TxyRecordInfo;
import com.jalnolor.bluetoothsdk.SdkContext;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TxyRecordModel {

    /**
     * 上传胎心听诊记录<br>
     */
    public static void saveTxyRecordInfo(TxyRecordInfo info){
        // Returns without uploading or logging when info is null or its audio file is null or
        // absent on disk.
        if (info == null || info.getAudioFile() == null || !info.getAudioFile().exists()){
            return;
        }
        Map sign = SdkContext.getInstance().getSign();
        String method = "saasFetalHeartRecordForm";
        Map<String, Object> fields = new HashMap<>();
        fields.put("appId",SdkContext.appId);
        fields.put("unionId",SdkContext.sessionKey);
        fields.put("phoneModel",info.getPhoneModel());
        fields.put("sdkVersion",info.getSdkVersion());
        // An empty recordId is replaced by a new UUID on info itself, so the caller's object keeps
        // the id that was sent.
        if (TextUtils.isEmpty(info.getRecordId())){
            info.setRecordId(UUID.randomUUID().toString());
        }
        fields.put("recordId",info.getRecordId());
        fields.put("title",info.getTitle());
        // Numeric values go out as strings through String.valueOf, file carries the File object
        // itself, and disabled is always "0".
        fields.put("duration",String.valueOf(info.getDuration()));
        fields.put("averageFhr",String.valueOf(info.getAverageFhr()));
        fields.put("quickening",String.valueOf(info.getQuickening()));
        fields.put("history",info.getHistory());
        fields.put("disabled","0");
        fields.put("recordTime",String.valueOf(info.getRecordCreateTime()));
        fields.put("file",info.getAudioFile()) ;
        fields.put("fileExtension",info.getFileExtension()) ;
        DataManager.sendPostHttpRequestURLMapFileForm(method, sign, fields, new BaseCallback<BaseModel>() {

            // With no callback, success and failure differ only in the log line.
            @Override
            public void on200Resp(BaseModel holder) {
                LogUtils.i("保存胎心记录成功");
            }

            @Override
            public void onNon200Resp(BaseModel holder) {
                LogUtils.i("保存胎心记录失败");
            }

            @Override
            public void onFailure(Throwable tr) {
                LogUtils.i("保存胎心记录失败:"+tr.getMessage(),tr);
            }
        });
    }
}
