/*
 * Base scan listener whose failure handler shows the SDK's ble_fail message as a toast when
 * SdkContext holds a context; errorCode is ignored, and scan results are left to subclasses.
 */
package com.jalnolor.bluetoothsdk.listener;

import com.jalnolor.bluetoothsdk.R;
import com.jalnolor.bluetoothsdk.SdkContext;
import com.jalnolor.bluetoothsdk.util.ToastUtils;

public abstract class ScanResultListener implements BaseScanResultListener {
    @Override
    public void onScanFailed(int errorCode) {
        if (SdkContext.getInstance().getContext() != null) {
            ToastUtils.show(SdkContext.getInstance().getContext(), SdkContext.getInstance().getContext().getString(R.string.ble_fail));
        }
    }


}
