/*
 * Drives the SDK's server-backed jobs against the test backend from SdkTestBase: the licence
 * check, firmware catalogue, strip batch queries and ratio results, the image, strip record and
 * fetal heart uploads, file download and reply sorting. Most tests call initBehindLicence, start
 * an asynchronous job, and block in waitFor until a callback has put its answer into a local list.
 * Assertions then read those answers and what the backend recorded. backend.uploads and
 * backend.stripRecords are indexed from a count taken before the call, so entries from earlier
 * tests are skipped. The ScPeripheralManager singleton and the static Config settings live on
 * across tests.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalnolor.bluetoothsdk.http.client.BaseCallback;
import com.jalnolor.bluetoothsdk.http.client.BaseRetrofitClient;
import com.jalnolor.bluetoothsdk.http.client.RetrofitGson;
import com.jalnolor.bluetoothsdk.http.httpmain.DataManager;
import com.jalnolor.bluetoothsdk.http.respmodel.BaseModel;
import com.jalnolor.bluetoothsdk.http.respmodel.CheckFirmwareVersionResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperDetailResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperInfoListResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperResultResp;
import com.jalnolor.bluetoothsdk.info.TxyRecordInfo;
import com.jalnolor.bluetoothsdk.listener.CheckFirmwareVersionListener;
import com.jalnolor.bluetoothsdk.listener.ScanResultListener;
import com.jalnolor.bluetoothsdk.model.PaperBoxModel;
import com.jalnolor.bluetoothsdk.model.ScPeripheral;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class BackendJobsTest extends SdkTestBase {

    @Test
    public void refusedLicenceIsKeptAndBlocksTheSdk() {
        ScPeripheralManager.getInstance().init(app, "app-id", "app-secret", "session", config().build());
        // The licence reply is awaited here, with -1 as the refused result.
        waitFor(() -> BleConnectManager.getInstance().authResult == -1);
        // The refusal is also persisted, and getInt's default of 0 makes a missing key fail this
        // check.
        assertEquals(-1, app.getSharedPreferences("ScBluetoothLib", Context.MODE_PRIVATE).getInt("scAuthResult", 0));

        ScPeripheralManager.getInstance().connectPeripheral("AA:BB:CC:00:00:05", recorder);
        // No waitFor comes before these checks: with the licence refused, connect, scan, command
        // and firmware check each answer at once, with error -1, one empty scan list, or
        // checkFail.
        assertEquals(List.of(-1), recorder.errors);
        List<List<ScPeripheral>> scans = new ArrayList<>();
        ScPeripheralManager.getInstance().startScan(new ScanResultListener() {
            @Override
            public void onScannerResult(List<ScPeripheral> resultList) {
                scans.add(resultList);
            }
        });
        assertEquals(1, scans.size());
        assertTrue(scans.get(0).isEmpty());
        ScPeripheralManager.getInstance().addReceiveDataListener(recorder);
        ScPeripheralManager.getInstance().sendPeripheralCommand("AA:BB:CC:00:00:05", 4);
        // The second -1 comes from the command, so connect and command each report once.
        assertEquals(List.of(-1, -1), recorder.errors);
        FirmwareResult result = new FirmwareResult();
        ScPeripheralManager.getInstance().checkFirmwareVersion(peripheral(1, "3.12"), result);
        assertTrue(result.failed);
    }

    @Test
    public void firmwareCheckAnswersFromTheCatalogue() {
        initBehindLicence();
        // Device type 1 at 3.12 is offered 3.70, with the file URL built on the backend's base
        // URL.
        FirmwareResult thermometer = checkFirmware(peripheral(1, "3.12"), false);
        assertEquals("3.70", thermometer.data.getVersion());
        assertEquals(backend.baseUrl() + "files/thermometer-3.70.bin", thermometer.data.getFileUrl());
        assertEquals("20251015", checkFirmware(peripheral(9, "20250920"), false).data.getVersion());
        // No catalogue entry for the first-generation thermometer.
        assertTrue(checkFirmware(peripheral(1, "1.2"), false).failed);

        // With mock set, type 4 gets a catalogue entry flagged as mock data, while type 7 gets
        // none. Without mock, type 3 has no entry.
        FirmwareResult mock = checkFirmware(peripheral(4, "5.00"), true);
        assertEquals("6.01", mock.data.getVersion());
        assertTrue(mock.data.isMockData());
        assertTrue(checkFirmware(peripheral(7, "1.0"), true).failed);
        assertTrue(checkFirmware(peripheral(3, "1.0"), false).failed);
    }

    @Test
    public void stripQueriesAnswerFromTheBatches() {
        initBehindLicence();
        List<Object> answers = new ArrayList<>();
        PaperBoxModel.CallbackDetail detailCallback = new PaperBoxModel.CallbackDetail() {
            @Override
            public void success(PaperDetailResp.Data data) {
                answers.add(data);
            }

            @Override
            public void fail(int code, String message) {
                answers.add(code);
            }
        };
        // Batch 7 exists and batch 99 does not, so one detail call fails with 404.
        PaperBoxModel.getPaperDetail(7, detailCallback);
        PaperBoxModel.getPaperDetail(99, detailCallback);
        PaperBoxModel.getAllPaperInfo(new PaperBoxModel.CallbackPaperInfoList() {
            @Override
            public void success(PaperInfoListResp.Data data) {
                answers.add(data);
            }

            @Override
            public void fail(int code, String message) {
                answers.add(code);
            }
        });
        // There are three callbacks in all. find picks the answers by type, so the order they
        // arrive in does not matter.
        waitFor(() -> answers.size() == 3);
        PaperDetailResp.Data detail = (PaperDetailResp.Data) find(answers, PaperDetailResp.Data.class);
        assertEquals("LH-0007", detail.getCardCode());
        assertEquals(300, detail.getReactTime());
        // contains(404) matches the Integer that the fail callback boxed for batch 99.
        assertTrue(answers.contains(404));
        PaperInfoListResp.Data all = (PaperInfoListResp.Data) find(answers, PaperInfoListResp.Data.class);
        assertEquals(12, all.getHcg().get(0).getCardBatchId());
        assertEquals(1, all.getLh().size());
        assertEquals(1, all.getFsh().size());
    }

    @Test
    public void ratioResultsFollowTheCalibrationAndTheRules() {
        initBehindLicence();
        // Batch 7 at ratio 0.35 calibrates to 15.0 with strip flag 4. Each ratio call is a
        // separate request.
        assertEquals(15.0, ratio("7", 0.35).getResult(), 1e-9);
        assertEquals(4, ratio("7", 0.35).getStripFlag());
        // A ratio of -1 yields code 202 rather than a value.
        PaperResultResp.PaperResult noLines = ratio("7", -1);
        assertEquals(202, noLines.getCode());
        // Batch 12 at ratio 0 gives result 0, and unknown batch 55 gives 404.
        assertEquals(0.0, ratio("12", 0).getResult(), 0);
        assertEquals(404, ratio("55", 0.4).getCode());
        // With the backend down, the job reports code -10. The finally block restores the backend
        // so later tests see a working server.
        backend.down = true;
        try {
            assertEquals(-10, ratio("7", 0.35).getCode());
        } finally {
            backend.down = false;
        }
    }

    @Test
    public void paperImageIsStoredAndUploaded() throws Exception {
        initBehindLicence();
        // The 4000 bytes must reach the upload's fileSize unchanged.
        byte[] image = new byte[4000];
        image[0] = (byte) 0xFF;
        List<String> paperIds = new ArrayList<>();
        int before = backend.uploads.size();
        PaperBoxModel.savePaperImage(image, new PaperBoxModel.CallbackImage() {
            @Override
            public void success(String paperId) {
                paperIds.add(paperId);
            }

            @Override
            public void fail(int code, String message) {
                paperIds.add("fail " + code);
            }
        });
        waitFor(() -> !paperIds.isEmpty());
        // The upload at index before belongs to this call. It must carry the paper id handed to
        // success, the byte count and the field name fileWhole.
        Map<String, String> upload = backend.uploads.get(before);
        assertEquals(paperIds.get(0), upload.get("lhPaperId"));
        assertEquals("4000", upload.get("fileSize"));
        assertEquals("fileWhole", upload.get("fileField"));
        assertEquals(1, new File(app.getFilesDir(), "images").list().length);
        // The saved file is closed: no descriptor of this process points at it.
        String images = new File(app.getFilesDir(), "images").getCanonicalPath();
        // Each entry of /proc/self/fd is a link to a file this process has open, and
        // getCanonicalPath follows it to the real path. This check therefore works only on Linux.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            assertFalse(descriptor.getCanonicalPath().startsWith(images));
        }
    }

    @Test
    public void rawStripFrameIsUploadedWhenAllDataIsOn() {
        initBehindLicence();
        // With all data on, getPaperResult both answers the callback and posts the raw strip
        // record.
        Config.setPaperBoxAllData(true);
        Byte[] record = StripRecords.record(7, 9000, 4500);
        int before = backend.stripRecords.size();
        List<PaperResultResp.PaperResult> results = new ArrayList<>();
        PaperBoxModel.getPaperResult("2026-12-01 08:00:00", record, new PaperBoxModel.Callback() {
            @Override
            public void success(PaperResultResp.PaperResult result) {
                results.add(result);
            }

            @Override
            public void fail(PaperResultResp.PaperResult result) {
                results.add(result);
            }
        });
        // Waits for both the callback and the recorded upload, so neither list is read while
        // empty.
        waitFor(() -> !results.isEmpty() && backend.stripRecords.size() > before);
        // The callback and the uploaded record both give 25.0. The record's c is 9000 and the
        // callback's t is 4500, matching the values passed to StripRecords.record.
        assertEquals(25.0, results.get(0).getResult(), 1e-9);
        assertEquals(4500, results.get(0).getT());
        JsonObject uploaded = backend.stripRecords.get(before);
        assertEquals(9000, uploaded.get("c").getAsLong());
        assertEquals(25.0, uploaded.get("result").getAsDouble(), 1e-9);
    }

    @Test
    public void fetalHeartRecordArrivesWithItsFile() throws Exception {
        initBehindLicence();
        File audio = new File(app.getFilesDir(), "record.wav");
        // Writing 1234 zero bytes lets the upload's fileSize be checked exactly.
        Files.write(audio.toPath(), new byte[1234]);
        TxyRecordInfo info = new TxyRecordInfo();
        info.setAudioFile(audio);
        info.setFileExtension("wav");
        info.setTitle("Evening");
        info.setAverageFhr(142);
        int before = backend.uploads.size();
        com.jalnolor.bluetoothsdk.model.TxyRecordModel.saveTxyRecordInfo(info);
        waitFor(() -> backend.uploads.size() > before);
        Map<String, String> upload = backend.uploads.get(before);
        // The upload's recordId must equal the one info holds after saving. The title and average
        // rate travel as text fields.
        assertEquals(info.getRecordId(), upload.get("recordId"));
        assertEquals("Evening", upload.get("title"));
        assertEquals("142", upload.get("averageFhr"));
        assertEquals("1234", upload.get("fileSize"));
        assertTrue(upload.get("fileName").endsWith(".wav"));
    }

    @Test
    public void downloadWritesTheServedFile() throws Exception {
        initBehindLicence();
        File target = new File(app.getFilesDir(), "firmware.bin");
        List<Boolean> outcomes = new ArrayList<>();
        BaseRetrofitClient.IDownloadEvent event = new BaseRetrofitClient.IDownloadEvent() {
            @Override
            public void success() {
                outcomes.add(true);
            }

            @Override
            public void fail() {
                outcomes.add(false);
            }
        };
        // The served file must match the copy under stubs/backend/files byte for byte; that path
        // is read relative to the working folder.
        DataManager.downLoadFileByUrl(backend.baseUrl() + "files/stripbox-20251015.bin", target.getPath(), event);
        waitFor(() -> outcomes.size() == 1);
        assertTrue(outcomes.get(0));
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/files/stripbox-20251015.bin").toPath()),
                Files.readAllBytes(target.toPath()));
        // A name the backend does not serve ends in fail, with the same target path reused.
        DataManager.downLoadFileByUrl(backend.baseUrl() + "files/none.bin", target.getPath(), event);
        waitFor(() -> outcomes.size() == 2);
        assertFalse(outcomes.get(1));
    }

    @Test
    public void repliesAreSortedByTheirCodeAndDefaults() {
        // The SDK's Gson maps an empty or "null" code to 0 and the message "(null)" to "0".
        Gson gson = RetrofitGson.buildGson();
        BaseModel blank = gson.fromJson("{\"code\":\"\",\"message\":\"(null)\"}", BaseModel.class);
        assertEquals(0, blank.getCode());
        assertEquals("0", blank.getMessage());
        assertEquals(0, gson.fromJson("{\"code\":\"null\"}", BaseModel.class).getCode());

        List<String> calls = new ArrayList<>();
        BaseCallback<BaseModel> callback = new BaseCallback<BaseModel>() {
            @Override
            public void on200Resp(BaseModel resp) {
                calls.add("200");
            }

            @Override
            public void onNon200Resp(BaseModel resp) {
                calls.add("non200 " + resp.getCode());
            }

            @Override
            public void onFailure(Throwable t) {
                calls.add("failure");
            }
        };
        // HTTP success with body code 200 goes to on200Resp, any other body code goes to
        // onNon200Resp, and an HTTP error status goes to onFailure. The call argument is null, so
        // the sorting rests on the response alone.
        callback.onResponse(null, Response.success(gson.fromJson("{\"code\":200}", BaseModel.class)));
        callback.onResponse(null, Response.success(gson.fromJson("{\"code\":500}", BaseModel.class)));
        callback.onResponse(null, Response.error(502, ResponseBody.create(MediaType.parse("text/plain"), "bad gateway")));
        assertEquals(List.of("200", "non200 500", "failure"), calls);
    }

    private PaperResultResp.PaperResult ratio(String batch, double ratio) {
        List<PaperResultResp.PaperResult> results = new ArrayList<>();
        // Every ratio query uses the same paper id and time. Success and fail feed one list, so
        // the caller gets whichever arrives and checks its code.
        PaperBoxModel.getRatioPaperResult("paper-1", batch, "2026-12-01 08:00:00", ratio, new PaperBoxModel.Callback() {
            @Override
            public void success(PaperResultResp.PaperResult result) {
                results.add(result);
            }

            @Override
            public void fail(PaperResultResp.PaperResult result) {
                results.add(result);
            }
        });
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    private static Object find(List<Object> answers, Class<?> type) {
        for (Object answer : answers) {
            if (type.isInstance(answer)) {
                return answer;
            }
        }
        // Fails the test with the missing type's name instead of a cast or index error.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ScPeripheral peripheral(int type, String version) {
        ScPeripheral peripheral = new ScPeripheral();
        peripheral.setDeviceType(type);
        peripheral.setVersion(version);
        // The MAC address ends in the type number, so the single-digit types used here each get
        // their own address.
        peripheral.setMacAddress("AA:BB:CC:00:00:0" + type);
        return peripheral;
    }

    private FirmwareResult checkFirmware(ScPeripheral peripheral, boolean mock) {
        FirmwareResult result = new FirmwareResult();
        ScPeripheralManager.getInstance().checkFirmwareVersion(peripheral, mock, result);
        // Returns once either callback has fired.
        waitFor(() -> result.failed || result.data != null);
        return result;
    }

    /**
     * Records which firmware callback fired. checkSuccess and checkFail each set one field, and
     * callers poll both.
     */
    static class FirmwareResult implements CheckFirmwareVersionListener {
        CheckFirmwareVersionResp.Data data;
        boolean failed;

        @Override
        public void checkSuccess(CheckFirmwareVersionResp.Data data) {
            this.data = data;
        }

        @Override
        public void checkFail() {
            failed = true;
        }
    }
}
