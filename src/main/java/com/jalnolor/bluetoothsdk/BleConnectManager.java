/*
 * Keeps one shared manager that scans for Bluetooth LE devices, opens GATT links and routes their
 * events to app listeners. startConnectDevice checks authorization, address, location, permission
 * and the adapter, registers the listener under the address, then has BleScanner look for that
 * address. The first hit goes to connectDevice, which opens the link with a DeviceGattCallback or
 * PaperBoxLdHandler wrapping a ListenerDispatcher. The dispatcher's tasks read receiveListeners
 * and globalListeners here, so events go to the address's listeners, then the global ones.
 * startScanAllDevice fills scanDeviceList and scanRssiList for ScanReportTask to report each
 * second, and the static scanning flag keeps both paths to one scan.
 */
package com.jalnolor.bluetoothsdk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalnolor.bluetoothsdk.http.client.BaseCallback;
import com.jalnolor.bluetoothsdk.http.httpmain.DataManager;
import com.jalnolor.bluetoothsdk.http.reqmodel.CheckFirmwareVersionReq;
import com.jalnolor.bluetoothsdk.http.respmodel.CheckFirmwareVersionResp;
import com.jalnolor.bluetoothsdk.http.respmodel.ScAuthResp;
import com.jalnolor.bluetoothsdk.listener.CheckFirmwareVersionListener;
import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;
import com.jalnolor.bluetoothsdk.listener.ScanResultListener;
import com.jalnolor.bluetoothsdk.model.BleCommandData;
import com.jalnolor.bluetoothsdk.model.ConnectDeviceData;
import com.jalnolor.bluetoothsdk.model.ScPeripheral;
import com.jalnolor.bluetoothsdk.receiver.BleBroadcastReceiver;
import com.jalnolor.bluetoothsdk.util.BleCode;
import com.jalnolor.bluetoothsdk.util.BleTools;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>蓝牙连接管理类</p>
 * <p>package:com.jalnolor.bluetoothsdk</p>
 */
public class BleConnectManager {

    /**
     * Set by getInstance. A manager built before the SdkContext context exists is still kept here,
     * with a null adapter that getBleAdapter fills in later.
     */
    public static BleConnectManager instance = null;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    /**
     * Set by initConfig and passed to BleScanner.initScanConfig and to each GATT callback; its
     * getMaxConnectCount caps how many addresses startConnectDevice registers, and while it is
     * null no cap applies.
     */
    public Config config;
    /**
     * Broadcast PendingIntent for background scans, built once by getCallbackIntent and dropped by
     * stopBackgroundScan so that the next call builds a new one.
     */
    public PendingIntent callbackIntent;
    /**
     * Static, so it is shared by every instance. startConnectDevice and startScanAllDevice refuse
     * to start a second scan while it is true; they stop the current scan, unless it is a connect
     * scan for another address, and retry after 1500 ms instead. It is cleared by stopScanDevice,
     * by the first match in a connect scan, and by a failure in a scan-all.
     */
    public static boolean scanning = false;
    /**
     * Bound to the main looper, so runOnUiThread and the scan timers land on the main thread
     * whichever thread first created the manager.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Request code of the cached callbackIntent; it is written only when that intent is built, so
     * it matches the intent while one is cached.
     */
    public int requestCode;

    /**
     * Open GATT links by MAC address, each with the callback that sends commands and reports the
     * connect state. connectDevice adds entries; the disconnect methods and a reconnect in
     * startConnectDevice remove them.
     */
    public HashMap<String, ConnectDeviceData> connectedDevices = new HashMap<>();
    /**
     * Per-address listener lists. startConnectDevice adds a key before any connection exists, and
     * it is the number of keys that config.getMaxConnectCount limits; disconnect(address) and
     * disconnect() remove keys.
     */
    public HashMap<String, List<ReceiveDataListener>> receiveListeners = new HashMap<>();
    /**
     * Listeners that get the events of every address, after that address's own listeners.
     */
    public List<ReceiveDataListener> globalListeners = new ArrayList<>();

    /**
     * Pending delayed retry of startConnectDevice or startScanAllDevice. It clears itself when it
     * runs, and stopScanDeviceForce cancels it.
     */
    public Runnable retryRunnable;
    /**
     * Current ScanReportTask. The task reschedules only while this is non-null, so nulling it in
     * stopScanDeviceForce ends the report chain.
     */
    public Runnable scanReportRunnable;

    /**
     * 0 before any answer, 1 after a 200 reply and -1 after a non-200 reply, seeded from
     * SharedPreferences; only a negative value makes checkAuth fail.
     */
    public int authResult = 0;

