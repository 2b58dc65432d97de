/*
 * Computes a T/C density ratio from paper-box strip packets and asks the server to interpret it;
 * other methods look up strip details, fetch the full strip list and upload a strip image. The two
 * packet methods read fixed packet positions, derive the ratio and route it through the
 * five-argument getRatioPaperResult, whose reply fills a PaperResult that a wrapper then enriches
 * with the raw densities. When Config.isPaperBoxAllData() is set, they also send a framed hex copy
 * of the whole packet whose reply is only logged. Every request is signed with
 * SdkContext.getInstance().getSign().
 */
package com.jalnolor.bluetoothsdk.model;

import com.jalnolor.bluetoothsdk.Config;
import com.jalnolor.bluetoothsdk.http.client.BaseCallback;
import com.jalnolor.bluetoothsdk.http.client.ExtBasicRetrofitClient;
import com.jalnolor.bluetoothsdk.http.httpmain.DataManager;
import com.jalnolor.bluetoothsdk.http.respmodel.BaseModel;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperDetailResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperInfoListResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperResultResp;
import com.jalnolor.bluetoothsdk.SdkContext;
import com.jalnolor.bluetoothsdk.util.BleCode;
import com.jalnolor.bluetoothsdk.util.BleUtils;
import com.jalnolor.bluetoothsdk.util.DateUtil;
import com.jalnolor.bluetoothsdk.util.FileUtil;
import com.jalnolor.bluetoothsdk.util.LogUtils;
import com.jalnolor.bluetoothsdk.util.XAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no fields; every member is static and each call builds its own request, so calls need no
 * particular order.
 */
public class PaperBoxModel {

