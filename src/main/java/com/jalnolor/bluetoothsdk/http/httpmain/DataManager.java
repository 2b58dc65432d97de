package com.jalnolor.bluetoothsdk.http.httpmain;

import com.jalnolor.bluetoothsdk.http.client.BaseCallback;
import com.jalnolor.bluetoothsdk.http.client.BaseRetrofitClient;
import com.jalnolor.bluetoothsdk.http.client.ExtBasicRetrofitClient;
import com.jalnolor.bluetoothsdk.http.respmodel.BaseModel;

import java.util.Map;

import retrofit2.Call;

/**
 * Static entry points for HTTP calls. All but the GET variant go through the
 * ExtBasicRetrofitClient singleton, so they share its configuration.
 */
public class DataManager {

    /**
     * 发送post请求
     *
     * @param url
     * @param t
     * @param baseCallback
     * @param <T>
     * @param <E>
     * @return
     */
    public static <T, E extends BaseModel> Call<E> sendPostHttpRequest(String url, final T t,
                                                                       final BaseCallback<E> baseCallback) {
        // The returned Call comes from the client; callers keep it if they need to cancel the
        // request.
        return ExtBasicRetrofitClient.getInstance().post(url, t, baseCallback);
    }


    /**
     * 发送post请求
     *
     * @param url
     * @param strMap
     * @param fileMap
     * @param baseCallback
     * @param <T>
     * @param <E>
     * @return
     */
    public static <T, E extends BaseModel> Call<E> sendPostHttpRequestURLMapFileForm(String url, final Map<String, String> strMap, final Map<String, Object> fileMap,
                                                                                     final BaseCallback<E> baseCallback) {
        return ExtBasicRetrofitClient.getInstance().postUrlFileForm(url, strMap, fileMap, baseCallback);
    }

    /**
     * 文件下载
     *
     * @param fileUrl
     * @param destFileDir
     * @param cb
     */
    public static void downLoadFileByUrl(String fileUrl, String destFileDir, BaseRetrofitClient.IDownloadEvent cb) {
        // Returns nothing, so there is no Call to cancel; progress and outcome reach the caller
        // only through cb.
        ExtBasicRetrofitClient.getInstance().downLoadFileByUrl(destFileDir, fileUrl, cb);
    }

    /**
     * 发送post请求
     *
     * @param url
     * @param map
     * @param t
     * @param baseCallback
     * @param <T>
     * @param <E>
     * @return
     */
    public static <T, E extends BaseModel> Call<E> sendPostHttpRequestURLMapForm(String url, final Map<String, String> map, final T t,
                                                                                 final BaseCallback<E> baseCallback) {
        return ExtBasicRetrofitClient.getInstance().postUrl(url, map, t, baseCallback);
    }

    /**
     * 发送post请求
     *
     * @param url
     * @param map
     * @param t
     * @param baseCallback
     * @param <T>
     * @param <E>
     * @return
     */
    public static <T, E extends BaseModel> Call<E> sendPostHttpRequestURLMap(String url, final Map<String, String> map, final T t,
                                                                             final BaseCallback<E> baseCallback) {
        // Same call and same arguments as sendPostHttpRequestURLMapForm; the two differ only in
        // name.
        return ExtBasicRetrofitClient.getInstance().postUrl(url, map, t, baseCallback);
    }


    /**
     * 发送get请求
     *
     * @param retrofitClient
     * @param url            url
     * @param map
     * @param baseCallback
     * @param <T>
     * @param <E>
     * @return
     */
    public static <T, E extends BaseModel> Call<E> sendGetUrlHttpRequestURLMap(BaseRetrofitClient retrofitClient, String url, final Map<String, String> map,
                                                                               final BaseCallback<E> baseCallback) {
        // Uses the caller's client instead of the singleton; a null retrofitClient throws
        // NullPointerException here.
        return retrofitClient.getUrl(url, map, baseCallback);
    }
}
