/*
 * Robolectric tests that drive the SDK's scan, background-scan, connect and disconnect paths
 * against simulated BLE devices and check what reaches the listeners. Each test first calls the
 * inherited initBehindLicence, then advertises or connects SimDevice instances and moves the main
 * looper's clock with idle so delayed SDK work runs. The assertions read the reports and
 * scanFailures lists filled by scanListener, the inherited recorder, and static manager flags such
 * as BleConnectManager.scanning. Because the lists are instance fields, each test starts with them
 * empty.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.jalnolor.bluetoothsdk.listener.ScanResultListener;
import com.jalnolor.bluetoothsdk.model.ScPeripheral;
import com.jalnolor.bluetoothsdk.receiver.BleBroadcastReceiver;
import com.jalnolor.bluetoothsdk.util.BleParam;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.AkyThermometer;
import stubs.SimDevice;

public class ConnectionTest extends SdkTestBase {
    /**
     * Service UUID the box advertises in the scan test; the box gets no behaviour object, so it is
     * only ever scanned.
     */
    private static final UUID BOX_SERVICE = UUID.fromString(BleParam.PAPER_BOX_SERVICE_UUID);

    /**
     * One entry per onScannerResult call, so size() counts batches delivered, not devices seen.
     */
    private final List<List<ScPeripheral>> reports = new ArrayList<>();
    /**
     * Error codes in the order the SDK passed them to onScanFailed.
     */
    private final List<Integer> scanFailures = new ArrayList<>();
    private final ScanResultListener scanListener = new ScanResultListener() {
        @Override
        public void onScannerResult(List<ScPeripheral> resultList) {
            reports.add(resultList);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanFailures.add(errorCode);
        }
    };

    /**
     * The name YC-K399B-01 is what makes the SDK classify this device as type 5, as the scan and
     * connect assertions check. Its address ends in 05.
     */
    private SimDevice thermometer() {
        return device("YC-K399B-01", "AA:BB:CC:00:00:05", AkyThermometer.SERVICE, new AkyThermometer());
    }

    @Test
    public void scanReportsAdvertisingDevicesEachSecondUntilStopped() throws Exception {
        initBehindLicence();
        SimDevice thermometer = thermometer();
        SimDevice box = device("YCA1-0001", "AA:BB:CC:00:00:09", BOX_SERVICE, null);
        // Scanning starts before any device advertises, so every advertisement below falls inside
        // the first one-second window.
        ScPeripheralManager.getInstance().startScan(scanListener);
        thermometer.advertise(app);
        box.advertise(app);
        // The thermometer advertises twice, yet the first batch holds two entries, so repeat
        // sightings of one address within a window count once.
        thermometer.advertise(app);
        // One simulated second flushes the first batch: one report with the thermometer first and
        // the box second.
        idle(1000);
        assertEquals(1, reports.size());
        assertEquals(2, reports.get(0).size());
        ScPeripheral first = reports.get(0).get(0);
        assertEquals("YC-K399B-01", first.getDeviceName());
        assertEquals(5, first.getDeviceType());
        assertEquals("AA:BB:CC:00:00:05", first.getMacAddress());
        assertEquals(-58, first.getRssi());
        assertEquals(9, reports.get(0).get(1).getDeviceType());

        // A second with no advertisements produces no report, so empty windows are not sent to the
        // listener.
        idle(1000);
        assertEquals(1, reports.size());
        box.advertise(app);
        idle(1000);
        assertEquals(2, reports.size());

        // After stopScan, an advertisement and three more seconds leave the count at 2.
        ScPeripheralManager.getInstance().stopScan();
        box.advertise(app);
        idle(3000);
        assertEquals(2, reports.size());
    }

    @Test
    public void secondScanRetriesAndFailuresReachTheListener() throws Exception {
        initBehindLicence();
        ScPeripheralManager.getInstance().startScan(scanListener);
        // The second start comes straight after the first. scanning is still false right after
        // both calls and true only after 1500 ms of idle time, so the scan begins on a delayed
        // retry.
        ScPeripheralManager.getInstance().startScan(scanListener);
        assertFalse(BleConnectManager.scanning);
        idle(1500);
        assertTrue(BleConnectManager.scanning);
        thermometer().advertise(app);
        idle(1000);
        assertEquals(1, reports.size());
        // A worker thread that has its own looper retries the same way.
        List<Throwable> thrown = new ArrayList<>();
        // Repeats the call from a thread with a prepared looper and collects any RuntimeException
        // so the test thread can assert none escaped.
        Thread worker = new Thread(() -> {
            Looper.prepare();
            try {
                ScPeripheralManager.getInstance().startScan(scanListener);
            } catch (RuntimeException e) {
                thrown.add(e);
            }
        });
        worker.start();
        worker.join();
        assertTrue(thrown.isEmpty());
        idle(1500);
        assertTrue(BleConnectManager.scanning);

        // Iterating over a copy keeps the loop unaffected if the SDK unregisters callbacks while
        // it handles the failure.
        for (ScanCallback callback : new ArrayList<>(shadowOf(SimDevice.adapter(app).getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        idle(10);
        // Exactly one INTERNAL_ERROR reaches the listener, and the failure also clears scanning.
        assertEquals(List.of(ScanCallback.SCAN_FAILED_INTERNAL_ERROR), scanFailures);
        assertFalse(BleConnectManager.scanning);
    }

    @Test
    public void backgroundScanHitReachesTheAppOncePerFiveSeconds() throws Exception {
        initBehindLicence();
        SimDevice thermometer = thermometer();
        List<String> addresses = new ArrayList<>();
        // Collects the scanAddress extra of every foreground-scan-result broadcast the SDK sends
        // to the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                addresses.add(intent.getStringExtra("scanAddress"));
            }
        }, new IntentFilter(BleBroadcastReceiver.APP_FOREGROUND_SCAN_RESULT), Context.RECEIVER_NOT_EXPORTED);
        ScPeripheralManager.getInstance().startBackgroundScan(List.of(thermometer.mac));
        // A background scan registers exactly one scan on the shadow scanner.
        assertEquals(1, shadowOf(SimDevice.adapter(app).getBluetoothLeScanner()).getActiveScans().size());
        // Six seconds pass before the first hit. The second hit, 100 ms later, sends nothing,
        // which is the once-per-five-seconds limit.
        idle(6000);
        thermometer.advertise(app);
        idle(100);
        assertEquals(List.of(thermometer.mac), addresses);
        thermometer.advertise(app);
        idle(100);
        assertEquals(1, addresses.size());

        ScPeripheralManager.getInstance().stopBackgroundScan();
        assertTrue(shadowOf(SimDevice.adapter(app).getBluetoothLeScanner()).getActiveScans().isEmpty());
        ScPeripheralManager.getInstance().startBackgroundScan(List.of(thermometer.mac));
        // The forced stop takes the manager's own requestCode, and it removes the scan just as
        // stopBackgroundScan does.
        ScPeripheralManager.getInstance().stopBackgroundScanForce(BleConnectManager.getInstance().requestCode);
        assertTrue(shadowOf(SimDevice.adapter(app).getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectReportsConnectedToOwnThenGlobalListeners() throws Exception {
        List<String> order = new ArrayList<>();
        Recorder global = new Recorder() {
            @Override
            public void onConnectionStateChange(String macAddress, int state) {
                order.add("global " + state);
            }
        };
        // Added before init, while the SDK has no context yet.
        ScPeripheralManager.getInstance().addReceiveDataListener(global);
        initBehindLicence();
        Recorder own = new Recorder() {
            @Override
            public void onConnectionStateChange(String macAddress, int state) {
                order.add("own " + state);
                super.onConnectionStateChange(macAddress, state);
            }
        };
        // Putting own into recorder makes the connect helper attach it as the device's listener,
        // as the later "own 2" entry shows.
        recorder = own;
        SimDevice thermometer = thermometer();
        connect(thermometer);
        // State 2 is connected. The per-device listener hears it before the global one.
        assertEquals(List.of("own 2", "global 2"), order);
        assertEquals(2, ScPeripheralManager.getInstance().getConnectState(thermometer.mac));
        ScPeripheral connected = ScPeripheralManager.getInstance().getConnectDevice(thermometer.mac);
        assertEquals("YC-K399B-01", connected.getDeviceName());
        assertEquals(5, connected.getDeviceType());

        // With the global listener removed, the disconnect adds only the per-device "own 0" entry.
        ScPeripheralManager.getInstance().removeReceiveDataListener(global);
        thermometer.disconnect();
        waitFor(() -> order.size() == 3);
        assertEquals("own 0", order.get(2));
    }

    @Test
    public void connectWhileAnotherDeviceIsSoughtWaitsForIt() throws Exception {
        initBehindLicence();
        SimDevice first = thermometer();
        SimDevice second = device("YC-K399B-02", "AA:BB:CC:00:00:06", AkyThermometer.SERVICE, new AkyThermometer());
        Recorder other = new Recorder();
        // Both requests are made before either device advertises. The second device is connected
        // only after the first has connected and time has moved on.
        ScPeripheralManager.getInstance().connectPeripheral(first.mac, recorder);
        ScPeripheralManager.getInstance().connectPeripheral(second.mac, other);
        first.advertise(app);
        waitFor(() -> recorder.states.contains(2));
        idle(1500);
        second.advertise(app);
        waitFor(() -> other.states.contains(2));
    }

    @Test
    public void disconnectFormsDropTheirListenersAndLinks() throws Exception {
        initBehindLicence();
        SimDevice thermometer = thermometer();
        connect(thermometer);
        Recorder second = new Recorder();
        ScPeripheralManager.getInstance().connectPeripheral(thermometer.mac, second);
        // Removing one of two listeners keeps the link, because recorder is still attached.
        ScPeripheralManager.getInstance().disconnectPeripheral(thermometer.mac, second);
        assertEquals(2, ScPeripheralManager.getInstance().getConnectState(thermometer.mac));
        // Removing the last listener drops the link to state 0.
        ScPeripheralManager.getInstance().disconnectPeripheral(thermometer.mac, recorder);
        assertEquals(0, ScPeripheralManager.getInstance().getConnectState(thermometer.mac));

        connect(thermometer);
        // The address-only form disconnects whatever listeners remain and still tells them state
        // 0.
        ScPeripheralManager.getInstance().disconnectPeripheral(thermometer.mac);
        assertEquals(Integer.valueOf(0), recorder.states.get(recorder.states.size() - 1));
        assertEquals(0, ScPeripheralManager.getInstance().getConnectState(thermometer.mac));

        // A fresh recorder keeps the third connection's states apart from the earlier ones.
        recorder = new Recorder();
        connect(thermometer);
        // The no-argument form drops the device and leaves receiveListeners empty.
        ScPeripheralManager.getInstance().disconnectPeripheral();
        assertNull(ScPeripheralManager.getInstance().getConnectDevice(thermometer.mac));
        assertTrue(BleConnectManager.getInstance().receiveListeners.isEmpty());
    }

    @Test
    public void connectAndCommandErrorsReachTheListener() throws Exception {
        // A limit of one connection is what makes the second address below fail with -8 while the
        // thermometer is connected.
        initBehindLicence(config().maxConnectCount(1).build());
        ScPeripheralManager manager = ScPeripheralManager.getInstance();
        // An empty address gives -2, denied BLUETOOTH_CONNECT gives -4, and a disabled adapter
        // gives -5, each reported to the listener in that order.
        manager.connectPeripheral("", recorder);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        manager.connectPeripheral("AA:BB:CC:00:00:05", recorder);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(SimDevice.adapter(app)).setEnabled(false);
        manager.connectPeripheral("AA:BB:CC:00:00:05", recorder);
        // The adapter is switched back on so the thermometer can connect below.
        shadowOf(SimDevice.adapter(app)).setEnabled(true);
        assertEquals(List.of(-2, -4, -5), recorder.errors);

        SimDevice thermometer = thermometer();
        connect(thermometer);
        manager.connectPeripheral("AA:BB:CC:00:00:06", recorder);
        assertEquals(-8, (int) recorder.errors.get(3));
        // Measure mode is only for type 4.
        manager.sendPeripheralCommand(thermometer.mac, 9);
        assertEquals(-6, (int) recorder.errors.get(4));
        thermometer.disconnect();
        waitFor(() -> recorder.states.contains(0));
        // Once the device has reported state 0, a command to it gives -7.
        manager.sendPeripheralCommand(thermometer.mac, 4);
        assertEquals(-7, (int) recorder.errors.get(5));
    }
}
