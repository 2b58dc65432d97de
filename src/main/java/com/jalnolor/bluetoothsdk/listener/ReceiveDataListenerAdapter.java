/*
 * Base listener whose error, connection-state, deprecated boolean and update callbacks do nothing,
 * so subclasses override only what they need. The command callbacks chain downward: the byte-array
 * form renders its bytes as text and calls the int-and-String form, which then calls the
 * deprecated boolean form.
 */
package com.jalnolor.bluetoothsdk.listener;

import com.jalnolor.bluetoothsdk.BleCommand;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;
import com.jalnolor.bluetoothsdk.util.BleUtils;

public abstract class ReceiveDataListenerAdapter implements ReceiveDataListener {
    @Override
    public void onReceiveError(String deviceId, int errCode, String errMsg) {

    }

    @Override
    public void onConnectionStateChange(String deviceId, int connectState) {

    }

    @Override
    @Deprecated
    public void onReceiveCommandData(String deviceId, int command, boolean isSuc, String errorCode) {

    }

    @Override
    public void onReceiveCommandData(String deviceId, int command, int resultCode, String msg) {
        if (resultCode == BleCommand.ResultCode.RESULT_OK) {
            onReceiveCommandData(deviceId, command, true, msg);
        } else {
            // On failure msg is dropped, and the numeric result code converted to text is passed
            // in its place.
            onReceiveCommandData(deviceId, command, false, resultCode + "");
        }
    }

    @Override
    public void onReceiveCommandData(String deviceId, int command, int msgType, byte[] msgValue) {
        String msg = BleUtils.printCharacteristicValue(msgValue);
        // msgType is passed where the result code goes, so it is the value compared against
        // RESULT_OK.
        onReceiveCommandData(deviceId, command, msgType, msg);
    }

    @Override
    public void onUpdateReceiveData(String deviceId, ScPeripheralData scPeripheralData) {

    }
}
