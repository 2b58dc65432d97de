/*
 * Holds the Android Context and the app credentials for the SDK in one lazily created shared
 * instance. The initContext overloads set the context and the static appId, appSecret and
 * sessionKey. getSign builds request-signing parameters from those values and the current time.
 */
package com.jalnolor.bluetoothsdk;

import android.content.Context;

import com.jalnolor.bluetoothsdk.util.Md5Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK necessary parameters
 */
public class SdkContext {

    public static SdkContext instance;

    /**
     * Double-checked creation under the class lock, so concurrent first callers get one instance.
     */
    public static SdkContext getInstance() {
        if (instance == null) {
            synchronized (SdkContext.class) {
                if (instance == null) {
                    instance = new SdkContext();
                }
            }
        }
        return instance;
    }

    public Context context;

    /**
     * Static, so these values are shared no matter which instance set them.
     */
    public static String appId;
    public static String appSecret;
    public static String sessionKey;

    public Context getContext() {
        return context;
    }

    public String getString(int resId) {
        return null == context ? null : context.getString(resId);
    }

    public int getColor(int colorId) {
        // Unlike getString, there is no null check, so initContext must run before this.
        return context.getResources().getColor(colorId);
    }

    public void initContext(Context context) {
        this.context = context;
        // This overload clears all three credentials; getSign afterwards concatenates the text
        // "null" for each null value.
        SdkContext.appId = null;
        SdkContext.appSecret = null;
        SdkContext.sessionKey = null;
    }

    /**
     * 初始化
     *
     * @param context    Context
     * @param appId      AppId
     * @param appSecret  AppSecret
     * @param sessionKey sessionKey
     */
    public void initContext(Context context, String appId, String appSecret, String sessionKey) {
        this.context = context;
        SdkContext.appId = appId;
        SdkContext.appSecret = appSecret;
        SdkContext.sessionKey = sessionKey;
    }

    /**
     * 初始化
     *
     * @param context   Context
     * @param appId     AppId
     * @param appSecret AppSecret
     */
    public void initContext(Context context, String appId, String appSecret) {
        this.context = context;
        SdkContext.appId = appId;
        // sessionKey keeps its earlier value.
        SdkContext.appSecret = appSecret;
    }

    public Map<String, String> getSign() {
        long ts = System.currentTimeMillis() / 1000;
        // ts is in seconds, and the hash input is appId, appSecret, ts and a fixed suffix
        // concatenated. The same hash is sent as both signs and sessionId.
        String signs = Md5Utils.getSha1(appId + appSecret + ts + "YOUR_SIGN_SALT");
        Map<String, String> signsMap = new HashMap<>();
        signsMap.put("appId", appId);
        signsMap.put("signs", signs);
        signsMap.put("ts", ts + "");
        signsMap.put("sessionId", signs);
        signsMap.put("version", "v2");
        return signsMap;
    }
}
