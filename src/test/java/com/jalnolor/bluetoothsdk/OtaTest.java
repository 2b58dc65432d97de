/*
 * Firmware-update tests against simulated devices: OAD on a SmartThermometer (command 20), SPOTA
 * on type 4 and type 5 AkyThermometers (command 18), and the box's two-stage update (command 37).
 * The file helpers OadFile and OtaFile are also tested directly. Each flow connects, waits for a
 * recorder entry that shows the device is ready, sends the command with a BleCommandData built by
 * otaData, and waits for slash-separated progress entries whose first field is the command number.
 * The simulated devices keep what they received, so the tests compare it byte for byte with the
 * file.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnolor.bluetoothsdk.model.BleCommandData;
import com.jalnolor.bluetoothsdk.model.OadFile;
import com.jalnolor.bluetoothsdk.model.OtaFile;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.AkyThermometer;
import stubs.SimDevice;
import stubs.SmartThermometer;
import stubs.StripBox;

public class OtaTest extends SdkTestBase {

    /**
     * The pattern i*31+7 gives each position a distinct-looking byte, so a dropped, repeated or
     * shifted block makes the image comparisons fail.
     */
    private File image(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + 7);
        }
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void send(SimDevice device, int command, BleCommandData data) {
        ScPeripheralManager.getInstance().sendPeripheralCommand(device.mac, command, data);
    }

    /**
     * Sets the same path for the OTA and OAD fields so one helper serves every flow. A null file
     * leaves both paths null, for the failure tests.
     */
    private static BleCommandData otaData(File file) {
        BleCommandData data = new BleCommandData();
        data.setOtaImgFilepath(file == null ? null : file.getPath());
        data.setOadImgFilepath(file == null ? null : file.getPath());
        data.setOtaTime(5);
        return data;
    }

    @Test
    public void oadSendsHeaderAndBlocksAndResendsALostOne() throws Exception {
        initBehindLicence();
        SmartThermometer thermometer = new SmartThermometer();
        // The device drops block 3, so reaching completion with an identical image shows the SDK
        // resends it.
        thermometer.oad.loseBlock = 3;
        SimDevice device = device("Thermometer-OAD", "AA:BB:CC:01:01:01", SmartThermometer.SERVICE, thermometer);
        connect(device);
        waitFor(() -> recorder.has("6/0/"));
        // Command 19 must be answered with 19/0/1 before the update is sent.
        send(device, 19, null);
        waitFor(() -> recorder.has("19/0/1"));

        File file = image("oad.bin", 1024);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Version 3 (image B) and a length of 256 words.
        bytes[4] = 3;
        bytes[5] = 0;
        bytes[6] = 0;
        bytes[7] = 1;
        Files.write(file.toPath(), bytes);
        send(device, 20, otaData(file));
        waitFor(() -> recorder.has("20/23/100") && thermometer.oad.complete());
        assertTrue(recorder.has("20/21/"));
        assertTrue(recorder.hasPrefix("20/22/"));
        // The device's first eight header bytes equal file bytes 4 to 11, the version and length
        // set above.
        assertArrayEquals(Arrays.copyOfRange(bytes, 4, 12), Arrays.copyOfRange(thermometer.oad.header, 0, 8));
        assertArrayEquals(bytes, thermometer.oad.image.toByteArray());

        // A stream that hands the image over in two parts is read whole.
        File pipe = new File(app.getFilesDir(), "oad.pipe");
        // Uses a named pipe made by the host's mkfifo. The writer sends half the image, pauses 200
        // ms and sends the rest, so loadFile has to keep reading after a short read.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(bytes, 0, 512);
                out.flush();
                Thread.sleep(200);
                out.write(bytes, 512, 512);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        OadFile parts = new OadFile();
        parts.loadFile(null, pipe.getPath(), false);
        writer.join();
        // The loaded buffer may be longer than the image, so only its first 1024 bytes are
        // compared.
        assertArrayEquals(bytes, Arrays.copyOf(parts.getFileBuffer(), bytes.length));
    }

    @Test
    public void oadFailsWithoutAPathOrAReadableFile() throws Exception {
        initBehindLicence();
        SimDevice device = device("Thermometer-OAD", "AA:BB:CC:01:01:02", SmartThermometer.SERVICE, new SmartThermometer());
        connect(device);
        waitFor(() -> recorder.has("6/0/"));
        // No path ends with -2. A path to a missing file ends with -3.
        send(device, 20, otaData(null));
        waitFor(() -> recorder.has("20/24/-2"));
        send(device, 20, otaData(new File(app.getFilesDir(), "missing.bin")));
        waitFor(() -> recorder.has("20/24/-3"));
    }

    @Test
    public void spotaUpdatesAType4ThermometerBlockByBlock() throws Exception {
        initBehindLicence();
        AkyThermometer aky = new AkyThermometer();
        SimDevice device = device("yuncheng_a33_9", "AA:BB:CC:01:04:01", AkyThermometer.SERVICE, aky);
        connect(device);
        // The SPOTA test waits for the device's 4/0/80 entry before sending command 18.
        waitFor(() -> recorder.has("4/0/80"));
        File file = image("spota.img", 1000);
        send(device, 18, otaData(file));
        waitFor(() -> recorder.has("18/14/100"));
        assertTrue(recorder.has("18/11/"));
        assertTrue(aky.spota.finished);
        byte[] sent = aky.spota.image.toByteArray();
        // The image and its XOR sum as one more byte.
        assertEquals(1001, sent.length);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Arrays.copyOf(sent, 1000));
    }

    @Test
    public void spotaOnType5WaitsForPowerAndReportsItsEnd() throws Exception {
        initBehindLicence();
        AkyThermometer aky = new AkyThermometer();
        // With the device not on power, the first attempt ends with 18/13/2 and nothing is
        // written. The same command succeeds once power is restored.
        aky.onPower = false;
        SimDevice device = device("YC-K399B-OTA", "AA:BB:CC:01:05:01", AkyThermometer.SERVICE, aky);
        connect(device);
        waitFor(() -> recorder.has("4/0/80"));
        File file = image("spota5.img", 480);
        send(device, 18, otaData(file));
        waitFor(() -> recorder.has("18/13/2"));
        assertFalse(aky.spota.finished);

        aky.onPower = true;
        send(device, 18, otaData(file));
        waitFor(() -> recorder.has("18/14/100"));
        assertTrue(aky.spota.finished);
        // Waits until the last write the device received carries 38 in its second byte.
        waitFor(() -> aky.writes.get(aky.writes.size() - 1)[1] == 38);
    }

    @Test
    public void spotaFailsWithoutAFile() throws Exception {
        initBehindLicence();
        SimDevice device = device("yuncheng_a33_9", "AA:BB:CC:01:04:02", AkyThermometer.SERVICE, new AkyThermometer());
        connect(device);
        waitFor(() -> recorder.has("4/0/80"));
        // A missing image ends in stage 13.
        send(device, 18, otaData(new File(app.getFilesDir(), "none.img")));
        waitFor(() -> recorder.has("18/13/"));
    }

    @Test
    public void boxEntersUpdateModeThenTakesTheImageInParts() throws Exception {
        initBehindLicence();
        File file = image("box.bin", 20000);
        // In normal mode the box takes command 37 as a request to enter update mode. It answers
        // 37/0/ and stores a setting beginning with 80:.
        StripBox box = new StripBox(false);
        SimDevice device = device("YCA1-0100", "AA:BB:CC:01:09:01", StripBox.SERVICE, box);
        connect(device);
        waitFor(() -> recorder.has("2/0/") || recorder.hasPrefix("3/0/"));
        send(device, 37, otaData(file));
        waitFor(() -> recorder.has("37/0/"));
        assertTrue(box.settings.contains("80:"));

        recorder = new Recorder();
        // This box starts in update mode and reports 37/10/ on connect. Command 4 sent to it gives
        // error -6, the first error recorded.
        StripBox updating = new StripBox(true);
        SimDevice otaDevice = device("YCA1-OTA", "AA:BB:CC:01:09:02", StripBox.SERVICE, updating);
        connect(otaDevice);
        waitFor(() -> recorder.has("37/10/"));
        send(otaDevice, 4, null);
        send(otaDevice, 37, otaData(file));
        waitFor(() -> recorder.has("37/14/100"));
        assertTrue(recorder.has("37/11/"));
        assertTrue(recorder.has("37/12/0"));
        assertEquals(-6, (int) recorder.errors.get(0));
        // The 20000-byte image arrives in two parts and is reassembled unchanged.
        assertEquals(2, updating.ota.parts);
        assertArrayEquals(Files.readAllBytes(file.toPath()), updating.ota.image.toByteArray());
    }

    @Test
    public void boxWithoutItsUpdateCharacteristicFails() throws Exception {
        initBehindLicence();
        StripBox updating = new StripBox(true);
        updating.ota.withRx = false;
        SimDevice device = device("YCA1-OTA", "AA:BB:CC:01:09:03", StripBox.SERVICE, updating);
        // The request is registered before the device advertises. Without the update
        // characteristic, the flow ends in stage 13 and the link drops to state 0.
        ScPeripheralManager.getInstance().connectPeripheral(device.mac, recorder);
        idle(10);
        device.advertise(app);
        waitFor(() -> recorder.has("37/13/"));
        assertEquals(0, (int) recorder.states.get(recorder.states.size() - 1));
    }

    @Test
    public void otaFileSplitsIntoBlocksOfChunks() throws Exception {
        OtaFile file = OtaFile.getByFilePath(image("split.bin", 1000).getPath());
        // initCrc adds one checksum byte, so 1000 bytes become 1001.
        file.initCrc();
        // With 240-byte blocks of 20-byte chunks, 1001 bytes need 5 blocks, and a full block holds
        // 240/20 = 12 chunks.
        file.setFileBlockSize(240, 20);
        assertEquals(1001, file.getNumberOfBytes());
        assertEquals(5, file.getNumberOfBlocks());
        assertEquals(12, file.getBlock(0).length);
        // The last block holds 1001 - 960 = 41 bytes: chunks of 20, 20 and 1.
        assertEquals(3, file.getBlock(4).length);
        assertEquals(1, file.getBlock(4)[2].length);
        // init() drops the checksum byte, and the 1000 bytes then fit in one 16000-byte block.
        file.init();
        file.setFileBlockSize(16000, 250);
        assertEquals(1000, file.getNumberOfBytes());
        assertEquals(1, file.getNumberOfBlocks());
    }
}