    /**
     * Devices by address, in insertion order. connectDevice puts each connected device here, and
     * startConnectDevice looks devices up by address. The map built here drops its oldest entry
     * once a put leaves it holding more than 64; startScanAllDevice swaps in a plain
     * LinkedHashMap.
     */
    public LinkedHashMap<String, BluetoothDevice> scannedDevices = new LinkedHashMap<String, BluetoothDevice>() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            // Example: the 65th distinct address brings the size to 65 > 64, so the first-inserted
            // address is removed.
            if (this.size() > 64) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Devices found since the last scan report, in order of first sighting; scanRssiList holds the
     * RSSI of each at the same index. Both are null until the first scan-all, and ScanReportTask
     * clears them after each report.
     */
    public List<BluetoothDevice> scanDeviceList;
    public List<Integer> scanRssiList;

    /**
     * ScPeripheral details of each address connected through connectDevice. getConnectDevice reads
     * them, and startConnectDevice takes a device name from them.
     */
    public LinkedHashMap<String, ScPeripheral> peripherals = new LinkedHashMap<>();

    /**
     * With no SdkContext context the constructor returns early, leaving bluetoothManager and
     * bluetoothAdapter null until getBleAdapter fills them.
     */
    public BleConnectManager() {
        if (SdkContext.getInstance().getContext() == null) {
            return;
        }
        bluetoothManager = (BluetoothManager) SdkContext.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Double-checked creation under the class lock. If the constructor throws, the stack trace is
     * printed and null is returned, and the next call tries again.
     */
    public static BleConnectManager getInstance() {
        if (instance == null) {
            synchronized (BleConnectManager.class) {
                if (instance == null) {
                    try {
                        instance = new BleConnectManager();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Static accessors through which ListenerDispatcher and the task classes read this manager's
     * listener maps, scan lists, report runnable and handler.
     */
    public static HashMap<String, List<ReceiveDataListener>> getReceiveListeners(BleConnectManager manager) {
        return manager.receiveListeners;
    }

    public static List<ReceiveDataListener> getGlobalListeners(BleConnectManager manager) {
        return manager.globalListeners;
    }

    public static List<BluetoothDevice> getScanDeviceList(BleConnectManager manager) {
        return manager.scanDeviceList;
    }

    public static List<Integer> getScanRssiList(BleConnectManager manager) {
        return manager.scanRssiList;
    }

    public static Runnable getScanReportRunnable(BleConnectManager manager) {
        return manager.scanReportRunnable;
    }

    public static Handler getHandler(BleConnectManager manager) {
        return manager.handler;
    }

    /**
     * Runs inline on the main thread. Otherwise it posts to handler, on the main looper.
     */
    public final void runOnUiThread(Runnable r) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Opens the GATT link for a device found by a scan and records it in connectedDevices,
     * peripherals and scannedDevices. All three are keyed by address, so an earlier entry for the
     * same address is replaced.
     */
    public final void connectDevice(String address, String deviceName, BluetoothDevice bluetoothDevice) {
        int deviceType = BleTools.getDeviceType(deviceName);
        //蓝牙连接回调
        ListenerDispatcher callback = new ListenerDispatcher(this, address);
        //蓝牙连接操作处理
        DeviceGattCallback connectedCallback;
        // The device type comes from the name. A name that BleTools maps to TYPE_PAPER_BOX_LD gets
        // a PaperBoxLdHandler, and any other name gets the base DeviceGattCallback.
        if (deviceType == BleTools.TYPE_PAPER_BOX_LD) {
            connectedCallback = new PaperBoxLdHandler(config, address, deviceName, callback);
        } else {
            connectedCallback = new DeviceGattCallback(config, address, deviceName, callback);
        }
        //设备连接
        BluetoothGatt gatt = bluetoothDevice.connectGatt(SdkContext.getInstance().getContext(), false, connectedCallback);
        connectedDevices.put(address, new ConnectDeviceData(deviceName, gatt, connectedCallback));

        ScPeripheral scPeripheral = new ScPeripheral();
        scPeripheral.setDeviceName(deviceName);
        scPeripheral.setDeviceType(deviceType);
        scPeripheral.setMacAddress(address);
        peripherals.put(address, scPeripheral);
        //将最后一次连接的设备缓存
        scannedDevices.put(address, bluetoothDevice);
    }

    /**
     * Reports synchronously on the caller's thread. A given listener alone gets the error; with
     * listener null, every listener of the address and then every global listener get it. Code -1
     * stands for a failed authorization check.
     */
    public final void notifyReceiveError(String address, ReceiveDataListener listener, int code) {
        if (listener != null) {
            listener.onReceiveError(address, code, BleCode.getMessage(code));
        } else {
            if (receiveListeners.containsKey(address)) {
                if (!receiveListeners.get(address).isEmpty()) {
                    List<ReceiveDataListener> receiveDataListeners = receiveListeners.get(address);
                    for (int i = 0; i < receiveDataListeners.size(); i++) {
                        receiveDataListeners.get(i).onReceiveError(address, code, BleCode.getMessage(code));
                    }
                }
            }
            for (int i = 0; i < globalListeners.size(); i++) {
                globalListeners.get(i).onReceiveError(address, code, BleCode.getMessage(code));
            }
        }
    }

    /**
     * Needs the SdkContext context to be set already, because getSDKAuthResult reads
     * SharedPreferences from it and then sends the auth request.
     */
    public void initConfig(Config config) {
        this.config = config;
        //初始化授权
        getSDKAuthResult();
    }

    /**
     * Only when the adapter is null does this build a manager again and take its Bluetooth manager
     * and adapter, found once the context is set. The singleton and its state stay.
     */
    public BluetoothAdapter getBleAdapter() {
        if (bluetoothAdapter == null) {
            synchronized (BleConnectManager.class) {
                if (bluetoothAdapter == null) {
                    try {
                        BleConnectManager manager = new BleConnectManager();
                        bluetoothManager = manager.bluetoothManager;
                        bluetoothAdapter = manager.bluetoothAdapter;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bluetoothAdapter;
    }

    /**
     * contains is equals-based, so adding the same listener twice keeps a single entry.
     */
    public void addReceiveDataListener(ReceiveDataListener listener) {
        if (globalListeners.contains(listener)) {
            return;
        }
        globalListeners.add(listener);
    }

    public void removeReceiveDataListener(ReceiveDataListener listener) {
        globalListeners.remove(listener);
    }

    /**
     * Returns the cached intent whenever one exists, ignoring the requestCode passed in; returns
     * null when there is no context.
     */
    public PendingIntent getCallbackIntent(Context context, int requestCode) {
        if (context == null) {
            return null;
        }
        if (callbackIntent == null) {
            this.requestCode = requestCode;
            Intent intent = new Intent(context, BleBroadcastReceiver.class);
            intent.setAction("com.blesdk.receiver.BleBroadcastReceiver");
            intent.putExtra("requestCode", requestCode);
            int flags;
            // Android 12+ needs an explicit mutability flag, and a mutable intent lets the system
            // add scan results to the broadcast. FLAG_UPDATE_CURRENT refreshes the extras of a
            // matching pending intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {// Android 12+
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            callbackIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
        return callbackIntent;
    }

    public void startBackgroundScan(List<String> deviceNameList) {
        // The request code is the current time in milliseconds cast to int, and it only counts
        // when no intent is cached. The stored requestCode is what gets passed on, so it always
        // belongs to the intent used.
        PendingIntent pendingIntent = getCallbackIntent(SdkContext.getInstance().getContext(), (int) System.currentTimeMillis());
        startBackgroundScan(pendingIntent, deviceNameList, requestCode);
    }

    public void startBackgroundScan(PendingIntent pendingIntent, List<String> deviceNameList, int requestCode) {
        BleScanner.getScanner().startBackgroundScan(SdkContext.getInstance().getContext(), pendingIntent, deviceNameList, requestCode);
    }

    /**
     * With no cached intent, builds one for the given request code so that stopBackgroundScan has
     * an intent to stop the scanner with and then cancel.
     */
    public void stopBackgroundScanForce(int requestCode) {
        if (callbackIntent == null) {
            getCallbackIntent(SdkContext.getInstance().getContext(), requestCode);
        }
        stopBackgroundScan();
    }


    /**
     * Does nothing while no intent is cached. Clearing callbackIntent makes the next
     * getCallbackIntent build a fresh intent.
     */
    public void stopBackgroundScan() {
        if (callbackIntent != null) {
            stopBackgroundScan(callbackIntent, requestCode);
            callbackIntent = null;
        }
    }

    /**
     * Stops the scanner for this intent, then cancels the PendingIntent itself.
     */
    public void stopBackgroundScan(PendingIntent pendingIntent, int requestCode) {
        BleScanner.getScanner().stopScan(SdkContext.getInstance().getContext(), pendingIntent, requestCode);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
    }

    /**
     * Checks run in this order: authorization, address, location switch, Bluetooth permission,
     * Bluetooth switch. The first that fails is reported through notifyReceiveError with its code
     * and ends the call. After that the listener is registered, and either a scan for the address
     * starts or, if a scan is already on, a retry is scheduled.
     */
    public void startConnectDevice(String address, ReceiveDataListener listener) {

        if (!checkAuth()) {
            notifyReceiveError(address, listener, -1);
            return;
        }
        if (TextUtils.isEmpty(address)) {
            notifyReceiveError(address, listener, BleCode.CODE_MAC_ADDRESS_ERROR);
            return;
        }
        if (!BleTools.isLocationEnable(SdkContext.getInstance().getContext())) {
            notifyReceiveError(address, listener, BleCode.CODE_LOCATION_SWITCH_CLOSE);
            return;
        }
        if (!BleTools.checkBlePermission(SdkContext.getInstance().getContext())) {
            notifyReceiveError(address, listener, BleCode.CODE_LOST_LOCATION_PERMISSION);
            return;
        }
        if (!BleTools.checkBleEnable()) {
            notifyReceiveError(address, listener, BleCode.CODE_BLE_SWITCH_CLOSE);
            return;
        }
        // A new address counts toward config.getMaxConnectCount before it connects. Example: with
        // a max of 2 and two addresses registered, a third gets CODE_DEVICE_COUNT_OVER_LIMIT and
        // nothing is added, while an address already registered passes.
        if (!receiveListeners.containsKey(address)) {
            if (config != null) {
                if (receiveListeners.keySet().size() >= config.getMaxConnectCount()) {
                    notifyReceiveError(address, listener, BleCode.CODE_DEVICE_COUNT_OVER_LIMIT);
                    return;
                }
            }
            receiveListeners.put(address, new ArrayList<>());
        }
        // A null listener is not stored, and the same listener is added only once per address.
        if (listener != null && !receiveListeners.get(address).contains(listener)) {
            receiveListeners.get(address).add(listener);
        }
        BluetoothDevice bluetoothDevice = null;
        ConnectDeviceData oldConnectDeviceData = connectedDevices.get(address);
        // An earlier entry means a connect was made before. If it still reports STATE_CONNECTED
        // the call ends, and the listener added above now gets this device's events. Otherwise any
        // scan is stopped, the entry is removed and its GATT is disconnected before a new scan.
        if (oldConnectDeviceData != null) {
            if (getConnectState(address) == BluetoothGatt.STATE_CONNECTED) {
                LogUtils.d("The device has connected");
                return;
            } else {
                LogUtils.d("The device disconnect");
                //关闭扫描
                stopScanDevice();
                //先断开蓝牙连接
                connectedDevices.remove(address);
            }
            BluetoothGatt gatt = oldConnectDeviceData.getBluetoothGatt();
            if (gatt != null) {
                bluetoothDevice = gatt.getDevice();
                gatt.disconnect();
            }
        }
        // The name comes from peripherals, or from the cached scanned device when the name or the
        // device is still missing.
        String deviceName = null;
        if (peripherals.containsKey(address)) {
            deviceName = peripherals.get(address).getDeviceName();
        }
        if (bluetoothDevice == null || TextUtils.isEmpty(deviceName)) {
            if (scannedDevices.containsKey(address)) {
                bluetoothDevice = scannedDevices.get(address);
                deviceName = bluetoothDevice.getName();
            }
        }
        if (bluetoothDevice != null) {
            if (TextUtils.isEmpty(deviceName)) {
            }
        }
        if (!scanning) {
            LogUtils.d("Start scanning");
            // scanning is set before stopScanDeviceForce, which stops the scanner and the pending
            // timers without touching the flag, so the flag stays set for the new scan.
            scanning = true;
            //先停止扫描所有的设备
            stopScanDeviceForce();
            //开始扫描当前设备
            BleScanner bleScanner = BleScanner.getScanner();
            bleScanner.initScanConfig(config);
            // Scans for this address only. The first result clears scanning and connects with the
            // name the scan reports.
            bleScanner.startScan(address, new BleScanCallback() {
                @Override
                public void onScannerResult(int rssi, BluetoothDevice bluetoothDevice) {
                    LogUtils.d("Start connecting device");
                    scanning = false;
                    String name = bluetoothDevice.getName();
                    connectDevice(address, name, bluetoothDevice);
                }

                @Override
                public void onScanFailed(int error) {
                    notifyReceiveError(address, listener, BleCode.CODE_BLE_FAIL);
                }
            });
        } else {
            LogUtils.d("Already started scanning");
            // stopScanDevice clears scanning, so the delayed retry can start its own scan. Another
            // address's connect scan keeps running, and the retry waits for it to end.
            String scanAddress = BleScanner.getScanner().deviceAddress;
            if (TextUtils.isEmpty(scanAddress) || TextUtils.equals(scanAddress, address)) {
                stopScanDevice();
            }
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // After 1500 ms the retry runs on the main looper with the same address and listener
            // and repeats every check. It clears retryRunnable first, so stopScanDeviceForce does
            // not try to cancel a retry that has already run.
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    retryRunnable = null;
                    startConnectDevice(address, listener);
                }
            };
            //延迟后重试
            handler.postDelayed(retryRunnable, 1500);
        }
    }

    /**
     * Returns the ScPeripheral stored by connectDevice, or null for an address never connected or
     * cleared by disconnect().
     */
    public ScPeripheral getConnectDevice(String address) {
        if (peripherals != null) {
            return peripherals.get(address);
        } else {
            return null;
        }
    }

    /**
     * Passes a command type to the device's GATT callback. An empty address, a negative type or an
     * address not in connectedDevices ends the call with no report; a negative code from the
     * callback goes to every listener of the address and then to the global ones.
     */
    public void sendDeviceCommand(String address, int type) {
        if (!checkAuth()) {
            notifyReceiveError(address, null, -1);
            return;
        }
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (type < 0) {
            return;
        }
        if (connectedDevices.containsKey(address)) {
            int code = connectedDevices.get(address).getConnectGattCallback().sendDeviceCommand(type);
            if (code < 0) {
                notifyReceiveError(address, null, code);
            }
        }
    }

    /**
     * Same checks and error reporting as sendDeviceCommand(address, type), with bleCommandData
     * handed to the callback along with the type.
     */
    public void sendDeviceCommand(String address, int type, BleCommandData bleCommandData) {
        if (!checkAuth()) {
            notifyReceiveError(address, null, -1);
            return;
        }
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (type < 0) {
            return;
        }
        if (connectedDevices.containsKey(address)) {
            int code = connectedDevices.get(address).getConnectGattCallback().sendDeviceCommand(type, bleCommandData);
            if (code < 0) {
                notifyReceiveError(address, null, code);
            }
        }
    }

    /**
     * Wraps param1 in a BleCommandData and calls handleDeviceCommand directly. The type is not
     * checked and the outcome is not reported.
     */
    @Deprecated
    public void sendDeviceCommand(String address, int type, int param1) {
        if (!checkAuth()) {
            notifyReceiveError(address, null, -1);
            return;
        }
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (connectedDevices.containsKey(address)) {
            DeviceGattCallback callback = connectedDevices.get(address).getConnectGattCallback();
            BleCommandData bleCommandData = new BleCommandData();
            bleCommandData.setParam1(param1);
            callback.handleDeviceCommand(type, bleCommandData);
        }
    }

    //获取设备蓝牙连接状态
    public int getConnectState(String address) {
        // An empty or unknown address reads as STATE_DISCONNECTED; otherwise the device's GATT
        // callback supplies the state.
        int result = BluetoothProfile.STATE_DISCONNECTED;
        if (TextUtils.isEmpty(address)) {
            return result;
        }
        if (connectedDevices.containsKey(address)) {
            return connectedDevices.get(address).getConnectGattCallback().getConnectState();
        }
        return result;
    }

    /**
     * Scans for all nearby devices and reports them each second through resultListener until a
     * stop. A failed authorization check reports an empty list, while a closed location switch, a
     * missing permission or disabled Bluetooth return with no callback at all.
     */
    public void startScanAllDevice(ScanResultListener resultListener) {
        //先停止后台的扫描
        stopBackgroundScan();
        if (!checkAuth()) {
            if (resultListener != null) {
                resultListener.onScannerResult(new ArrayList<>());
            }
            return;
        }
        if (!BleTools.isLocationEnable(SdkContext.getInstance().getContext())) {
            return;
        }
        if (!BleTools.checkBlePermission(SdkContext.getInstance().getContext())) {
            return;
        }
        if (!BleTools.checkBleEnable()) {
            return;
        }
        if (!scanning) {
            LogUtils.d("Start scanning");
            scanning = true;
            //先停止扫描
            stopScanDeviceForce();
            // Fresh collections for this scan, so reports start empty and the address cache holds
            // only devices seen from now on.
            scannedDevices = new LinkedHashMap<>();
            scanDeviceList = new ArrayList<>();
            scanRssiList = new ArrayList<>();
            BleScanner scanner = BleScanner.getScanner();
            scanner.initScanConfig(config);
            scanner.startScan(null, new BleScanCallback() {
                @Override
                public void onScannerResult(int rssi, BluetoothDevice bluetoothDevice) {
                    // The log line fires once per address per scan; later sightings only refresh
                    // the cached device.
                    if (!scannedDevices.containsKey(bluetoothDevice.getAddress())) {
                        LogUtils.d("Discover the device：name = " + bluetoothDevice.getName() + "; rssi = " + rssi + "; address = " + bluetoothDevice.getAddress());
                    }
                    scannedDevices.put(bluetoothDevice.getAddress(), bluetoothDevice);
                    // BluetoothDevice equality goes by address, so a device appears once per
                    // report with the RSSI of its first sighting since the last report. Example: A
                    // seen at -60 and then at -55 before a report is listed with -60, and once the
                    // report clears the lists, the next sighting of A is added again.
                    if (!scanDeviceList.contains(bluetoothDevice)) {
                        scanDeviceList.add(bluetoothDevice);
                        scanRssiList.add(rssi);
                    }
                }

                @Override
                public void onScanFailed(int error) {
                    // A failed scan clears scanning, so a later call starts a new scan instead of
                    // scheduling a retry.
                    scanning = false;
                    if (resultListener != null) {
                        resultListener.onScanFailed(error);
                    }
                }
            });
            // The first report comes after 1000 ms; ScanReportTask reposts itself each second
            // while scanning stays set.
            scanReportRunnable = new ScanReportTask(this, resultListener);
            handler.postDelayed(scanReportRunnable, 1000);
        } else {
            LogUtils.d("Already started scanning");
            // Unlike the connect path, any scan in progress is stopped here, which clears scanning
            // so that the retry 1500 ms later can start a fresh scan.
            stopScanDevice();
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    retryRunnable = null;
                    startScanAllDevice(resultListener);
                }
            };
            handler.postDelayed(retryRunnable, 1500);
        }
    }

    /**
     * Stops the scanner and cancels any pending retry and scan report, but leaves scanning as it
     * is. The start methods set scanning first and then call this.
     */
    public void stopScanDeviceForce() {
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
        if (scanReportRunnable != null) {
            handler.removeCallbacks(scanReportRunnable);
            scanReportRunnable = null;
        }
        BleScanner.getScanner().stopScan();
    }


    /**
     * Full stop that also clears scanning, so the next connect or scan-all can start at once.
     */
    public void stopScanDevice() {
        stopScanDeviceForce();
        scanning = false;
    }

    /**
     * Ends every connection: it stops scanning, disconnects each GATT, then clears
     * connectedDevices, peripherals and all per-address listeners. No listener is told here.
     */
    public void disconnect() {
        //关闭扫描
        stopScanDevice();
        if (!connectedDevices.isEmpty()) {
            // The keys are copied first because entries are removed while looping.
            ArrayList<String> keys = new ArrayList<>();
            keys.addAll(connectedDevices.keySet());
            for (String key : keys) {
                ConnectDeviceData connectDeviceData = connectedDevices.get(key);
                connectedDevices.remove(key);
                connectDeviceData.getBluetoothGatt().disconnect();
            }
            connectedDevices.clear();
            peripherals.clear();
        }
        if (!receiveListeners.isEmpty()) {
            receiveListeners.clear();
        }
    }

    /**
     * Unregisters one listener, matched by identity, from an address. The device is disconnected
     * only when the address then has no listener left, and the emptied address stays a key in
     * receiveListeners. Any scan in progress is stopped first.
     */
    public void disconnect(String address, ReceiveDataListener receiveDataListener) {
        //关闭扫描
        stopScanDevice();
        if (!receiveListeners.isEmpty()) {
            Iterator<String> iterator = receiveListeners.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!TextUtils.equals(key, address)) {
                    continue;
                }
                List<ReceiveDataListener> receiveDataListeners = receiveListeners.get(key);
                if (receiveDataListeners != null) {
                    for (int i = 0; i < receiveDataListeners.size(); i++) {
                        if (receiveDataListener == receiveDataListeners.get(i)) {
                            receiveDataListeners.remove(i);
                            // Step back after a removal so the element that shifted into index i
                            // is checked too.
                            i--;
                        }
                    }
                }
            }
        }
        if (connectedDevices.containsKey(address)) {
            //没有数据监听
            if (receiveListeners.containsKey(address) && receiveListeners.get(address).isEmpty()) {
                ConnectDeviceData connectDeviceData = connectedDevices.get(address);
                connectedDevices.remove(address);
                connectDeviceData.getBluetoothGatt().disconnect();
            }
        }
    }

    /**
     * Drops the connection and all listeners of one address. Its listeners get STATE_DISCONNECTED
     * synchronously before their list is removed, and global listeners are not told.
     * ReceiveErrorTask calls this for error code 0.
     */
    public void disconnect(String address) {
        //关闭扫描
        stopScanDevice();
        if (connectedDevices.containsKey(address)) {
            ConnectDeviceData connectDeviceData = connectedDevices.get(address);
            connectedDevices.remove(address);
            connectDeviceData.getBluetoothGatt().disconnect();
        }
        if (receiveListeners.containsKey(address)) {
            List<ReceiveDataListener> receiveDataListeners = receiveListeners.get(address);
            if (receiveDataListeners != null) {
                for (int i = 0; i < receiveDataListeners.size(); i++) {
                    receiveDataListeners.get(i).onConnectionStateChange(address, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
            receiveListeners.remove(address);
        }
    }


    /**
     * Builds a firmware check request from the peripheral and hands the answer to listener. Each
     * supported device type maps to a factory code and a firmware generation, and any other type
     * fails at once. With isMock, a fixed JSON answer for the type is parsed instead of calling
     * the server.
     */
    public void checkFirmwareVersion(ScPeripheral scPeripheral, boolean isMock, CheckFirmwareVersionListener listener) {
        if (!checkAuth()) {
            listener.checkFail();
            return;
        }
        // The signed parameter map from SdkContext is sent along with the request body.
        Map<String, String> paramsMap = SdkContext.getInstance().getSign();
        CheckFirmwareVersionReq req = new CheckFirmwareVersionReq();
        req.setAppId(SdkContext.appId);
        req.setUnionId(SdkContext.sessionKey);
        if (scPeripheral.getMacAddress() != null) {
            req.setBleInfo(scPeripheral.getMacAddress());
        }
        req.setFirmwareVersion(scPeripheral.getVersion());
        //厂家类型
        int factory = 0;
        if (scPeripheral.getDeviceType() == BleTools.TYPE_AKY_3) {
            factory = 2;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(3);
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_AKY_4) {
            factory = 2;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(4);
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_SMART_THERMOMETER) {
            factory = 1;
            req.setFactory(factory);
            // For the thermometer, BleTools works out the generation from the reported version
            // string instead of using a fixed value.
            req.setFirmwareGeneration(BleTools.getDeviceHardVersion(BleTools.TYPE_SMART_THERMOMETER, scPeripheral.getVersion()));
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_LJ_TXY) {
            factory = 4;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(1);
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_IFEVER_TEM_TICK) {
            factory = 3;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(1);
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_LJ_TXY_168) {
            factory = 10;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(1);
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_TXY_P811) {
            factory = 11;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(1);
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_PAPER_BOX) {
            factory = 12;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(1);
        } else if (scPeripheral.getDeviceType() == BleTools.TYPE_PAPER_BOX_LD) {
            factory = 13;
            req.setFactory(factory);
            //固件类型
            req.setFirmwareGeneration(1);
        } else {
            listener.checkFail();
            return;
        }
        // Types with no fixed answer, such as TYPE_IFEVER_TEM_TICK, TYPE_TXY_P811 and
        // TYPE_PAPER_BOX_LD, leave resp null and end in checkFail.
        if (isMock) {
            CheckFirmwareVersionResp resp = null;
            if (scPeripheral.getDeviceType() == BleTools.TYPE_SMART_THERMOMETER) {
                resp = new Gson().fromJson("{\"code\":200,\"message\":\"Success\",\"data\":{\"fileUrl\":\"{\\\"A\\\":\\\"http://files.example/firmware/A31/Athermometer.bin\\\",\\\"B\\\":\\\"http://files.example/firmware/A31/Bthermometer.bin\\\"}\\r\\n\",\"version\":\"3.68\",\"type\":1,\"mockData\":true}}", CheckFirmwareVersionResp.class);
            } else if (scPeripheral.getDeviceType() == BleTools.TYPE_AKY_3) {
                resp = new Gson().fromJson("{\"code\":200,\"message\":\"Success\",\"data\":{\"fileUrl\":\"https://files.example/firmware/A33/OTA-531-A33-V0-20210603-m2.img\",\"version\":\"6.01\",\"type\":2,\"mockData\":true}}", CheckFirmwareVersionResp.class);
            } else if (scPeripheral.getDeviceType() == BleTools.TYPE_AKY_4) {
                resp = new Gson().fromJson("{\"code\":200,\"message\":\"Success\",\"data\":{\"fileUrl\":\"https://files.example/firmware/YC-K399B/OTA-531-YC399-I-V1-20230317.img\",\"version\":\"1.04\",\"type\":2,\"mockData\":true}}", CheckFirmwareVersionResp.class);
            } else if (scPeripheral.getDeviceType() == BleTools.TYPE_LJ_TXY) {
                resp = new Gson().fromJson("{\"code\":200,\"message\":\"Success\",\"data\":{\"fileUrl\":\"https://files.example/firmware/FD120A/txy_1.0.1.img\",\"version\":\"1.01\",\"type\":3,\"mockData\":true}}", CheckFirmwareVersionResp.class);
            } else if (scPeripheral.getDeviceType() == BleTools.TYPE_LJ_TXY_168) {
                resp = new Gson().fromJson("{\"code\":200,\"message\":\"Success\",\"data\":{\"fileUrl\":\"https://files.example/firmware/FD120A/txy_1.0.1.img\",\"version\":\"1.01\",\"type\":3,\"mockData\":true}}", CheckFirmwareVersionResp.class);
            } else if (scPeripheral.getDeviceType() == BleTools.TYPE_PAPER_BOX) {
                resp = new Gson().fromJson("{\"code\":200,\"message\":\"Success\",\"data\":{\"fileUrl\":\"https://files.example/firmware/JJJJ/hlab-03_20250719.bin\",\"version\":\"20250719\",\"type\":13,\"mockData\":true}}", CheckFirmwareVersionResp.class);
            }
            if (resp != null && resp.getData() != null) {
                listener.checkSuccess(resp.getData());
            } else {
                listener.checkFail();
            }
            return;
        }
        // A 200 reply with data gives checkSuccess; a 200 reply without data, a non-200 reply or a
        // failure gives checkFail.
        DataManager.sendPostHttpRequestURLMapForm("checkFirmwareVersion", paramsMap, req, new BaseCallback<CheckFirmwareVersionResp>() {

            @Override
            public void on200Resp(CheckFirmwareVersionResp checkFirmwareVersionResp) {
                if (checkFirmwareVersionResp != null && checkFirmwareVersionResp.getData() != null) {
                    listener.checkSuccess(checkFirmwareVersionResp.getData());
                } else {
                    listener.checkFail();
                }
            }

            @Override
            public void onNon200Resp(CheckFirmwareVersionResp checkFirmwareVersionResp) {
                super.onNon200Resp(checkFirmwareVersionResp);
                listener.checkFail();
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                listener.checkFail();
            }
        });
    }

    /**
     * Loads the last stored result first, so checkAuth has an answer before the network replies,
     * then asks the server. A 200 reply stores 1 and a non-200 reply stores -1; a failed request
     * leaves authResult and the stored value unchanged.
     */
    public void getSDKAuthResult() {
        authResult = SdkContext.getInstance().getContext().getSharedPreferences("ScBluetoothLib", Context.MODE_PRIVATE).getInt("scAuthResult", 0);
        Map sign = SdkContext.getInstance().getSign();
        // The same signed map is sent as both the parameters and the body.
        Map map = sign;
        DataManager.sendPostHttpRequestURLMap("checkAuth", sign, map, new BaseCallback<ScAuthResp>() {
            @Override
            public void on200Resp(ScAuthResp scAuthResp) {
                LogUtils.i("Sdk授权成功" + scAuthResp.getCode());
                authResult = 1;
                SdkContext.getInstance().getContext().getSharedPreferences("ScBluetoothLib", Context.MODE_PRIVATE).edit().putInt("scAuthResult", authResult).commit();
            }

            @Override
            public void onNon200Resp(ScAuthResp scAuthResp) {
                LogUtils.i("Sdk授权失败" + scAuthResp.getMessage());
                authResult = -1;
                SdkContext.getInstance().getContext().getSharedPreferences("ScBluetoothLib", Context.MODE_PRIVATE).edit().putInt("scAuthResult", authResult).commit();
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtils.i("Sdk授权失败:" + t.getMessage());
            }
        });
    }

    /**
     * Fails only for a negative authResult, so an unanswered request (0) does not block calls.
     */
    public boolean checkAuth() {
        if (authResult < 0) {
            LogUtils.i("Sdk授权失败");
            return false;
        }
        return true;
    }
}
