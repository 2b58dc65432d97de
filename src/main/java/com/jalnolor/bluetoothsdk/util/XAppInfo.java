/*
 * Reports device and app details: the device brand and model from Build, this library's version
 * name from its BuildConfig, and, through the context given at construction, the host app's
 * version code and a channel string from its manifest metadata. The context-based methods return 0
 * or null when the context is null.
 */
package com.jalnolor.bluetoothsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.jalnolor.bluetoothsdk.BuildConfig;

public class XAppInfo {
	private Context mContext;  
	  
    public XAppInfo(Context ctx) {  
        this.mContext = ctx;  
    }  
  
    public static String getPhoneProducer() {  
        return Build.BRAND;  
    }  
  
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public String getVersion() {
    	return BuildConfig.VERSION_NAME;
    }
    
    public int getVersionCode() {  
        if (mContext == null) {  
            return 0;  
        }  
        int ver = 0;  
        PackageManager manager = mContext.getPackageManager();  
        final String packageName = mContext.getPackageName();  
        PackageInfo pinfo;  
        try {  
            // Looks up the host app's own package; if the lookup throws NameNotFoundException, the
            // error is printed and 0 is returned.
            pinfo = manager.getPackageInfo(packageName, 0);  
            ver = pinfo.versionCode;  
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();
        }  
        return ver;  
    }  
  
    public String getChannelName() {
        if (mContext == null) {  
            return null;  
        }  
        String channelName = null;  
        try {  
            PackageManager pm = mContext.getPackageManager();  
            if (pm != null) {  
                // GET_META_DATA is required here, because without it the returned metaData bundle
                // is not filled in.
                ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);  
                if (ai != null) {  
                    Bundle bundle = ai.metaData;  
                    if (bundle != null) {  
                        // String.valueOf turns a missing key into the text "null" rather than a
                        // null reference; a thrown exception instead falls through to return null.
                        return String.valueOf(bundle.get("UMENG_CHANNEL"));  
                    }  
                }  
            }  
        } catch (Exception e) {  
            e.printStackTrace();
        }  
        return channelName;  
    }
}
