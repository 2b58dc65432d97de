/*
 * Runs the SDK against several simulated thermometers and a fever patch, checking stored readings,
 * live readings, acknowledgements, clock and unit settings, and command replies. Each test
 * connects a stub whose readings and settings it has filled in, then reads back delivered lists
 * and "command/code/msg" strings from the recorder and the stub's own fields, such as acks, writes
 * and unit. Some tests replace a stub's onWrite to cut the link, stay silent or damage a key, to
 * show how the SDK behaves when a device does not answer normally. Tests that connect a second
 * device assign a fresh recorder first, so the earlier device's callbacks go to the old one.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;

import com.jalnolor.bluetoothsdk.model.BleCommandData;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;
import com.jalnolor.bluetoothsdk.util.DateUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import stubs.AkyThermometer;
import stubs.EarThermometer;
import stubs.IFeverPatch;
import stubs.SimDevice;
import stubs.SmartThermometer;

public class ThermometerTest extends SdkTestBase {

    /**
     * Every stub here takes its stored readings in this one form, a date string and a temperature.
     */
    private static AkyThermometer.Reading reading(String date, double temp) {
        return new AkyThermometer.Reading(date, temp);
    }

    private void send(SimDevice device, int command) {
        ScPeripheralManager.getInstance().sendPeripheralCommand(device.mac, command);
    }

    /**
     * Sets only param1; other command data fields are left at their defaults.
     */
    private void send(SimDevice device, int command, int param1) {
        BleCommandData data = new BleCommandData();
        data.setParam1(param1);
        ScPeripheralManager.getInstance().sendPeripheralCommand(device.mac, command, data);
    }

    private static void assertReadings(List<ScPeripheralData> list, String... dateAndTemp) {
        assertEquals(dateAndTemp.length, list.size());
        for (int i = 0; i < list.size(); i++) {
            // Each expected string is date, a space and the temperature as Java prints a double,
            // so 36.6 must be written as "36.6", and order matters.
            assertEquals(dateAndTemp[i], list.get(i).getDate() + " " + list.get(i).getTemp());
        }
    }

    @Test
    public void smartThermometerDeliversStoredReadingsAndAcksTheirCount() throws Exception {
        initBehindLicence();
        SmartThermometer thermometer = new SmartThermometer();
        thermometer.readings.add(reading("2026-12-01 07:00:00", 36.45));
        thermometer.readings.add(reading("2026-12-02 07:05:00", 36.6));
        SimDevice device = device("Thermometer-01", "AA:BB:CC:00:01:01", SmartThermometer.SERVICE, thermometer);
        connect(device);
        // Waits for the data and the stub's ACK together, since the ACK is written after the
        // readings are delivered.
        waitFor(() -> !recorder.data.isEmpty() && !thermometer.acks.isEmpty());
        assertTrue(recorder.has("5/0/3.12"));
        assertTrue(recorder.has("2/0/"));
        assertTrue(recorder.has("4/0/90"));
        assertReadings(recorder.data.get(0), "2026-12-01 07:00:00 36.45", "2026-12-02 07:05:00 36.6");
        // The ACK is 3 followed by the number of readings received, here 2.
        assertArrayEquals(new byte[]{3, 2}, thermometer.acks.get(0));

        // Command 17 with param1 0 leaves this generation of the stub with unit 2.
        send(device, 17, 0);
        waitFor(() -> recorder.has("17/0/"));
        assertEquals(2, thermometer.unit);
        send(device, 15);
        // Command 15 reads the store again and gets both readings, as they are still stored;
        // command 14 then clears them.
        waitFor(() -> recorder.data.size() == 2);
        assertEquals(2, recorder.data.get(1).size());
        send(device, 14);
        waitFor(() -> recorder.has("14/0/"));
        assertTrue(thermometer.readings.isEmpty());
    }

    @Test
    public void smartThermometerGenerationsSetUnitAndAckDifferently() throws Exception {
        initBehindLicence();
        // This one has no OAD service.
        SmartThermometer second = new SmartThermometer() {
            @Override
            public List<BluetoothGattService> services() {
                return super.services().subList(0, 1);
            }
        };
        second.version = "2.3";
        SimDevice device = device("Thermometer-02", "AA:BB:CC:00:01:02", SmartThermometer.SERVICE, second);
        connect(device);
        waitFor(() -> recorder.has("6/0/"));
        // Command 0 causes a unit reply (17) from this generation, and the stub then holds unit 1.
        send(device, 0);
        waitFor(() -> recorder.has("17/0/"));
        assertEquals(1, second.unit);

        // Assigned before connect(old), because connect registers the current recorder with the
        // second device.
        recorder = new Recorder();
        SmartThermometer first = new SmartThermometer();
        first.version = "1.7";
        // Version 1.7 is generation 1; the stub's stored readings start at index 40.
        first.startIndex = 40;
        first.readings.add(reading("2026-12-03 06:00:00", 36.2));
        SimDevice old = device("Thermometer-03", "AA:BB:CC:00:01:03", SmartThermometer.SERVICE, first);
        connect(old);
        waitFor(() -> !recorder.data.isEmpty());
        assertReadings(recorder.data.get(0), "2026-12-03 06:00:00 36.2");
        // Two seconds are given for any ACK to be written; none comes from the SDK for this
        // generation.
        idle(2000);
        // Generation 1 leaves the ACK to the app.
        assertTrue(first.acks.isEmpty());
        // It has no unit to set, and the next command still goes out.
        first.battery = 45;
        send(old, 17, 1);
        send(old, 4);
        waitFor(() -> recorder.has("4/0/45"));
    }

    @Test
    public void earThermometerReadsVersionThenOneReading() throws Exception {
        initBehindLicence();
        EarThermometer thermometer = new EarThermometer();
        SimDevice device = device("AB IR Thermo 1", "AA:BB:CC:00:03:01", EarThermometer.SERVICE, thermometer);
        connect(device);
        waitFor(() -> !recorder.data.isEmpty());
        assertTrue(recorder.has("5/0/2.0"));
        ScPeripheralData data = recorder.data.get(0).get(0);
        assertEquals(36.8, data.getTemp(), 1e-9);
        // getStringToDate returns seconds, so the date must be within 5 s of now, showing the SDK
        // stamps the reading with the time it arrives.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - DateUtil.getStringToDate(data.getDate())) < 5);
    }

    @Test
    public void akyHistoryIsAckedPieceByPieceAndDeliveredByDate() throws Exception {
        initBehindLicence();
        AkyThermometer aky = new AkyThermometer();
        // Readings are stored newer first; the delivered list is sorted oldest first.
        aky.readings.add(reading("2026-12-02 06:30:00", 36.52));
        aky.readings.add(reading("2026-12-01 06:30:00", 36.31));
        SimDevice device = device("YC-K399B-01", "AA:BB:CC:00:05:01", AkyThermometer.SERVICE, aky);
        connect(device);
        waitFor(() -> recorder.has("4/0/80"));
        assertTrue(recorder.has("5/0/1.04"));
        assertReadings(recorder.data.get(0), "2026-12-01 06:30:00 36.31", "2026-12-02 06:30:00 36.52");
        // One update per history reading, and each reading is marked sent, since the history is
        // ACKed one piece at a time.
        assertEquals(2, recorder.updates.size());
        assertTrue(aky.readings.get(0).sent && aky.readings.get(1).sent);
        assertTrue(recorder.hasPrefix("3/0/"));

        int writes = aky.writes.size();
        // A live measurement gives a third update and its own one-item list, and the SDK ACKs it
        // with a write whose byte 1 is 1.
        aky.measure(device, 37.25);
        waitFor(() -> aky.writes.size() > writes);
        assertEquals(37.25, recorder.updates.get(2).getTemp(), 1e-9);
        assertReadings(recorder.data.get(recorder.data.size() - 1), recorder.updates.get(2).getDate() + " 37.25");
        assertEquals(1, aky.writes.get(writes)[1]);
        // The live ACK gets no answer, and the next command still goes out.
        aky.battery = 66;
        send(device, 4);
        waitFor(() -> recorder.has("4/0/66"));
    }

    @Test
    public void akyHistoryReceivedBeforeALostLinkIsStillDelivered() throws Exception {
        initBehindLicence();
        AkyThermometer aky = new AkyThermometer() {
            @Override
            public void onWrite(SimDevice device, java.util.UUID characteristic, byte[] value) {
                // Byte 1 equal to 16 cuts the link instead of answering, so only the reading
                // received before that is delivered.
                if (value[1] == 16) {
                    device.disconnect();
                    return;
                }
                super.onWrite(device, characteristic, value);
            }
        };
        aky.readings.add(reading("2026-12-02 06:30:00", 36.52));
        aky.readings.add(reading("2026-12-03 06:30:00", 36.61));
        SimDevice device = device("YC-K399B-04", "AA:BB:CC:00:05:04", AkyThermometer.SERVICE, aky);
        connect(device);
        waitFor(() -> recorder.states.contains(0));
        assertReadings(recorder.data.get(0), "2026-12-02 06:30:00 36.52");
    }

    @Test
    public void akyCommandsGetTheirReplies() throws Exception {
        initBehindLicence();
        // A one-element array so the anonymous subclass can read a flag the test switches on
        // later.
        boolean[] silent = {false};
        AkyThermometer aky = new AkyThermometer() {
            @Override
            public void onWrite(SimDevice device, java.util.UUID characteristic, byte[] value) {
                if (silent[0]) {
                    // When silent, writes are still recorded but nothing is answered, so the count
                    // of writes shows how far the SDK's queue went.
                    writes.add(value);
                    return;
                }
                super.onWrite(device, characteristic, value);
            }
        };
        // The device clock starts 600 s ahead; the clock reply (2) and an offset under 5 s show
        // the SDK set it.
        aky.clockOffset = 600;
        SimDevice device = device("YC-K399B-02", "AA:BB:CC:00:05:02", AkyThermometer.SERVICE, aky);
        connect(device);
        waitFor(() -> recorder.has("4/0/80"));
        // The device clock was 600 s ahead, so the SDK set it.
        waitFor(() -> recorder.has("2/0/"));
        assertTrue(Math.abs(aky.clockOffset) < 5);

        send(device, 8);
        send(device, 11);
        // Commands 12 and 13 set the measure time to 2 and 30, read back from measureTime below.
        send(device, 12, 2);
        send(device, 13, 30);
        send(device, 17, 0);
        waitFor(() -> recorder.has("17/0/2"));
        assertTrue(recorder.has("8/0/1"));
        // Command 11 is answered with "1_10", two values joined by an underscore.
        assertTrue(recorder.has("11/0/1_10"));
        assertTrue(recorder.has("12/0/"));
        assertTrue(recorder.has("13/0/"));
        assertEquals(2, aky.measureTime[0]);
        assertEquals(30, aky.measureTime[1]);
        assertEquals(2, aky.unit);

        aky.readings.add(reading("2026-11-30 22:00:00", 36.1));
        send(device, 14);
        waitFor(() -> recorder.has("14/0/"));
        aky.readings.add(reading("2026-12-03 22:00:00", 36.9));
        aky.readings.get(0).sent = true;
        send(device, 15);
        // Waits until the list before the last is not empty, since the delivered lists that follow
        // may be empty.
        waitFor(() -> recorder.data.size() >= 3 && !recorder.data.get(recorder.data.size() - 2).isEmpty());
        assertReadings(recorder.data.get(recorder.data.size() - 2), "2026-12-03 22:00:00 36.9");

        // Two reports that come while a send waits move the unanswered queue on by one command.
        idle(2000);
        silent[0] = true;
        int writes = aky.writes.size();
        send(device, 4);
        send(device, 8);
        send(device, 11);
        device.notify(AkyThermometer.NOTIFY, aky.frame(7, 50));
        device.notify(AkyThermometer.NOTIFY, aky.frame(7, 50));
        idle(4000);
        // Exactly two new writes: the queue went on by one command because of the two reports, and
        // not further.
        assertEquals(writes + 2, aky.writes.size());
    }

    @Test
    public void akyType4SetsModeAndJoinsSplitFrames() throws Exception {
        initBehindLicence();
        AkyThermometer aky = new AkyThermometer();
        // The stub sends each frame in two halves, which the SDK must join; versionMinor 1 gives
        // the "1.01" version reply.
        aky.sendHalves = true;
        aky.versionMinor = 1;
        SimDevice device = device("yuncheng_a33_7", "AA:BB:CC:00:04:01", AkyThermometer.SERVICE, aky);
        connect(device);
        waitFor(() -> recorder.has("4/0/80"));
        assertTrue(recorder.has("5/0/1.01"));
        send(device, 9, 3);
        send(device, 10);
        waitFor(() -> recorder.has("10/0/3"));
        assertTrue(recorder.has("9/0/"));

        aky.sendHalves = false;
        // The battery frame is padded with zeros to 24 bytes, and the SDK still reads 55 from it.
        byte[] battery = Arrays.copyOf(aky.frame(7, 55), 24);
        device.notify(AkyThermometer.NOTIFY, battery);
        waitFor(() -> recorder.has("4/0/55"));
    }

    @Test
    public void akyType5FramesGluedAndSplitNotifications() throws Exception {
        initBehindLicence();
        AkyThermometer aky = new AkyThermometer();
        SimDevice device = device("YC-K399B-03", "AA:BB:CC:00:05:03", AkyThermometer.SERVICE, aky);
        connect(device);
        waitFor(() -> recorder.has("4/0/80"));

        // Two 16-byte frames in one notification: the battery one is handled at once, while the
        // reply to the second only shows up after 3 s of idle.
        byte[] glued = new byte[32];
        System.arraycopy(aky.frame(7, 41), 0, glued, 0, 16);
        System.arraycopy(aky.frame(36, 2), 0, glued, 16, 16);
        device.notify(AkyThermometer.NOTIFY, glued);
        idle(100);
        assertTrue(recorder.has("4/0/41"));
        assertFalse(recorder.has("10/0/2"));
        idle(3000);
        assertTrue(recorder.has("10/0/2"));

        byte[] frame = aky.frame(7, 33);
        // One 16-byte frame split into 5 and 11 bytes across two notifications; the reply appears
        // only once the SDK has joined them.
        device.notify(AkyThermometer.NOTIFY, Arrays.copyOfRange(frame, 0, 5));
        device.notify(AkyThermometer.NOTIFY, Arrays.copyOfRange(frame, 5, 16));
        waitFor(() -> recorder.has("4/0/33"));
    }

    @Test
    public void iFeverVerifiesSyncsTimeAndTransfersHistory() throws Exception {
        initBehindLicence();
        IFeverPatch patch = new IFeverPatch();
        patch.readings.add(reading("2026-12-02 01:00:00", 36.7));
        // Stored newer first; history is delivered oldest first with type 1.
        patch.readings.add(reading("2026-12-01 23:00:00", 36.4));
        // A live value of 24.3 is stored, which the SDK reports as 24.0.
        patch.liveTemp = 24.3;
        SimDevice device = device("iFever", "AA:BB:CC:00:07:01", IFeverPatch.SERVICE, patch);
        connect(device);
        // Waits for the battery reply 70, which comes after the version reply, time sync and
        // history checked below.
        waitFor(() -> recorder.has("6/0/70"));
        assertTrue(recorder.has("5/0/1.0"));
        assertTrue(patch.timeSynced);
        List<ScPeripheralData> history = recorder.data.get(0);
        assertReadings(history, "2026-12-01 23:00:00 36.4", "2026-12-02 01:00:00 36.7");
        assertEquals(1, history.get(0).getType());
        // The live reading at or below 25.0 is reported as 24.0.
        assertEquals(24.0, recorder.data.get(1).get(0).getTemp(), 0);
    }

    @Test
    public void iFeverBatteryByVoltageAndARefusedKey() throws Exception {
        initBehindLicence();
        IFeverPatch patch = new IFeverPatch();
        // A voltage of 790 gives the battery reply 60.
        patch.voltage = 790;
        SimDevice device = device("iFever", "AA:BB:CC:00:07:02", IFeverPatch.SERVICE, patch);
        connect(device);
        waitFor(() -> recorder.has("6/0/60"));
        assertTrue(recorder.data.get(0).isEmpty());

        IFeverPatch stranger = new IFeverPatch() {
            @Override
            public void onWrite(SimDevice simDevice, java.util.UUID characteristic, byte[] value) {
                // Writes starting with 21 have their last byte raised by one before the stub
                // handles them, so the key the SDK sends no longer matches.
                if (value.length > 1 && value[0] == 21) {
                    value[value.length - 1]++;
                }
                super.onWrite(simDevice, characteristic, value);
            }
        };
        recorder = new Recorder();
        SimDevice other = device("iFever", "AA:BB:CC:00:07:03", IFeverPatch.SERVICE, stranger);
        connect(other);
        // connect only waits for state 2; the two seconds after it let the refused key drop the
        // link, leaving state 0 and no time sync.
        idle(2000);
        assertEquals(0, ScPeripheralManager.getInstance().getConnectState(other.mac));
        assertFalse(stranger.timeSynced);
    }
}
