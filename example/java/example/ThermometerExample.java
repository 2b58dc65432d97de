/*
 * Drives one SDK session end to end under Robolectric and prints what comes back. It prepares
 * Bluetooth permissions and the adapter, a simulated thermometer holding two readings, and a local
 * backend, then initialises the ScPeripheralManager singleton against that backend. A single
 * listener, registered before the scan and the connection, prints every callback, so nothing
 * reported after those calls is missed. Each SDK call is followed by run, which advances the main
 * looper's clock so posted callbacks and delayed work get their turn. The SDK's own log goes to a
 * StringWriter and is printed last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.jalnolor.bluetoothsdk.BleCommand;
import com.jalnolor.bluetoothsdk.Config;
import com.jalnolor.bluetoothsdk.ScPeripheralManager;
import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;
import com.jalnolor.bluetoothsdk.listener.ScanResultListener;
import com.jalnolor.bluetoothsdk.model.ScPeripheral;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AkyThermometer;
import stubs.BackendStub;
import stubs.SimDevice;

/**
 * One app session with the SDK under Robolectric: the backend stand-in, a YC-K399B thermometer
 * stand-in holding two readings, init, a listener, a scan and a connection, printing what the SDK
 * hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermometerExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted through the shadow before init and the scan, so any runtime check of these three
        // permissions passes.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        // Switched on through its shadow before any SDK call uses Bluetooth.
        shadowOf(SimDevice.adapter(app)).setEnabled(true);
        BackendStub backend = BackendStub.shared();
        AkyThermometer thermometer = new AkyThermometer();
        thermometer.readings.add(new AkyThermometer.Reading("2026-12-15 07:10:00", 36.42));
        thermometer.readings.add(new AkyThermometer.Reading("2026-12-16 07:05:00", 36.58));
        SimDevice device = new SimDevice(app, "YC-K399B-01", "AA:BB:CC:00:00:05", AkyThermometer.SERVICE, thermometer);

        StringWriter log = new StringWriter();
        // Set before init, so the debug setting is in force from the SDK's first step.
        Config.setDebug(true);
        ScPeripheralManager sdk = ScPeripheralManager.getInstance();
        // The base URL points the SDK at the local backend, and the log writer gathers the SDK's
        // log for the print at the end.
        sdk.init(app, "demo-app", "demo-secret", "demo-session",
                new Config.Builder().baseUrl(backend.baseUrl()).logWriter(log).build());
        // Registered before scanning and connecting, so data, state and command callbacks from
        // those steps reach it.
        sdk.addReceiveDataListener(new ReceiveDataListener() {
            @Override
            public void onReceiveData(String mac, List<ScPeripheralData> list) {
                for (ScPeripheralData data : list) {
                    System.out.println("reading " + mac + ": " + data.getDate() + " " + data.getTemp());
                }
            }

            @Override
            public void onUpdateReceiveData(String mac, ScPeripheralData data) {
            }

            @Override
            public void onReceiveError(String mac, int errorCode, String errorMessage) {
                System.out.println("error " + mac + ": " + errorCode + " " + errorMessage);
            }

            @Override
            public void onConnectionStateChange(String mac, int state) {
                System.out.println("state " + mac + ": " + state);
            }

            @Override
            public void onReceiveCommandData(String mac, int command, boolean isSuc, String msg) {
            }

            // Of the three onReceiveCommandData overloads, only this one prints anything.
            @Override
            public void onReceiveCommandData(String mac, int command, int resultCode, String msg) {
                System.out.println("command " + command + ": " + resultCode + " " + msg);
            }

            @Override
            public void onReceiveCommandData(String mac, int command, int msgType, byte[] msgValue) {
            }
        });
        // The app's main loop runs while the licence answer comes back.
        run(2000);

        sdk.startScan(new ScanResultListener() {
            @Override
            public void onScannerResult(List<ScPeripheral> list) {
                System.out.println("scan list: " + list.size() + " device(s)");
                for (ScPeripheral peripheral : list) {
                    System.out.println("  " + peripheral.getDeviceName() + " " + peripheral.getMacAddress()
                            + " type " + peripheral.getDeviceType() + " rssi " + peripheral.getRssi());
                }
            }
        });
        // Advertising starts only after startScan, so the scan is already listening when the
        // device appears.
        device.advertise(app);
        run(1500);
        // Stopped before connecting, after 1.5 s of app clock for scan results.
        sdk.stopScan();

        sdk.connectPeripheral(device.mac);
        device.advertise(app);
        // Five seconds of app clock for the connection and whatever exchanges follow it.
        run(5000);
        sdk.sendPeripheralCommand(device.mac, BleCommand.GET_POWER);
        run(1000);
        System.out.println("connection state: " + sdk.getConnectState(device.mac));
        System.out.println("SDK log:");
        System.out.print(log);
    }

    /**
     * Runs the main looper for the given time of the app's clock.
     */
    private static void run(long millis) throws InterruptedException {
        // Advances in steps of 100 ms until millis is reached. For example, 2000 gives 20 steps,
        // and a value that is not a multiple of 100, such as 150, rounds up to 2 steps, or 200 ms.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // A real 10 ms pause on each step lets work on other threads proceed between looper
            // steps.
            Thread.sleep(10);
        }
    }
}
