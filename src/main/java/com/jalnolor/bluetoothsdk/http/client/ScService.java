/*
 * Declares the Retrofit endpoints of the SDK's server, with paths resolved against the base URL
 * passed to initRetrofitClient. BaseRetrofitClient finds these methods by name and parameter list
 * through reflection. Renaming a method or changing its parameters therefore breaks callers that
 * pass the name as a string. The token map is sent as query parameters on every endpoint except
 * the download. JSON endpoints take a prebuilt RequestBody, and the multipart endpoints take text
 * parts plus one file part.
 */
package com.jalnolor.bluetoothsdk.http.client;

import com.jalnolor.bluetoothsdk.http.respmodel.BaseModel;
import com.jalnolor.bluetoothsdk.http.respmodel.CheckFirmwareVersionResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperDetailResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperInfoListResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperResultResp;
import com.jalnolor.bluetoothsdk.http.respmodel.ScAuthResp;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ScService {
    /*上传试纸照片*/
    @Multipart
    @POST("custom/paper/saasPaperPanoramaUploadForm")
    Call<BaseModel> saasPaperPanoramaUploadForm(@QueryMap Map<String, String> token,
                                                @PartMap Map<String, RequestBody> fileParamters,
                                                @Part MultipartBody.Part part);

    /*上传胎心数据*/
    @Multipart
    @POST("custom/ble/fetalHeart/saveRecord")
    Call<BaseModel> saasFetalHeartRecordForm(@QueryMap Map<String, String> token,
                                                @PartMap Map<String, RequestBody> fileParamters,
                                                @Part MultipartBody.Part part);
    /*下载文件*/
    @GET
    Call<ResponseBody> downloadFileByUrl(@Url String fileUrl);

    /*sc授权*/
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("custom/auth/author")
    Call<ScAuthResp> checkAuth(@QueryMap Map<String, String> token, @Body RequestBody body);
    /**
     * 固件版本检测
     *
     * @param token
     * @param body
     * @return
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("custom/ble/firmwareVersion")
    Call<CheckFirmwareVersionResp> checkFirmwareVersion(@QueryMap Map<String, String> token, @Body RequestBody body);

    /*获取试纸结果*/
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("custom/paper/jiajiajianjian/get-strip-result-without-info")
    Call<PaperResultResp> getPaperResult(@QueryMap Map<String, String> token, @Body RequestBody body);

    /*获取试纸结果-绿光基线比*/
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("custom/paper/jiajiajianjian/through-ratio-get-value")
    Call<PaperResultResp> getRatioPaperResult(@QueryMap Map<String, String> token, @Body RequestBody body);

    /*获取试纸信息*/
    @GET("custom/paper/jiajiajianjian/get-strip-detail-info")
    Call<PaperDetailResp> getPaperDetail(@QueryMap Map<String, String> token);


    /**
     * A GET that takes only the token map, so getUrl can call it; the map entries make up the
     * whole query string.
     */
    @GET("custom/paper/jiajiajianjian/get-all-strip-info")
    Call<PaperInfoListResp> getAllPaperInfo(@QueryMap Map<String, String> token);
}