    /**
     * callback fires from the ratio request only, never from the optional raw upload below;
     * stripTime is forwarded unchanged to both requests.
     */
    public static void getPaperResult(final String stripTime,Byte[] packet, final Callback callback) {
        // Batch number, C density and T density come from fixed positions given to BleUtils as
        // (offset, length) pairs (0,1), (11,4) and (15,4).
        int batchId = BleUtils.bytesToInt(packet, 0,1);
        final long controll = BleUtils.bytesToLong(packet, 11,4);
        final long t = BleUtils.bytesToLong(packet, 15,4);

        // C is checked before T: C below 3000 gives -1, which getRatioPaperResult later turns into
        // a failure; otherwise T below 1000 gives 0; otherwise T/C. For example C=2000 gives -1
        // whatever T is, C=4000 with T=800 gives 0, and C=5000 with T=2500 gives 0.5.
        double result;
        if (controll < 3000) {
            result = -1;
        } else if (t < 1000) {
            result = 0;
        } else {
            result = t*1.0d / controll;
        }
        LogUtils.d("同步的数据："+batchId+","+t+","+controll);

        // A fresh UUID is used as the paperId, and stripTime is sent as it is. The wrapper
        // copies the raw T and C densities onto the entity before passing it on, on both success
        // and failure.
        getRatioPaperResult(UUID.randomUUID().toString(),batchId+"",stripTime,result ,new Callback() {
            @Override
            public void success(PaperResultResp.PaperResult entity) {
                entity.setT(t);
                entity.setC(controll);
                callback.success(entity);
            }

            @Override
            public void fail(PaperResultResp.PaperResult entity) {
                entity.setT(t);
                entity.setC(controll);
                callback.fail(entity);
            }
        });


        //全量上传原始由咱底层带
        if (Config.isPaperBoxAllData()){
            // The frame is 0xFC 0x11, a two-byte packet length, the packet as hex, a four-byte sum
            // of the packet bytes, then 0xAA 0x55.
            int len = packet.length;
            // High byte first: a 27-byte packet gives 0x00 0x1B, and lengths above 65535 keep only
            // their low 16 bits.
            byte[] dataLen = new byte[] { (byte) (len >> 8 & 0xff),
                    (byte) (len & 0xff) };
            byte header[] = new byte[] { (byte) 0xfc, 0x11, 0, 0 };
            header[2] = dataLen[0];
            header[3] = dataLen[1];


            // The checksum is a plain int sum of each byte's value as BleUtils.bytesToInt returns
            // it.
            int sum = 0;
            for (int i = 0; i < len; i++) {
                int value = BleUtils.bytesToInt(packet[i]);
                sum += value;
            }

            byte end[] = new byte[] { 0x00, 0, 0, 0, (byte) 0xaa, 0x55 };
            // Shifts of 24, 16, 8 and 0 put the sum high byte first into end[0..3], leaving the
            // 0xAA 0x55 trailer in place; a sum of 300 gives 00 00 01 2C.
            for (int i = 0; i < 4; i++) {
                byte data = (byte) ((sum >> (3 - i)*8)&0xff);
                end[i]=data;
            }
            // Spaces are stripped from the header and trailer hex only; the body is used as
            // byte2hexResult returns it, and the parts are joined without separators.
            String header1 = BleUtils.byte2hex(header).replaceAll(" ","");
            String res = BleUtils.byte2hexResult(packet);
            String end2 = BleUtils.byte2hex(end).replaceAll(" ","");
            final String rawData = header1 + res + end2;
            // A new UUID, distinct from the paperId sent with the ratio request above.
            final String paperId = UUID.randomUUID().toString();
            //采集数据组装
            Map sign = SdkContext.getInstance().getSign();
            HashMap<String, String> fields = new HashMap<>();
            fields.put("paperId",paperId);
            fields.put("unionId", SdkContext.sessionKey);
            fields.put("stripTime", stripTime);
            fields.put("scanBatch", batchId+"");
            fields.put("rawData", rawData);
            // The handlers only stamp paperId onto any returned data or log; none of them calls
            // the caller's callback.
            DataManager.sendPostHttpRequestURLMap("getPaperResult", sign, fields, new BaseCallback<PaperResultResp>() {

                @Override
                public void on200Resp(PaperResultResp holder) {
                    if (holder.getData() != null) {
                        holder.getData().setPaperId(paperId);
                    }
                }

                @Override
                public void onNon200Resp(PaperResultResp holder) {
                    if (holder.getData() != null) {
                        holder.getData().setPaperId(paperId);
                    }
                    LogUtils.i("Sdk解析试纸失败"+holder.getMessage());
                }

                @Override
                public void onFailure(Throwable tr) {
                    LogUtils.i("Sdk解析试纸失败:"+tr.getMessage());
                }
            });
        }
    }

