/*
 * Passes one updated peripheral reading to the address's listeners and then to every global
 * listener. ListenerDispatcher.onUpdateReceiveData posts it through runOnUiThread, so it runs on
 * the main thread.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;

import java.util.List;

public class UpdateDataTask implements Runnable {

    public final ScPeripheralData data;
    public final ListenerDispatcher dispatcher;

    public UpdateDataTask(ListenerDispatcher dispatcher, ScPeripheralData data) {
        this.dispatcher = dispatcher;
        this.data = data;
    }

    /**
     * Unlike onReceiveData, the listeners are looked up when the task runs, so registrations
     * changed after posting apply, and a listener in both lists is called twice.
     */
    public void run() {
        if (BleConnectManager.getReceiveListeners(this.dispatcher.manager).containsKey(this.dispatcher.address)
                && !BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address).isEmpty()) {
            List<ReceiveDataListener> receiveDataListeners = BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address);
            for (int i = 0; i < receiveDataListeners.size(); i++) {
                receiveDataListeners.get(i).onUpdateReceiveData(this.dispatcher.address, this.data);
            }
        }
        for (int i = 0; i < BleConnectManager.getGlobalListeners(this.dispatcher.manager).size(); i++) {
            BleConnectManager.getGlobalListeners(this.dispatcher.manager).get(i).onUpdateReceiveData(this.dispatcher.address, this.data);
        }
    }
}
