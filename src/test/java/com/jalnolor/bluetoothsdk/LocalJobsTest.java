/*
 * Tests for SDK parts that need no simulated link: init and logging, Config limits and defaults,
 * the stored list of bound devices, file comparison, permission and adapter checks, mapping device
 * names and versions to numbers, and app info. Most tests call static helpers directly with the
 * Robolectric app. Only some run initBehindLicence first.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.jalnolor.bluetoothsdk.info.HardwareInfo;
import com.jalnolor.bluetoothsdk.model.HardwareModel;
import com.jalnolor.bluetoothsdk.util.BleCode;
import com.jalnolor.bluetoothsdk.util.BleTools;
import com.jalnolor.bluetoothsdk.util.LogUtils;
import com.jalnolor.bluetoothsdk.util.XAppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.SimDevice;

public class LocalJobsTest extends SdkTestBase {

    @Test
    public void initLogsToTheWriterAndKeepsTheConfig() throws Exception {
        // Debug must be on before init for the init line to reach the captured log. The next test
        // shows that without it the line is absent.
        Config.setDebug(true);
        // Init from a worker thread that has no looper.
        Config config = config().maxConnectCount(2).scanMode(Config.Builder.SCAN_MODE_LOW_LATENCY).build();
        Thread worker = new Thread(() -> ScPeripheralManager.getInstance().init(app, "app-id", "app-secret", "session", config));
        worker.start();
        worker.join();
        // Init returns before authentication is done, so after the join the test polls until
        // authResult is -1.
        waitFor(() -> BleConnectManager.getInstance().authResult == -1);
        assertTrue(log.toString().contains("sdk init finished,version:1.5.2.8.9"));
        assertEquals(2, ScPeripheralManager.getInstance().getConfig().getMaxConnectCount());
        assertEquals("app-id", SdkContext.appId);
        assertEquals("Bluetooth is off", BleCode.getMessage(BleCode.CODE_BLE_SWITCH_CLOSE));
        // The over-limit code has no message of its own and falls through to the generic text.
        assertEquals("Unknown error", BleCode.getMessage(BleCode.CODE_DEVICE_COUNT_OVER_LIMIT));

        // A relative logFilePath is resolved under the app's files directory. Lines are written as
        // level/tag: message.
        ScPeripheralManager.getInstance().applyConfig(new Config.Builder().logFilePath("logs/sdk.log").build());
        LogUtils.d("into the file");
        String fileLog = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/sdk.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(fileLog.contains("D/ScBleSdk: into the file"));

        // A null config restores the defaults: five connections and scan mode 0.
        ScPeripheralManager.getInstance().applyConfig(null);
        assertEquals(5, ScPeripheralManager.getInstance().getConfig().getMaxConnectCount());
        assertEquals(0, ScPeripheralManager.getInstance().getConfig().getScanMode());
    }

    @Test
    public void logLinesStayOutOfTheWriterWithoutDebug() {
        initBehindLicence();
        assertFalse(log.toString().contains("sdk init finished"));
    }

    @Test
    public void maxConnectCountKeepsOneToFive() {
        assertEquals(5, new Config.Builder().maxConnectCount(8).build().getMaxConnectCount());
        assertEquals(5, new Config.Builder().maxConnectCount(0).build().getMaxConnectCount());
        assertEquals(1, new Config.Builder().maxConnectCount(1).build().getMaxConnectCount());
    }

    @Test
    public void boundDevicesAreSavedUpdatedAndDeleted() {
        HardwareModel.saveHardwareInfo(app, new HardwareInfo(1, "Thermometer-A", "AA:00:00:00:00:01"));
        HardwareModel.saveHardwareInfo(app, new HardwareInfo(9, "YCA1-BOX", "AA:00:00:00:00:09"));
        // The update finds the entry by its address and renames it in place. The list keeps two
        // entries and the first is now Thermometer-B.
        HardwareModel.updateHardwareInfo(app, new HardwareInfo(1, "Thermometer-B", "AA:00:00:00:00:01"));
        List<HardwareInfo> all = HardwareModel.hardwareList(app);
        assertEquals(2, all.size());
        assertEquals("Thermometer-B", all.get(0).getDeviceName());
        // Only the type 1 entry counts as a thermometer. The type 9 box is left out.
        assertEquals(1, HardwareModel.thermometerList(app).size());

        // The delete succeeds with a null name, so matching does not use the name.
        HardwareModel.deleteHardwareInfo(app, new HardwareInfo(1, null, "AA:00:00:00:00:01"));
        all = HardwareModel.hardwareList(app);
        assertEquals(1, all.size());
        assertEquals(9, all.get(0).getHardType());
        assertTrue(HardwareModel.thermometerList(app).isEmpty());
    }

    @Test
    public void compareFilePassesEqualFilesAndThrowsOnADifference() throws Exception {
        // The same 1500 bytes are written by two routes, FileUtils.copy and Files.write, so the
        // first comparison also checks the copy.
        File a = new File(app.getFilesDir(), "a.bin");
        File b = new File(app.getFilesDir(), "b.bin");
        byte[] content = new byte[1500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        FileUtils.copy(new ByteArrayInputStream(content), new java.io.FileOutputStream(a));
        Files.write(b.toPath(), content);
        FileUtils.compareFile(a.getPath(), b.getPath());

        // The difference sits at index 1200, but the expected message carries 1500.
        content[1200] = 7;
        Files.write(b.toPath(), content);
        try {
            FileUtils.compareFile(a.getPath(), b.getPath());
            fail();
        } catch (RuntimeException e) {
            assertEquals("not equal in 1500", e.getMessage());
        }
        // A 10-byte file against the 1500-byte one fails on size before any content is compared.
        Files.write(b.toPath(), new byte[10]);
        try {
            FileUtils.compareFile(a.getPath(), b.getPath());
            fail();
        } catch (RuntimeException e) {
            assertEquals("is1 size  !=  is2 size", e.getMessage());
        }
    }

    @Test
    public void permissionAndBluetoothChecks() {
        initBehindLicence();
        // With Robolectric's default grants and an enabled adapter, every check passes.
        assertTrue(BleTools.isLocationEnable(app));
        assertTrue(BleTools.checkBlePermission(app));
        assertTrue(BleTools.checkBackgroundBlePermission(app));
        assertTrue(BleTools.checkBleEnable());

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(BleTools.checkBlePermission(app));
        shadowOf(SimDevice.adapter(app)).setEnabled(false);
        assertFalse(BleTools.checkBleEnable());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With Bluetooth off, openBleEnable returns false and starts ACTION_REQUEST_ENABLE for a
        // result.
        assertFalse(BleTools.openBleEnable(activity, 7));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void olderTargetsNeedLocationAndBackgroundLocation() {
        // When the app targets API 30, the basic check also needs ACCESS_FINE_LOCATION and the
        // background check needs ACCESS_BACKGROUND_LOCATION.
        app.getApplicationInfo().targetSdkVersion = 30;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse(BleTools.checkBackgroundBlePermission(app));
        assertTrue(BleTools.checkBlePermission(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(BleTools.checkBlePermission(app));
    }

    @Test
    public void deviceTypesAndGenerationsComeFromNamesAndVersions() {
        // Each name pairs with the type at the same index. Unmatched names such as Other give 0,
        // and several names share types 1 and 9.
        String[] names = {"Thermometer-01", "she-2", "XX IR Thermo 3", "yuncheng_a33_1", "YC-K399B-77", "MD1000AF4",
                "iFever", "MD1000AF4_FD-168", "YCA1-0001", "ESP32-BOX", "FHR-666(BLE)", "USeed-V3-9", "Other"};
        int[] types = {1, 1, 3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 0};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], types[i], BleTools.getDeviceType(names[i]));
        }
        // Versions map to generations: 1.5 gives 1, 2.1.0 gives 2, and both 4.0 and the unparsable
        // abc give 3.
        assertEquals(1, BleTools.getDeviceVersion("1.5"));
        assertEquals(2, BleTools.getDeviceVersion("2.1.0"));
        assertEquals(3, BleTools.getDeviceVersion("4.0"));
        assertEquals(3, BleTools.getDeviceVersion("abc"));
        // For type 9, version 2.0 gives hardware generation 1.
        assertEquals(1, BleTools.getDeviceHardVersion(9, "2.0"));
    }

    @Test
    public void appInfoGivesVersionCodeAndChannel() {
        // Reads the version name, version code and channel from the app's package info.
        XAppInfo info = new XAppInfo(app);
        assertEquals("1.5.2.8.9", info.getVersion());
        assertEquals(0, info.getVersionCode());
        assertNull(info.getChannelName());
        // A null context does not throw and yields version code 0.
        assertEquals(0, new XAppInfo(null).getVersionCode());
    }
}
