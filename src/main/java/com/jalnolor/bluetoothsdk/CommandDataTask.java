/*
 * Delivers a command reply with a success flag and a text payload to the address's listeners and
 * then to every global listener. ListenerDispatcher runs it through runOnUiThread, so it lands on
 * the main thread.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;

import java.util.List;

public class CommandDataTask implements Runnable {

    public final int type;
    public final boolean status;
    public final String data;
    public final ListenerDispatcher dispatcher;

    public CommandDataTask(ListenerDispatcher dispatcher, int type, boolean status, String data) {
        this.dispatcher = dispatcher;
        this.type = type;
        this.status = status;
        this.data = data;
    }

    /**
     * Reads the listener maps at run time, so a listener removed after posting is skipped and one
     * added before the run is included; the per-address listeners go first.
     */
    public void run() {
        if (BleConnectManager.getReceiveListeners(this.dispatcher.manager).containsKey(this.dispatcher.address)
                && !BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address).isEmpty()) {
            List<ReceiveDataListener> receiveDataListeners = BleConnectManager.getReceiveListeners(this.dispatcher.manager).get(this.dispatcher.address);
            for (int i = 0; i < receiveDataListeners.size(); i++) {
                receiveDataListeners.get(i).onReceiveCommandData(this.dispatcher.address, this.type, this.status, this.data);
            }
        }
        for (int i = 0; i < BleConnectManager.getGlobalListeners(this.dispatcher.manager).size(); i++) {
            BleConnectManager.getGlobalListeners(this.dispatcher.manager).get(i).onReceiveCommandData(this.dispatcher.address, this.type, this.status, this.data);
        }
    }
}
