/*
 * Delivers a command reply that carries an int parameter and raw bytes to one address's listeners
 * and then to every global listener. ListenerDispatcher builds it and runs it through
 * BleConnectManager.runOnUiThread, so it runs on the main thread.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;

import java.util.List;

public class CommandBytesTask implements Runnable {

    public final int type;
    public final int param1;
    public final byte[] data;
    public final ListenerDispatcher dispatcher;

    public CommandBytesTask(ListenerDispatcher dispatcher, int type, int param1, byte[] data) {
        this.dispatcher = dispatcher;
        this.type = type;
        this.param1 = param1;
        this.data = data;
    }

    /**
     * The listener lists are looked up when the task runs, not when it was posted, and a listener
     * registered both for the address and globally is called twice.
     */
    public void run() {
        if (BleConnectManager.getReceiveListeners(this.dispatcher.manager).containsKey(this.dispatcher.address)
                && !BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address).isEmpty()) {
            List<ReceiveDataListener> receiveDataListeners = BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address);
            for (int i = 0; i < receiveDataListeners.size(); i++) {
                receiveDataListeners.get(i).onReceiveCommandData(this.dispatcher.address, this.type, this.param1, this.data);
            }
        }
        for (int i = 0; i < BleConnectManager.getGlobalListeners(this.dispatcher.manager).size(); i++) {
            BleConnectManager.getGlobalListeners(this.dispatcher.manager).get(i).onReceiveCommandData(this.dispatcher.address, this.type, this.param1, this.data);
        }
    }
}
