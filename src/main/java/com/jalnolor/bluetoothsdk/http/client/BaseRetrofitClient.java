/*
 * Builds one Retrofit client over OkHttp and calls ScService endpoints by method name.
 * initRetrofitClient must run before any request helper: get, getUrl, put, post, postUrl and
 * postUrlFileForm read the service field through requestHttp, and downLoadFileByUrl reads retrofit
 * directly. Each helper converts its arguments into the parameter types Retrofit expects and finds
 * the ScService method by reflection. It then enqueues the resulting Call with the caller's
 * callback and sends lookup or invocation errors to callback.onFailure. Every request passes
 * through TokenInterceptor and then the logging interceptor, and uses the platform's default trust
 * store and hostname verifier.
 */
package com.jalnolor.bluetoothsdk.http.client;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalnolor.bluetoothsdk.BuildConfig;
import com.jalnolor.bluetoothsdk.http.respmodel.BaseModel;
import com.jalnolor.bluetoothsdk.SdkContext;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Subclasses supply initBaseUrl. The retrofit and service fields are shared by every helper below
 * and stay null until initRetrofitClient has built them.
 */
public abstract class BaseRetrofitClient {
    protected Retrofit retrofit;
    protected ScService service;

    /**
     * TokenInterceptor rebuilds this for every request. The result starts with a space, as in "
     * ScBleSdk/<VERSION_NAME> (<Build.MODEL>; Android <RELEASE>; <package name>)". SdkContext must
     * already hold a Context, because getPackageName is called on it.
     */
    public static String getUserAgent() {
        Context mContext = SdkContext.getInstance().getContext();
        String packageName = mContext.getPackageName();
        StringBuilder builder = new StringBuilder();
        builder.append(" ");
        builder.append("ScBleSdk");
        builder.append("/");
        builder.append(BuildConfig.VERSION_NAME);
        builder.append(" (");
        builder.append(Build.MODEL);
        builder.append(";");
        builder.append(" Android ");
        builder.append(Build.VERSION.RELEASE);
        builder.append("; ");
        builder.append(packageName);
        builder.append(")");
        return builder.toString();
    }

    public abstract void initBaseUrl(String baseUrl);

