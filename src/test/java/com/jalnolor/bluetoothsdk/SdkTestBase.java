/*
 * Resets the SDK's static singletons and debug flags before every test, grants the Bluetooth and
 * location permissions and enables the shadow adapter, so each Robolectric test starts from the
 * same state in one shared JVM. Tests then call initBehindLicence, connect a SimDevice through
 * connect, and read what the SDK delivered from the Recorder. Robolectric keeps all SDK work on
 * the main looper until it is run, so waitFor and idle are what move it forward. The BackendStub
 * is one object for the whole JVM, so its lists carry over from earlier tests.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.jalnolor.bluetoothsdk.listener.ReceiveDataListener;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.BackendStub;
import stubs.SimDevice;

/**
 * Starts each test as an app would: fresh SDK singletons, permissions granted, Bluetooth on, and
 * the backend stand-in shared by the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Set in resetSdk rather than here because RuntimeEnvironment only has the application once
     * the Robolectric runner has set up the test.
     */
    protected Application app;
    protected BackendStub backend;
    /**
     * JUnit creates a new instance for each test method, so this writer and the recorder below
     * start empty in every test.
     */
    protected StringWriter log = new StringWriter();
    /**
     * Not final: tests that connect a second device assign a new Recorder first, because connect
     * registers whatever this field holds at that moment.
     */
    protected Recorder recorder = new Recorder();

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The four static fields are cleared so no instance, and no scanning flag, from an earlier
        // test carries over into this one.
        ScPeripheralManager.instance = null;
        BleConnectManager.instance = null;
        BleConnectManager.scanning = false;
        BleScanner.instance = null;
        SdkContext.instance = null;
        Config.setDebug(false);
        // Both flags are static, so a test that turns one on, such as the older strip box test,
        // would otherwise leave it on for every later test.
        Config.setPaperBoxAllData(false);
        // Granted before any SDK call, so each permission check the SDK makes during init, scan or
        // connect finds the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(SimDevice.adapter(app)).setEnabled(true);
        // Shared, so tests that count uploads read the list size first and compare against that
        // size, never against zero.
        backend = BackendStub.shared();
    }

    protected Config.Builder config() {
        // Returns the builder, not a built Config, so a caller can set more options before
        // build().
        return new Config.Builder().baseUrl(backend.baseUrl()).logWriter(log);
    }

    /**
     * Init asks the licence server, which refuses; the test then begins behind the check.
     */
    protected void initBehindLicence(Config config) {
        ScPeripheralManager.getInstance().init(app, "app-id", "app-secret", "session", config);
        // The refusal comes back asynchronously, so the test first waits for it to arrive as -1
        // and only then writes 1, making sure the SDK's own answer is not applied after the
        // override.
        waitFor(() -> BleConnectManager.getInstance().authResult == -1);
        BleConnectManager.getInstance().authResult = 1;
    }

    protected void initBehindLicence() {
        initBehindLicence(config().build());
    }

    protected static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that becomes due,
        // including delayed ones.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper, and its delayed tasks, until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, while each loop advances looper time by 100 ms, so a
        // condition that needs 4 s of delayed tasks takes about 40 passes.
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before anything runs, so a condition that already holds returns
        // at once without touching the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                // The short real sleep gives work on other threads, such as calls to the backend
                // stub, time to finish and post results back to the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected SimDevice device(String name, String mac, UUID service, SimDevice.Responder responder) {
        return new SimDevice(app, name, mac, service, responder);
    }

    /**
     * Scans until the device is found and connected.
     */
    protected void connect(SimDevice device) throws Exception {
        ScPeripheralManager.getInstance().connectPeripheral(device.mac, recorder);
        // The 10 ms idle runs the queued start of the scan before the device begins advertising.
        idle(10);
        device.advertise(app);
        // The recorder is registered by connectPeripheral above, so state 2 appearing in its list
        // is the signal used here.
        waitFor(() -> recorder.states.contains(2));
    }

    /**
     * Everything the SDK hands to one listener.
     */
    public static class Recorder implements ReceiveDataListener {
        /**
         * One entry per onReceiveData call, so a test can tell separate deliveries apart by index.
         */
        public final List<List<ScPeripheralData>> data = new ArrayList<>();
        public final List<ScPeripheralData> updates = new ArrayList<>();
        public final List<Integer> errors = new ArrayList<>();
        public final List<Integer> states = new ArrayList<>();
        /**
         * Replies are stored as "command/resultCode/msg" or "command/msgType/bytes", and tests
         * match these strings exactly with has or by their start with hasPrefix.
         */
        public final List<String> commands = new ArrayList<>();
        public final List<byte[]> bytes = new ArrayList<>();

        @Override
        public void onReceiveData(String macAddress, List<ScPeripheralData> list) {
            data.add(list);
        }

        @Override
        public void onUpdateReceiveData(String macAddress, ScPeripheralData scPeripheralData) {
            updates.add(scPeripheralData);
        }

        @Override
        public void onReceiveError(String macAddress, int errorCode, String errorMessage) {
            errors.add(errorCode);
        }

        @Override
        public void onConnectionStateChange(String macAddress, int state) {
            states.add(state);
        }

        /**
         * The boolean overload is ignored here, so those replies never show up in commands.
         */
        @Override
        public void onReceiveCommandData(String deviceId, int command, boolean isSuc, String msg) {
        }

        @Override
        public void onReceiveCommandData(String deviceId, int command, int resultCode, String msg) {
            commands.add(command + "/" + resultCode + "/" + msg);
        }

        @Override
        public void onReceiveCommandData(String deviceId, int command, int msgType, byte[] msgValue) {
            commands.add(command + "/" + msgType + "/bytes");
            // The array is stored as given, so assertArrayEquals in tests compares the exact bytes
            // the SDK passed.
            bytes.add(msgValue);
        }

        public boolean has(String command) {
            return commands.contains(command);
        }

        public boolean hasPrefix(String prefix) {
            for (String command : commands) {
                if (command.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
