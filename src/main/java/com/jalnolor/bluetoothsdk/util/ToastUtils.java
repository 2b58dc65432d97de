/*
 * Shows a short toast, using the SDK-wide context from SdkContext when it is set and the caller's
 * context otherwise.
 */
package com.jalnolor.bluetoothsdk.util;

import android.content.Context;
import android.widget.Toast;

import com.jalnolor.bluetoothsdk.SdkContext;

public class ToastUtils {

    public static void show(Context mContext, String msg) {
        if (SdkContext.getInstance().getContext() != null) {
        	mContext = SdkContext.getInstance().getContext();
        }
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }
}