    /**
     * Builds retrofit and service only while retrofit is null, so a later call with a different
     * baseUrl keeps the first URL. The Gson from RetrofitGson.buildGson decodes responses into the
     * ScService return types.
     */
    public void initRetrofitClient(String baseUrl) {
        if (retrofit == null || service == null) {
            if (retrofit == null) {
                retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create(RetrofitGson.buildGson()))
                        .client(getOkHttpClient())
                        .build();
                service = retrofit.create(ScService.class);
            }

        }
    }

    /**
     * Returns a new client on each call, with 60-second connect, write and read timeouts.
     * TokenInterceptor is added before the logging interceptor, so OkHttp runs it first and the
     * logged request already carries the replaced User-Agent.
     */
    public OkHttpClient getOkHttpClient() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
        okHttpClientBuilder.addInterceptor(new TokenInterceptor()).addInterceptor(getHttpLoggingInterceptor());
        try {
            final TrustManager[] trustManagers = this.getTrustManager();
            // The socket factory can be paired with exactly one X509TrustManager, and any other
            // shape throws. If anything in this block throws, the catch leaves the builder's own
            // TLS settings in place.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager))
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            // getSSLSocketFactory builds its own default trust managers, so the factory and this
            // manager both come from the system trust store.
            okHttpClientBuilder.sslSocketFactory(this.getSSLSocketFactory(), trustManager);
        } catch (Exception ex) {
            String exeMsg = ex.getMessage();
        }
        okHttpClientBuilder.hostnameVerifier(getHostnameVerifier());
        OkHttpClient client = okHttpClientBuilder.build();
        return client;
    }

    /**
     * Removes any User-Agent the request already had before adding getUserAgent, so the header
     * appears once. The method and body pass through unchanged.
     */
    public static class TokenInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            String userAgent = getUserAgent();
            Request original = chain.request();
            Request invokeRequest = original.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent)
                    .addHeader("X-Forwarded-For", "127.0.0.1")
                    .method(original.method(), original.body())
                    .build();

            return chain.proceed(invokeRequest);
        }
    }

    //定义拦截器
    public HttpLoggingInterceptor getHttpLoggingInterceptor() {
        // Sends each OkHttp log line to LogUtils.d, and returns early when both console logging
        // and file logging are off.
        HttpLoggingInterceptor.Logger logger = new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (LogUtils.getLogSwitch() == false && LogUtils.getLogToFile() == false)
                    return;
                // Lines starting with "{", such as JSON bodies, are logged as they are. Only
                // multipart form bodies are rewritten below.
                if (TextUtils.isEmpty(message) == false && !message.startsWith("{")) {
                    try {
                        StringBuffer sb = new StringBuffer();
                        if (message.indexOf("Content-Disposition: form-data") >= 0) {
                            // Reads the body in groups of seven CRLF-separated lines: line i+1
                            // holds the Content-Disposition, line i+2 is checked for octet-stream
                            // and line i+6 holds the value. A text part with name="userId" and
                            // value 42 gives "userId"=42, with the quotes kept from the split. At
                            // the first octet-stream part only its header line is kept and the
                            // loop stops, so file bytes are not logged.
                            String[] messages = message.split("\r\n");
                            for (int i = 0; i < messages.length; i += 7) {
                                String contentStr = messages[i + 2];
                                if (contentStr.contains("application/octet-stream")) {
                                    sb.append(messages[i + 1]);
                                    break;
                                } else {
                                    sb.append(messages[i + 1].split("name=")[1]);
                                    sb.append("=");
                                    sb.append(messages[i + 6]);
                                    sb.append("\n");
                                }
                            }
                            message = sb.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.d("OkHttpMessage:" + e.getMessage());
                    }
                }
                LogUtils.d("OkHttpMessage:" + message);
            }
        };
        //new一个拦截器并设置日志级别
        HttpLoggingInterceptor loggingInterceptor
                = new HttpLoggingInterceptor(logger);
        // BODY level logs the headers and full bodies of both requests and responses.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        loggingInterceptor.setLevel(level);
        return loggingInterceptor;
    }

    //获取service
    public ScService requestHttp() {
        return service;
    }

    /**
     * Calls the service method named serviceName with each array element as one String argument,
     * and enqueues the Call so the callback runs asynchronously. If the failure happens before the
     * Call is obtained, onFailure is called and null is returned.
     */
    public <E extends BaseModel> Call<E> get(String serviceName, String[] valueArray, final BaseCallback<E> callback) {
        Call<E> call = null;
        try {
            Object result = invokeMethod(requestHttp(), serviceName, valueArray);
            call = (Call<E>) result;
            call.enqueue(callback);
        } catch (Exception e) {
            LogUtils.i("出现异常:" + e.getMessage());
            callback.onFailure(e);
            return call;
        }
        return call;
    }

    /**
     * Matches on the runtime class of each argument through getMethod, so the target must declare
     * exactly those types; two String values only find a method taking (String, String). A null
     * element throws NullPointerException here. Exceptions thrown inside the target arrive wrapped
     * in InvocationTargetException.
     */
    private Object invokeMethod(Object object, String methodName, Object[] args) throws Exception {
        Class ownerClass = object.getClass();
        Class[] argCalsses = new Class[args.length];
        for (int i = 0, j = args.length; i < j; i++) {
            argCalsses[i] = args[i].getClass();
        }
        Method method = ownerClass.getMethod(methodName, argCalsses);
        return method.invoke(object, args);

    }

    /**
     * Targets ScService methods with a single Map parameter, such as getAllPaperInfo. Errors here
     * are logged and reach the callback's onFailure.
     */
    public <T, E extends BaseModel> Call<E> getUrl(String serviceName, Map<String,String> token, final BaseCallback<E> callback) {
        Call<E> call = null;
        try {
            Class reqDataCls = ScService.class;
            // Needs an exact single-Map signature such as getPaperDetail. Any other parameter list
            // throws NoSuchMethodException, which the catch logs with the name.
            Method m = reqDataCls.getDeclaredMethod(serviceName, Map.class);
            call = (Call<E>) m.invoke(requestHttp(), token);
            call.enqueue(callback);
        } catch (Exception e) {
            LogUtils.i("出现异常:" + serviceName + " " + e.getMessage());
            callback.onFailure(e);
            return call;
        }
        return call;
    }

    /**
     * Looks up serviceName with the parameters (runtime class of token, RequestBody), which for a
     * String token means (String, RequestBody). token must not be null: its class is read before
     * the try block, so a null token throws to the caller instead of reaching onFailure.
     */
    public <T, E extends BaseModel> Call<E> put(String serviceName, String token, T reqData, final BaseCallback<E> callback) {
        Class TCls = token.getClass();
        Call<E> call = null;
        RequestBody body = getRequestBody(reqData);
        try {
            Class  reqDataCls = ScService.class;
            Method m = reqDataCls.getDeclaredMethod(serviceName, TCls, RequestBody.class);
            call = (Call<E>) m.invoke(requestHttp(), token, body);
            call.enqueue(callback);
        } catch (Exception e) {
            LogUtils.i("出现异常:" + e.getMessage());
            callback.onFailure(e);
            return call;
        }
        return call;
    }

    /**
     * Serializes reqData to JSON before the try block, so a Gson error reaches the caller rather
     * than the callback. It then calls the service method whose only parameter is a RequestBody.
     */
    public <T, E extends BaseModel> Call<E> post(String serviceName, T reqData, final BaseCallback<E> callback) {
        Call<E> call = null;
        RequestBody body = getRequestBody(reqData);
        try {
            Class reqDataCls = ScService.class;
            Method m = reqDataCls.getDeclaredMethod(serviceName, RequestBody.class);
            call = (Call<E>) m.invoke(requestHttp(), body);
            call.enqueue(callback);
        } catch (Exception e) {
            LogUtils.i("出现异常:" + e.getMessage());
            callback.onFailure(e);
            return call;
        }
        return call;
    }

    /**
     * Matches (Map, RequestBody) methods such as checkAuth, checkFirmwareVersion, getPaperResult
     * and getRatioPaperResult. The token entries become query parameters and reqData becomes the
     * JSON body.
     */
    public <T, E extends BaseModel> Call<E> postUrl(String serviceName, Map<String,String> token, T reqData, final BaseCallback<E> callback) {
        Call<E> call = null;
        RequestBody body = getRequestBody(reqData);
        try {
            Class reqDataCls = ScService.class;
            Method m = reqDataCls.getDeclaredMethod(serviceName, Map.class, RequestBody.class);
            call = (Call<E>) m.invoke(requestHttp(), token, body);
            call.enqueue(callback);
        } catch (Exception e) {
            LogUtils.i("出现异常:" + e.getMessage());
            callback.onFailure(e);
            return call;
        }
        return call;
    }

    /**
     * Uses a new default Gson rather than RetrofitGson.buildGson, so request bodies are written
     * without the custom adapters. A field that holds null is left out, because default Gson skips
     * nulls.
     */
    public <T> RequestBody getRequestBody(T reqData) {
        /**
         * 转换请求体为RequestBody
         */
        Gson gson = new Gson();
        String json = gson.toJson(reqData);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return body;
    }

    //获取TrustManager
    private TrustManager[] getTrustManager() {
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system's installed CA
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            return trustManagers;
        } catch (Exception e) {
            // The RuntimeException is caught by getOkHttpClient, which then keeps the builder's
            // default TLS setup.
            throw new RuntimeException(e);
        }
    }

    //获取SSLSocketFactory
    public SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // The key managers are null, so no client certificate is offered, and trust comes from
            // the default managers.
            sslContext.init(null, getTrustManager(), new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            return socketFactory;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //获取HostnameVerifier
    public HostnameVerifier getHostnameVerifier() {
        // Uses the platform's default verifier, which checks the server certificate against the
        // requested host name.
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return hostnameVerifier;
    }

    /**
     * 字符串上传
     *
     * @param serviceName
     * @param token
     * @param multipartBodyMap
     * @param <T>
     * @param <E>
     * @return
     */
    public <T, E extends BaseModel> Call<E> postUrlFileForm(String serviceName, Map<String,String> token, Map<String, Object> multipartBodyMap,
                                                    final BaseCallback<E> callback) {
        // Sorts multipartBodyMap by value type. String values become text parts under their map
        // key, a byte[] or File becomes the file Part, and other types are skipped. Only one Part
        // is kept, so with several binary entries the one visited last wins, and part stays null
        // if there are none.
        MultipartBody.Part part = null;
        Call<E> call = null;
        Map<String, RequestBody> fileParamters = new HashMap<String, RequestBody>();
        Set<String> keySet = multipartBodyMap.keySet();
        for (String key : keySet) {
            RequestBody body = null;
            Object mContent = multipartBodyMap.get(key);
            if (mContent instanceof String) {
                body = RequestBody.create(MediaType.parse("multipart/form-data"), (String) mContent);
                fileParamters.put(key, body);
            } else if (mContent instanceof byte[]) {
                body = RequestBody.create(MediaType.parse("application/octet-stream"), (byte[]) mContent);
                // The file name is the current time in milliseconds, followed by "." and
                // fileExtension when that key exists, as in 1234567890123.jpg. A String
                // fileExtension entry is also sent as its own text part.
                part = MultipartBody.Part.createFormData(key, System.currentTimeMillis() + (multipartBodyMap.containsKey("fileExtension") ? "." + multipartBodyMap.get("fileExtension") : ""), body);
            } else if (mContent instanceof File) {
                body = RequestBody.create(MediaType.parse("application/octet-stream"), (File) mContent);
                part = MultipartBody.Part.createFormData(key, System.currentTimeMillis() + (multipartBodyMap.containsKey("fileExtension") ? "." + multipartBodyMap.get("fileExtension") : ""), body);
            }
        }

        try {

            Class reqDataCls = ScService.class;
            // Needs the (Map, Map, MultipartBody.Part) signature that saasPaperPanoramaUploadForm
            // and saasFetalHeartRecordForm declare.
            Method m = reqDataCls.getDeclaredMethod(serviceName, Map.class, Map.class, MultipartBody.Part.class);
            call = (Call<E>) m.invoke(requestHttp(), token, fileParamters, part);
            call.enqueue(callback);
        } catch (Exception e) {
            LogUtils.i("出现异常:" + e.getMessage());
            callback.onFailure(e);
            return call;
        }
        return call;
    }

    /**
     * 根据URL下载文件
     */
    public void downLoadFileByUrl(final String savePath, String url, final IDownloadEvent downloadEvent) {
        // Reads retrofit directly, so initRetrofitClient must already have run, and creates a new
        // ScService proxy on each call. Because the parameter is @Url, url can be absolute or
        // relative to the base URL.
        ScService service = retrofit.create(ScService.class);
        Call<ResponseBody> call = service.downloadFileByUrl(url);
        //异步
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A response without a body, such as one with a non-2xx status, makes writeToSD
                // return false and leads to fail(). success() follows only a complete write.
                if (writeToSD(savePath, response.body())) {
                    if (downloadEvent != null)
                        downloadEvent.success();
                } else {
                    if (downloadEvent != null)
                        downloadEvent.fail();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (downloadEvent != null)
                    downloadEvent.fail();
            }
        });
    }

    /**
     * Retrofit on Android delivers both callbacks on the main thread by default, and no other
     * callback executor is set in the builder.
     */
    public interface IDownloadEvent {
        public void success();

        public void fail();
    }


    /**
     * Deletes any existing file at path, then copies the stream in 4096-byte chunks. It returns
     * true only after both streams are closed. Any exception, including one from a null body,
     * closes whatever was opened and returns false.
     */
    private boolean writeToSD(String path, ResponseBody body) {
        InputStream is = null;
        OutputStream os = null;
        try {
            File file = new File(path);
            if (file.exists()) file.delete();
            byte[] buf = new byte[4096];
            int len;
            is = body.byteStream();
            os = new FileOutputStream(file);
            long contentLength = body.contentLength();
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
            is.close();
            os.close();
            return true;
        } catch (Exception e) {
            // 出错时关闭已打开的流
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (Exception closeError) {
                return false;
            }
            return false;
        }
    }
}