    /**
     * Same flow as getPaperResult for a packet with three T lines: T2 and T3 come from offsets 19
     * and 23 and are logged and copied onto the entity, but the ratio still uses only the first T
     * and C.
     */
    public static void getPaperResultMulLine(final String stripTime,Byte[] packet, final Callback callback) {
        int batchId = BleUtils.bytesToInt(packet, 0,1);
        final long controll = BleUtils.bytesToLong(packet, 11,4);
        final long t = BleUtils.bytesToLong(packet, 15,4);
        final long t2 = BleUtils.bytesToLong(packet, 19,4);
        final long t3 = BleUtils.bytesToLong(packet, 23,4);

        double result;
        if (controll < 3000) {
            result = -1;
        } else if (t < 1000) {
            result = 0;
        } else {
            result = t*1.0d / controll;
        }
        LogUtils.d("同步的数据："+batchId+","+t+","+t2+","+t3+","+controll);

        // The wrapper adds all four densities on both success and failure before passing the
        // entity on.
        getRatioPaperResult(UUID.randomUUID().toString(),batchId+"",stripTime,result ,new Callback() {
            @Override
            public void success(PaperResultResp.PaperResult entity) {
                entity.setT(t);
                entity.setT2(t2);
                entity.setT3(t3);
                entity.setC(controll);
                callback.success(entity);
            }

            @Override
            public void fail(PaperResultResp.PaperResult entity) {
                entity.setT(t);
                entity.setT2(t2);
                entity.setT3(t3);
                entity.setC(controll);
                callback.fail(entity);
            }
        });


        //全量上传原始由咱底层带
        if (Config.isPaperBoxAllData()){
            // The frame layout and checksum match getPaperResult; the length field covers the
            // whole packet, including the T2 and T3 bytes.
            int len = packet.length;
            byte[] dataLen = new byte[] { (byte) (len >> 8 & 0xff),
                    (byte) (len & 0xff) };
            byte header[] = new byte[] { (byte) 0xfc, 0x11, 0, 0 };
            header[2] = dataLen[0];
            header[3] = dataLen[1];


            int sum = 0;
            for (int i = 0; i < len; i++) {
                int value = BleUtils.bytesToInt(packet[i]);
                sum += value;
            }

            byte end[] = new byte[] { 0x00, 0, 0, 0, (byte) 0xaa, 0x55 };
            for (int i = 0; i < 4; i++) {
                byte data = (byte) ((sum >> (3 - i)*8)&0xff);
                end[i]=data;
            }
            String header1 = BleUtils.byte2hex(header).replaceAll(" ","");
            String res = BleUtils.byte2hexResult(packet);
            String end2 = BleUtils.byte2hex(end).replaceAll(" ","");
            final String rawData = header1 + res + end2;
            final String paperId = UUID.randomUUID().toString();
            //采集数据组装
            Map sign = SdkContext.getInstance().getSign();
            HashMap<String, String> fields = new HashMap<>();
            fields.put("paperId",paperId);
            fields.put("unionId", SdkContext.sessionKey);
            fields.put("stripTime", stripTime);
            fields.put("scanBatch", batchId+"");
            fields.put("rawData", rawData);
            DataManager.sendPostHttpRequestURLMap("getPaperResult", sign, fields, new BaseCallback<PaperResultResp>() {

                @Override
                public void on200Resp(PaperResultResp holder) {
                    if (holder.getData() != null) {
                        holder.getData().setPaperId(paperId);
                    }
                }

                @Override
                public void onNon200Resp(PaperResultResp holder) {
                    if (holder.getData() != null) {
                        holder.getData().setPaperId(paperId);
                    }
                    LogUtils.i("Sdk解析试纸失败"+holder.getMessage());
                }

                @Override
                public void onFailure(Throwable tr) {
                    LogUtils.i("Sdk解析试纸失败:"+tr.getMessage());
                }
            });
        }
    }

    /**
     * The five-argument getRatioPaperResult sends a PaperResult carrying batchId, paperId and
     * result to both branches, and its failures also set code and message.
     */
    public interface Callback {
        void success(PaperResultResp.PaperResult result);
        void fail(PaperResultResp.PaperResult result);
    }

    /**
     * Unlike Callback, this and the next two interfaces report failure as a code and message
     * rather than as a result object.
     */
    public interface CallbackDetail {
        void success(PaperDetailResp.Data data);
        void fail(int code,String message);
    }
    public interface CallbackPaperInfoList {
        void success(PaperInfoListResp.Data data);
        void fail(int code,String message);
    }

    public interface CallbackImage {
        void success(String paperId);
        void fail(int code,String message);
    }

