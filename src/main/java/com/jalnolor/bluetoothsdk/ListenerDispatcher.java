/*
 * Bridges one address's GATT callback to the app: connectDevice builds one per connection and
 * hands it to DeviceGattCallback as its ReceiveCallback. Each event becomes a task that
 * BleConnectManager.runOnUiThread runs on the main thread, inline when the caller is already
 * there. Most tasks look up the address's listeners and the global ones when they run, but
 * onReceiveData picks its listeners at the moment it is called.
 */
package com.jalnolor.bluetoothsdk;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;

import java.util.List;

public class ListenerDispatcher implements ReceiveCallback {
    /**
     * MAC address the events belong to; tasks use it as the key into the manager's
     * receiveListeners and pass it to every listener call.
     */
    public final String address;
    public final BleConnectManager manager;

    public ListenerDispatcher(BleConnectManager manager, String address) {
        this.manager = manager;
        this.address = address;
    }

    @Override
    public boolean checkReceiver() {
        if (BleConnectManager.getReceiveListeners(this.manager).containsKey(this.address)
                && !BleConnectManager.getReceiveListeners(this.manager).get(this.address).isEmpty()) {
            List<ReceiveDataListener> receiveDataListeners = BleConnectManager.getReceiveListeners(this.manager).get(this.address);
            for (int i = 0; i < receiveDataListeners.size(); i++) {
                if (receiveDataListeners.get(i) != null) {
                    return true;
                }
            }
        }
        for (int i = 0; i < BleConnectManager.getGlobalListeners(this.manager).size(); i++) {
            if (BleConnectManager.getGlobalListeners(this.manager).get(i) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUpdateReceiveData(ScPeripheralData data) {
        this.manager.runOnUiThread(new UpdateDataTask(this, data));
    }

    @Override
    public boolean onReceiveData(List<ScPeripheralData> list) {
        boolean result = false;
        if (BleConnectManager.getReceiveListeners(this.manager).containsKey(this.address)
                && !BleConnectManager.getReceiveListeners(this.manager).get(this.address).isEmpty()) {
            List<ReceiveDataListener> receiveDataListeners = BleConnectManager.getReceiveListeners(this.manager).get(this.address);
            for (int i = 0; i < receiveDataListeners.size(); i++) {
                ReceiveDataListener listener = receiveDataListeners.get(i);
                if (listener != null) {
                    result = true;
                    this.manager.runOnUiThread(new ReceiveDataTask(this, listener, list));
                }
            }
        }
        for (int i = 0; i < BleConnectManager.getGlobalListeners(this.manager).size(); i++) {
            ReceiveDataListener listener = BleConnectManager.getGlobalListeners(this.manager).get(i);
            if (listener != null) {
                result = true;
                this.manager.runOnUiThread(new ReceiveDataUiTask(this, listener, list));
            }
        }
        return result;
    }

    @Override
    public void onReceiveError(int code, String message) {
        this.manager.runOnUiThread(new ReceiveErrorTask(this, code, message));
    }

    @Override
    public void onConnectionStateChange(int status) {
        this.manager.runOnUiThread(new ConnectionStateTask(this, status));
    }

    @Override
    public void onReceiveCommandData(int commandType, boolean isSuccess, String data) {
        this.manager.runOnUiThread(new CommandDataTask(this, commandType, isSuccess, data));
    }

    @Override
    public void onReceiveCommandData(int commandType, int param1, String data) {
        this.manager.runOnUiThread(new CommandIntDataTask(this, commandType, param1, data));
    }

    @Override
    public void onReceiveCommandData(int commandType, int param1, byte[] data) {
        this.manager.runOnUiThread(new CommandBytesTask(this, commandType, param1, data));
    }
}
