/*
 * Hands a batch of received readings, with the dispatcher's address, to one global listener fixed
 * when ListenerDispatcher.onReceiveData built the task; it behaves like ReceiveDataTask.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;

import java.util.List;

public class ReceiveDataUiTask implements Runnable {

    public final ReceiveDataListener listener;
    public final List list;
    public final ListenerDispatcher dispatcher;

    public ReceiveDataUiTask(ListenerDispatcher dispatcher, ReceiveDataListener listener, List list) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.list = list;
    }

    public void run() {
        this.listener.onReceiveData(this.dispatcher.address, this.list);
    }
}