    /**
     * 上报密度后，获取试纸解析结果<br>
     */
    public static void getRatioPaperResult(final String stripTime,PaperResultResp.PaperResult paperResult,final Callback callback) {
        // Resubmits using the entity's own paperId, batchId and result, with the stored result
        // sent as the ratio.
        double result =  paperResult.getResult();
        getRatioPaperResult(paperResult.getPaperId(),paperResult.getBatchId(),stripTime , result, callback);
    }
    /**
     * 上报密度后，获取试纸解析结果<br>
     */
    public static void getRatioPaperResult(String paperId,String batchId,String stripTime,final double ratio,final Callback callback){
        // The ratio is sent as its double string, e.g. 0.5 as "0.5" and -1 as "-1.0".
        Map sign = SdkContext.getInstance().getSign();
        HashMap<String, String> fields = new HashMap<>();
        fields.put("paperId", paperId);
        fields.put("unionId", SdkContext.sessionKey);
        fields.put("stripTime", stripTime);
        fields.put("scanBatch", batchId);
        fields.put("ratio",ratio+"");
        // Every branch hands this object, not the server's, to callback; it starts with only
        // batchId and paperId set.
        final PaperResultResp.PaperResult paperResultLocal = new PaperResultResp.PaperResult();
        paperResultLocal.setBatchId(batchId);
        paperResultLocal.setPaperId(paperId);

        DataManager.sendPostHttpRequestURLMap("getRatioPaperResult", sign, fields, new BaseCallback<PaperResultResp>() {

            @Override
            public void on200Resp(PaperResultResp holder) {
                // A 200 reply without data falls back to a new PaperResult, so result and
                // stripFlag take that class's defaults.
                PaperResultResp.PaperResult paperResult = holder.getData();
                if (paperResult == null){
                    paperResult = new PaperResultResp.PaperResult();
                }
                paperResultLocal.setResult(paperResult.getResult());
                paperResultLocal.setStripFlag(paperResult.getStripFlag());
                // The local ratio overrides the server: a negative ratio turns even a 200 reply
                // into fail with code 202 and result -1, a zero ratio forces result 0, and a
                // positive ratio keeps the server's result.
                if (ratio < 0){
                    paperResultLocal.setResult(-1);
                    paperResultLocal.setCode(202);
                    paperResultLocal.setMessage("未检测到T线或C线，请重新测试！");
                    callback.fail(paperResultLocal);
                    return;
                }else if (ratio == 0){
                    paperResultLocal.setResult(0);
                }
                callback.success(paperResultLocal);
            }

            @Override
            public void onNon200Resp(PaperResultResp holder) {
                LogUtils.i("Sdk解析试纸失败"+holder.getMessage());
                // On a non-200 reply the local ratio is reported as the result, along with the
                // server's code and message.
                paperResultLocal.setResult(ratio);
                paperResultLocal.setCode(holder.getCode());
                paperResultLocal.setMessage(holder.getMessage());
                callback.fail(paperResultLocal);
            }

            @Override
            public void onFailure(Throwable tr) {
                LogUtils.i("Sdk解析试纸失败:"+tr.getMessage());
                // A transport failure also reports the local ratio, with CODE_NET_FAIL and its
                // message.
                paperResultLocal.setResult(ratio);
                paperResultLocal.setCode(BleCode.CODE_NET_FAIL);
                paperResultLocal.setMessage(BleCode.getMessage(BleCode.CODE_NET_FAIL));
                callback.fail(paperResultLocal);
            }
        });
    }

    /**
     * 通过批号查询试纸盒试纸信息<br>
     */
    public static void getPaperDetail(int batchId,final CallbackDetail callback){
        // scanBatch is put straight into the map returned by getSign(), and that map is the only
        // parameter map passed with the GET through ExtBasicRetrofitClient.
        Map sign = SdkContext.getInstance().getSign();
        sign.put("scanBatch", batchId+"");
        DataManager.sendGetUrlHttpRequestURLMap(ExtBasicRetrofitClient.getInstance(), "getPaperDetail", sign, new BaseCallback<PaperDetailResp>() {


            @Override
            public void on200Resp(PaperDetailResp holder) {
                // A 200 reply is passed on even when its data is null.
                PaperDetailResp.Data data = holder.getData();
                callback.success(data);
            }

            @Override
            public void onNon200Resp(PaperDetailResp holder) {
                LogUtils.i("Sdk解析试纸失败"+holder.getMessage());
                callback.fail(holder.getCode(),holder.getMessage());
            }

            @Override
            public void onFailure(Throwable tr) {
                LogUtils.i("Sdk解析试纸失败:"+tr.getMessage());
                callback.fail(BleCode.CODE_NET_FAIL,BleCode.getMessage(BleCode.CODE_NET_FAIL));
            }
        });
    }

