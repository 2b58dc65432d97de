/*
 * Reports a device error to the address's listeners and then to every global listener, on the main
 * thread. For error code 0 it also drops the connection through
 * BleConnectManager.disconnect(address).
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;

import java.util.List;

public class ReceiveErrorTask implements Runnable {

    public final int errorCode;
    public final String message;
    public final ListenerDispatcher dispatcher;

    public ReceiveErrorTask(ListenerDispatcher dispatcher, int errorCode, String message) {
        this.dispatcher = dispatcher;
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * The listener lists are read at run time, per-address listeners first.
     */
    public void run() {
        if (BleConnectManager.getReceiveListeners(this.dispatcher.manager).containsKey(this.dispatcher.address)
                && !BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address).isEmpty()) {
            List<ReceiveDataListener> receiveDataListeners = BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address);
            for (int i = 0; i < receiveDataListeners.size(); i++) {
                receiveDataListeners.get(i).onReceiveError(this.dispatcher.address, this.errorCode, this.message);
            }
        }
        for (int i = 0; i < BleConnectManager.getGlobalListeners(this.dispatcher.manager).size(); i++) {
            BleConnectManager.getGlobalListeners(this.dispatcher.manager).get(i).onReceiveError(this.dispatcher.address, this.errorCode, this.message);
        }
        // Disconnecting after the reports means listeners see the error first and then
        // STATE_DISCONNECTED from disconnect, after which the address's listeners are
        // unregistered.
        if (this.errorCode == 0) {
            this.dispatcher.manager.disconnect(this.dispatcher.address);
        }
    }
}
