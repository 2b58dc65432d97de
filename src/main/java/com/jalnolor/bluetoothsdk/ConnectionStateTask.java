/*
 * Tells the address's listeners, then every global listener, of a new connection state.
 * ListenerDispatcher posts it to the main thread when the GATT callback reports a change.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;

import java.util.List;

public class ConnectionStateTask implements Runnable {

    public final int state;
    public final ListenerDispatcher dispatcher;

    public ConnectionStateTask(ListenerDispatcher dispatcher, int state) {
        this.dispatcher = dispatcher;
        this.state = state;
    }

    /**
     * The state value is passed on as received, and the listener lists are read at run time.
     */
    public void run() {
        if (BleConnectManager.getReceiveListeners(this.dispatcher.manager).containsKey(this.dispatcher.address)
                && !BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address).isEmpty()) {
            List<ReceiveDataListener> receiveDataListeners = BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address);
            for (int i = 0; i < receiveDataListeners.size(); i++) {
                receiveDataListeners.get(i).onConnectionStateChange(this.dispatcher.address, this.state);
            }
        }
        for (int i = 0; i < BleConnectManager.getGlobalListeners(this.dispatcher.manager).size(); i++) {
            BleConnectManager.getGlobalListeners(this.dispatcher.manager).get(i).onConnectionStateChange(this.dispatcher.address, this.state);
        }
    }
}
