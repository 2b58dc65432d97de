/*
 * Hands a batch of received readings, with the dispatcher's address, to one per-address listener
 * chosen when ListenerDispatcher.onReceiveData built the task.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;

import java.util.List;

public class ReceiveDataTask implements Runnable {

    public final ReceiveDataListener listener;
    public final List list;
    public final ListenerDispatcher dispatcher;

    public ReceiveDataTask(ListenerDispatcher dispatcher, ReceiveDataListener listener, List list) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.list = list;
    }

    /**
     * The listener is called even if it was unregistered after the task was posted.
     */
    public void run() {
        this.listener.onReceiveData(this.dispatcher.address, this.list);
    }
}