    /**
     * 获取所有试纸信息<br>
     */
    public static void getAllPaperInfo(final CallbackPaperInfoList callback){
        // Sends the sign map with no extra parameters; reply handling matches getPaperDetail.
        Map sign = SdkContext.getInstance().getSign();
        DataManager.sendGetUrlHttpRequestURLMap(ExtBasicRetrofitClient.getInstance(), "getAllPaperInfo", sign, new BaseCallback<PaperInfoListResp>() {

            @Override
            public void on200Resp(PaperInfoListResp holder) {
                PaperInfoListResp.Data data = holder.getData();
                callback.success(data);
            }

            @Override
            public void onNon200Resp(PaperInfoListResp holder) {
                LogUtils.i("Sdk解析试纸失败"+holder.getMessage());
                callback.fail(holder.getCode(),holder.getMessage());
            }

            @Override
            public void onFailure(Throwable tr) {
                LogUtils.i("Sdk解析试纸失败:"+tr.getMessage());
                callback.fail(BleCode.CODE_NET_FAIL,BleCode.getMessage(BleCode.CODE_NET_FAIL));
            }
        });
    }

    /**
     * 保存试纸图片<br>
     */
    public static void savePaperImage(byte [] bytes,final CallbackImage callbackImage){
        // The file is named after the current time in milliseconds. A write error is only printed,
        // and the upload still runs because it sends the in-memory bytes, not the file.
        File file = FileUtil.getImagePath(SdkContext.getInstance().getContext(), System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //上传图片
        String appId = SdkContext.appId;
        String unionId = SdkContext.sessionKey;
        // sessionId and paperId are fresh for each call; only paperId goes back to the caller,
        // through success.
        String sessionId = UUID.randomUUID().toString();
        final String paperId = UUID.randomUUID().toString();
        String time = DateUtil.getDate();
        XAppInfo xAppInfo=new XAppInfo(SdkContext.getInstance().getContext());
        String sdkVersion = xAppInfo.getVersion();
        String phoneModel = XAppInfo.getPhoneProducer() + " " + XAppInfo.getPhoneModel();
        Map sign = SdkContext.getInstance().getSign();
        // Values are Objects so that the byte array can travel as fileWhole beside the text
        // fields; errorCode, source, operation and scanTime are fixed strings.
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("sessionId",sessionId);
        fields.put("lhPaperId", paperId);
        fields.put("appId", appId);
        fields.put("unionId", unionId);
        fields.put("errorCode", "0");
        fields.put("sdkVersion", sdkVersion);
        fields.put("phoneModel",phoneModel);
        fields.put("lhTime", time);
        fields.put("source", "3");
        fields.put("operation", "1");
        fields.put("scanTime", "0");
        fields.put("fileExtension", "jpg");
        fields.put("fileWhole", bytes);
        DataManager.sendPostHttpRequestURLMapFileForm("saasPaperPanoramaUploadForm", sign, fields, new BaseCallback<BaseModel>() {


            // success reports the locally generated paperId; nothing is read from the reply body.
            @Override
            public void on200Resp(BaseModel holder) {
                LogUtils.i("添加全景图成功 ");
                callbackImage.success(paperId);
            }

            @Override
            public void onNon200Resp(BaseModel holder) {
                LogUtils.i("添加全景图失败: " + holder.getCode());
                callbackImage.fail(holder.getCode(),holder.getMessage());
            }

            @Override
            public void onFailure(Throwable tr) {
                LogUtils.i("添加全景图失败：" + tr.getMessage());
                callbackImage.fail(BleCode.CODE_NET_FAIL, BleCode.getMessage(BleCode.CODE_NET_FAIL));
            }
        });
    }


}
