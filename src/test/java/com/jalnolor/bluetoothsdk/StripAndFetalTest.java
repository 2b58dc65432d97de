/*
 * Drives the SDK against simulated fetal monitors and strip boxes. Each test starts behind the
 * licence check, builds a stub device with its queued data, connects it and then sends commands,
 * reading the results as "command/code/msg" strings and parsed result lists from the recorder.
 * Some tests also change what the stub does or whether the backend can be reached in the middle of
 * the run, to check that syncs stop cleanly and later commands still go out. Backend counts are
 * read before the action because the stub backend is shared by every test.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperResultResp;
import com.jalnolor.bluetoothsdk.listener.ReceiveDataListenerAdapter;
import com.jalnolor.bluetoothsdk.model.BleCommandData;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;
import com.jalnolor.bluetoothsdk.util.BleCode;
import com.jalnolor.bluetoothsdk.util.DateUtil;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.FetalMonitor;
import stubs.SimDevice;
import stubs.StripBox;
import stubs.StripBoxLd;

public class StripAndFetalTest extends SdkTestBase {

    private void send(SimDevice device, int command) {
        ScPeripheralManager.getInstance().sendPeripheralCommand(device.mac, command);
    }

    /**
     * Fills only value, param1 and param2; for example send(device, 42, 0, 7, 12) carries 7 and 12
     * as the two parameters.
     */
    private void send(SimDevice device, int command, int value, int param1, int param2) {
        BleCommandData data = new BleCommandData();
        data.setValue(value);
        data.setParam1(param1);
        data.setParam2(param2);
        ScPeripheralManager.getInstance().sendPeripheralCommand(device.mac, command, data);
    }

    /**
     * Returns whatever follows the prefix in the first matching reply, such as the JSON after
     * "41/0/"; failing lists every recorded reply to help find the mismatch.
     */
    private String command(String prefix) {
        for (String command : recorder.commands) {
            if (command.startsWith(prefix)) {
                return command.substring(prefix.length());
            }
        }
        throw new AssertionError("no " + prefix + " in " + recorder.commands);
    }

    @Test
    public void fetalMonitorStreamsRawPacketsAfterItsDataRequest() throws Exception {
        initBehindLicence();
        // Two raw packets are queued here, and the stub counts in requests how many data requests
        // the SDK wrote to it.
        FetalMonitor monitor = FetalMonitor.streaming();
        monitor.packets.add(new byte[]{(byte) 0xA5, 0x01, 0x7F});
        monitor.packets.add(new byte[]{(byte) 0xA5, 0x02, 0x10});
        List<String> printed = new ArrayList<>();
        // A second listener next to the recorder; only its boolean overload writes anything, so
        // printed shows the replies the recorder ignores.
        ScPeripheralManager.getInstance().addReceiveDataListener(new ReceiveDataListenerAdapter() {
            @Override
            public void onReceiveData(String macAddress, List<ScPeripheralData> list) {
            }

            @Override
            public void onReceiveCommandData(String deviceId, int command, boolean isSuc, String msg) {
                printed.add(command + " " + isSuc + " " + msg);
            }
        });
        SimDevice device = device("MD1000AF4", "AA:BB:CC:00:06:01", FetalMonitor.SERVICE, monitor);
        connect(device);
        // Waits for both packets to reach the byte-array callback; the string form of each
        // delivery in commands ends in "/bytes".
        waitFor(() -> recorder.bytes.size() == 2);
        assertTrue(recorder.has("5/0/1.0"));
        assertEquals(1, monitor.requests);
        assertArrayEquals(monitor.packets.get(1), recorder.bytes.get(1));
        // The message is the first packet written as spaced hex bytes, so this checks the boolean
        // callback saw the same data as the byte callback.
        assertTrue(printed.contains("6 true A5 01 7F"));
    }

    @Test
    public void statusMonitorForwardsItsStatusFrames() throws Exception {
        initBehindLicence();
        FetalMonitor monitor = FetalMonitor.withStatus();
        SimDevice device = device("FHR-666(BLE)", "AA:BB:CC:00:0A:01", FetalMonitor.STATUS_ADVERTISED, monitor);
        connect(device);
        waitFor(() -> recorder.has("5/0/1.0"));
        // Three status frames are sent; the checks below show the first (10 at byte 4) and the
        // second (85 at byte 13) reach the listener, and the third, starting with 7, does not.
        monitor.status(device, 10, 0, 0, 0, 0, 0);
        monitor.status(device, 4, 2, 85, 30, 5, 1);
        monitor.status(device, 7, 0, 0, 0, 0, 0);
        waitFor(() -> recorder.bytes.size() == 2);
        // The extra 500 ms gives a late third frame time to arrive, so that the size check below
        // really rules it out.
        idle(500);
        assertEquals(2, recorder.bytes.size());
        assertEquals(85, recorder.bytes.get(1)[13]);
        assertEquals(10, recorder.bytes.get(0)[4]);
    }

    @Test
    public void stripBoxReportsVersionBatteryStatusCardAndClock() throws Exception {
        initBehindLicence();
        StripBox box = new StripBox(false);
        // The box clock starts 3600 s behind; the check at the end that the offset is under 5 s
        // shows the SDK wrote a new time to the box.
        box.clockOffset = -3600;
        SimDevice device = device("YCA1-0001", "AA:BB:CC:00:09:01", StripBox.SERVICE, box);
        connect(device);
        // Waits for both the card reply (35) and the clock reply (2) before checking, as the other
        // reports have come in by then.
        waitFor(() -> recorder.hasPrefix("35/") && recorder.has("2/0/"));
        assertTrue(recorder.has("5/0/20251010"));
        // The serial number comes as a JSON payload in the 41 reply and is read out with Gson.
        assertEquals("1001", new Gson().fromJson(command("41/0/"), JsonObject.class).get("sn").getAsString());
        assertTrue(recorder.has("4/0/52"));
        JsonObject status = new Gson().fromJson(command("25/0/"), JsonObject.class);
        assertEquals(1, status.get("hasPaper").getAsInt());
        assertEquals(120, status.get("leftTime").getAsInt());
        JsonObject card = new Gson().fromJson(command("35/0/"), JsonObject.class);
        assertEquals("LH-0007", card.get("cardCode").getAsString());
        assertEquals(300, card.get("reactTime").getAsInt());
        // The box clock was an hour behind, so it was set.
        assertTrue(Math.abs(box.clockOffset) < 5);
    }

    @Test
    public void stripBoxDataSyncGivesResultsByTheBatchCalibration() throws Exception {
        initBehindLicence();
        // A one-element array, because the anonymous subclass can only read a final local, yet the
        // test must switch this flag on later.
        boolean[] dropAfterData = {false};
        StripBox box = new StripBox(false) {
            @Override
            public void onWrite(SimDevice device, java.util.UUID characteristic, byte[] frame) {
                super.onWrite(device, characteristic, frame);
                // Frame byte 1 equal to 17 marks the write after which the link is cut, once the
                // box has already handled it through super.
                if (dropAfterData[0] && frame[1] == 17) {
                    device.disconnect();
                }
            }
        };
        // Each record is built by StripRecords: batch 7 with C 9000 and T 4500 gives T2 4500 / 2 =
        // 2250 and the stored date bytes 26, 12, 1, 8, 0, 0, which read as 2026-12-01 08:00:00.
        box.records.add(StripRecords.bytes(7, 9000, 4500));
        box.records.add(StripRecords.bytes(12, 8000, 2400));
        box.records.add(StripRecords.bytes(7, 2000, 1500));
        SimDevice device = device("YCA1-0002", "AA:BB:CC:00:09:02", StripBox.SERVICE, box);
        connect(device);
        waitFor(() -> recorder.has("2/0/") || recorder.hasPrefix("3/0/"));
        // Command 29 starts the sync; "29/0/2" in its reply is what the test expects for these
        // records.
        send(device, 29);
        waitFor(() -> !recorder.data.isEmpty());
        assertTrue(recorder.has("29/0/2"));
        List<ScPeripheralData> results = recorder.data.get(0);
        // All three records come back in one list, in the order the box stored them.
        assertEquals(3, results.size());
        assertEquals(ScPeripheralData.TYPE_PAPER_BOX, results.get(0).getType());
        PaperResultResp.PaperResult lh = results.get(0).getPaperResult();
        assertEquals(25.0, lh.getResult(), 1e-9);
        // Batch 7 gives strip flag 4 and batch 12 flag 5, while both results are 25.0.
        assertEquals(4, lh.getStripFlag());
        assertEquals(2250, lh.getT2());
        assertEquals("2026-12-01 08:00:00", results.get(0).getDate());
        PaperResultResp.PaperResult hcg = results.get(1).getPaperResult();
        assertEquals(25.0, hcg.getResult(), 1e-9);
        assertEquals(5, hcg.getStripFlag());
        // C below 3000: no lines found.
        assertEquals(202, results.get(2).getPaperResult().getCode());
        // The box removes records once they are synced, so a later sync starts from an empty store
        // unless the test adds more.
        assertTrue(box.records.isEmpty());

        // With the backend out of reach the sync stops at -10, and the next command still goes out.
        box.records.add(StripRecords.bytes(7, 9000, 4500));
        // Reset in finally so the shared backend is up again for later tests even if the wait
        // below times out.
        backend.down = true;
        try {
            send(device, 6);
            waitFor(() -> recorder.data.size() == 2);
        } finally {
            backend.down = false;
        }
        assertEquals(-10, recorder.data.get(1).get(0).getPaperResult().getCode());
        send(device, 4);
        // A second "4/0/" reply is counted because the first one arrived during connect; two show
        // the battery command after the failed sync was still sent and answered.
        waitFor(() -> recorder.commands.stream().filter(c -> c.startsWith("4/0/")).count() == 2);

        // The link drops while a record is looked up: its late answer finds the results flushed
        // and throws nothing, which Retrofit would print here.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Output on System.err is captured and restored in finally, so a stack trace from the late
        // answer would show up in printed.
        System.setErr(new PrintStream(printed, true));
        try {
            dropAfterData[0] = true;
            send(device, 6);
            waitFor(() -> recorder.states.contains(0));
            long until = System.currentTimeMillis() + 1000;
            // After the link drops, the looper runs for one more second of wall time so the
            // lookup's late answer has time to arrive.
            waitFor(() -> System.currentTimeMillis() > until);
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString().contains("Exception"));
        // The last delivery is an empty list, the results having been flushed when the link was
        // lost.
        assertTrue(recorder.data.get(recorder.data.size() - 1).isEmpty());
    }

    @Test
    public void olderStripBoxUsesTheSingleLineParserAndUploadsRawFrames() throws Exception {
        initBehindLicence();
        // This turns on the upload of raw frames; resetSdk turns it off again for the next test.
        Config.setPaperBoxAllData(true);
        StripBox box = new StripBox(false);
        // An older firmware version sends the box down the single-line parser, which leaves T2 at
        // 0 even though the record holds T / 2.
        box.version = 20250101;
        box.records.add(StripRecords.bytes(21, 10000, 10000));
        SimDevice device = device("ESP32-BOX", "AA:BB:CC:00:09:03", StripBox.SERVICE, box);
        // Read before connect, so that the index uploaded points at the first record this test
        // sends to the backend.
        int uploaded = backend.stripRecords.size();
        connect(device);
        waitFor(() -> recorder.has("2/0/") || recorder.hasPrefix("3/0/"));
        send(device, 6);
        waitFor(() -> !recorder.data.isEmpty() && backend.stripRecords.size() > uploaded);
        PaperResultResp.PaperResult result = recorder.data.get(0).get(0).getPaperResult();
        assertEquals(25.0, result.getResult(), 1e-9);
        assertEquals(0, result.getT2());
        assertEquals(10000, backend.stripRecords.get(uploaded).get("t").getAsLong());
    }

    @Test
    public void stripBoxImageIsSyncedInSlicesAndUploaded() throws Exception {
        initBehindLicence();
        StripBox box = new StripBox(false);
        // 700 bytes filled with i * 7 truncated to a byte, so the image is not all zeros and its
        // size is exact.
        box.image = new byte[700];
        for (int i = 0; i < box.image.length; i++) {
            box.image[i] = (byte) (i * 7);
        }
        SimDevice device = device("YCA1-0003", "AA:BB:CC:00:09:04", StripBox.SERVICE, box);
        connect(device);
        waitFor(() -> recorder.has("2/0/") || recorder.hasPrefix("3/0/"));
        int before = backend.uploads.size();
        send(device, 36);
        // Command 36 starts the image sync; the 38 reply carries the paper id that the upload must
        // use.
        waitFor(() -> recorder.hasPrefix("38/"));
        assertTrue(recorder.has("36/0/1"));
        String paperId = command("38/0/");
        Map<String, String> upload = backend.uploads.get(before);
        assertEquals(paperId, upload.get("lhPaperId"));
        // The upload reports the file size as a string, matching the 700 bytes set above.
        assertEquals("700", upload.get("fileSize"));
        send(device, 39);
        waitFor(() -> recorder.has("39/0/"));
        // Command 39 makes the box drop its stored image, which the stub shows by setting it to
        // null.
        assertEquals(null, box.image);
    }

    @Test
    public void stripBoxSettingsReportsAndErrors() throws Exception {
        initBehindLicence();
        StripBox box = new StripBox(false);
        // With no card in, the sync started by 29 fails with "29/-1/93".
        box.cardIn = false;
        SimDevice device = device("YCA1-0004", "AA:BB:CC:00:09:05", StripBox.SERVICE, box);
        connect(device);
        waitFor(() -> recorder.has("2/0/") || recorder.hasPrefix("3/0/"));
        send(device, 26, 3, 0, 0);
        send(device, 27, 77, 0, 0);
        send(device, 28, 600, 0, 0);
        send(device, 40, 0, 90, 0);
        send(device, 42, 0, 7, 12);
        send(device, 43, 1, 100, 140);
        send(device, 44, 2, 130, 0);
        send(device, 45);
        send(device, 34);
        send(device, 30);
        send(device, 32);
        send(device, 29);
        // Command 29 is sent last, so waiting for its reply and then checking the others relies on
        // replies coming back in send order.
        waitFor(() -> recorder.hasPrefix("29/"));
        for (String reply : new String[]{"26/0/1", "27/0/1", "28/0/1", "40/0/1", "42/0/1", "43/0/1", "44/0/1",
                "34/0/1", "30/0/1", "32/0/1"}) {
            assertTrue(reply, recorder.has(reply));
        }
        assertEquals(120, new Gson().fromJson(command("45/0/"), JsonObject.class).get("c").getAsInt());
        // Command 27 with value 77 is stored as 0000004d, which is 77 in hex; command 42 with
        // params 7 and 12 is stored as 0007000c.
        assertTrue(box.settings.contains("4:0000004d"));
        assertTrue(box.settings.contains("69:0007000c"));
        assertEquals("93", command("29/-1/"));
        assertEquals("未插卡", BleCode.getPaperBoxMessage(93));

        // Two box reports: state 2 gives "33/0/2", state 3 gives "33/-1/1363", and a second status
        // reply (25) follows them.
        box.report(device, 3);
        box.report(device, 2);
        waitFor(() -> recorder.has("33/0/2"));
        assertTrue(recorder.has("33/-1/1363"));
        waitFor(() -> recorder.commands.stream().filter(c -> c.startsWith("25/0/")).count() == 2);
    }

    @Test
    public void ldBoxSyncsHistoryThenReportsLiveStates() throws Exception {
        initBehindLicence();
        StripBoxLd box = new StripBoxLd();
        // An LH record gives strip flag 4 and an HCG-1 record flag 5, as checked below.
        box.records.add(StripBoxLd.record("2026-12-01 09:00:00", "LH", "12.5"));
        box.records.add(StripBoxLd.record("2026-12-02 09:00:00", "HCG-1", "3.0"));
        SimDevice device = device("USeed-V3-01", "AA:BB:CC:00:0B:01", StripBoxLd.ADVERTISED, box);
        connect(device);
        // box.date being set shows the SDK wrote a date to the box after the history sync.
        waitFor(() -> !recorder.data.isEmpty() && box.date != null);
        assertTrue(recorder.has("5/0/V3.2"));
        assertTrue(recorder.has("4/0/80"));
        List<ScPeripheralData> history = recorder.data.get(0);
        assertEquals(2, history.size());
        assertEquals(4, history.get(0).getPaperResult().getStripFlag());
        assertEquals(12.5, history.get(0).getPaperResult().getResult(), 0);
        assertEquals(5, history.get(1).getPaperResult().getStripFlag());
        // The box records each acknowledgement it gets; h1 and h2 show both history records were
        // acknowledged.
        assertTrue(box.echoes.containsAll(List.of("h1", "h2")));

        JsonObject result = StripBoxLd.record(DateUtil.getDate(), "FSH", "8.5");
        // State 102 is sent twice but produces one "33/0/4102", so a repeated state is reported
        // once; state 3 then gives "33/-1/43".
        box.state(device, "102", null);
        box.state(device, "102", null);
        box.state(device, "3", null);
        // State 105 carries a live FSH result of 8.5, which arrives as a second list with strip
        // flag 6.
        box.state(device, "105", result);
        waitFor(() -> recorder.data.size() == 2);
        assertEquals(1, recorder.commands.stream().filter(c -> c.equals("33/0/4102")).count());
        assertTrue(recorder.has("33/-1/43"));
        ScPeripheralData live = recorder.data.get(1).get(0);
        assertEquals(6, live.getPaperResult().getStripFlag());
        assertEquals(8.5, live.getPaperResult().getResult(), 0);
        assertTrue(box.echoes.contains("s105"));
    }

    @Test
    public void ldBoxMarksARecordNearTheRetestCountdown() throws Exception {
        initBehindLicence();
        StripBoxLd box = new StripBoxLd();
        SimDevice device = device("USeed-V3-02", "AA:BB:CC:00:0B:02", StripBoxLd.ADVERTISED, box);
        connect(device);
        waitFor(() -> !recorder.data.isEmpty() && box.date != null);
        // The box starts with no records, so the history sync delivers an empty list.
        assertTrue(recorder.data.get(0).isEmpty());
        // A record dated now is added before state 5, so the SDK finds a current result when the
        // countdown state comes in.
        box.records.add(StripBoxLd.record(DateUtil.getDate(), "LH", "0.0"));
        box.state(device, "5", null);
        waitFor(() -> recorder.data.size() == 2);
        assertTrue(recorder.has("33/-1/45"));
        PaperResultResp.PaperResult retest = recorder.data.get(1).get(0).getPaperResult();
        // The record comes back with code 45, the same number as in the "33/-1/45" reply, and with
        // a message that is not empty.
        assertEquals(45, retest.getCode());
        assertFalse(retest.getMessage().isEmpty());
    }
}
