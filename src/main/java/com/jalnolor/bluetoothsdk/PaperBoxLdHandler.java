/*
 * Drives a paper-strip test box over BLE by writing command maps to one characteristic and parsing
 * JSON notifications from another. discoverCharacteristics binds the two characteristics and turns
 * on notifications. firstReqDeviceData then starts a chain: the version reply (Type 3) queues a
 * history request and a clock sync. dispatchCharacteristic turns Type 4 status reports and Type 5
 * history records into callbacks and strip results in paperResults, and acknowledges records
 * through executeCommand. Notifications end with processNextCommand, except a repeated mode 102
 * report, so queued commands go out one reply at a time.
 */
package com.jalnolor.bluetoothsdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalnolor.bluetoothsdk.http.respmodel.BoxLdResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperResultResp;
import com.jalnolor.bluetoothsdk.info.PaperBoxInfo;
import com.jalnolor.bluetoothsdk.model.BleCommandData;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;
import com.jalnolor.bluetoothsdk.util.BleParam;
import com.jalnolor.bluetoothsdk.util.BleTools;
import com.jalnolor.bluetoothsdk.util.BleUtils;
import com.jalnolor.bluetoothsdk.util.DateUtil;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 测纸盒 设备UUID连接，JSON 指令通信
 */
public class PaperBoxLdHandler extends DeviceGattCallback {
    /**
     * Set to 45 when the box reports mode 5. A later history record whose timestamp is within 300
     * seconds of startCountdownTime is then marked with code 45 and a retest message.
     */
    public int countdown = 0;
    /**
     * Epoch seconds (milliseconds divided by 1000) at the mode 5 report. It is compared with
     * history record dates, which are also seconds because they are multiplied by 1000 to build a
     * Date.
     */
    public long startCountdownTime = 0;
    // Mode 102 is reported once until another mode arrives.
    public boolean paperBoxRealNotified = false;

    public PaperBoxLdHandler(Config config, String deviceAddress, String deviceName, ReceiveCallback callback) {
        super(config, deviceAddress, deviceName, callback);
        // Asks for a larger MTU because each notification is parsed as one complete JSON text, so
        // longer messages must fit in a single packet.
        this.requestMtu = 500;
    }

    @Override
    public void discoverCharacteristics(BluetoothGatt gatt) {
        // If the box's service is absent, nothing is bound here; when paperBoxWriteCharacteristic
        // is null, executeCommand answers each command with RESULT_FAIL.
        BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString(BleParam.PAPER_BOX_LD_SERVICE_UUID1));
        LogUtils.i(" bluetoothGattService = " + (bluetoothGattService == null));
        if (null == bluetoothGattService) {
            return;
        }
        paperBoxWriteCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(BleParam.PAPER_BOX_LD_SEND_UUID));
        paperBoxNotifyCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(BleParam.PAPER_BOX_LD_RECEIVE_UUID));
        // Turns on notification or indication for the receive characteristic so the box's JSON
        // replies reach dispatchCharacteristic.
        BleUtils.requestNotificationOrIndication(gatt, paperBoxNotifyCharacteristic);
    }

    @Override
    public void resumePendingWork() {
        // The only pending work here is the collected strip results, which go to
        // flushPaperResults.
        flushPaperResults();
    }

    @Override
    public boolean isCommandSupported(int command) {
        // A command is supported if it is in BleCommand.PAPER_BOX_LD_BLE_COMMAND_LIST; command is
        // autoboxed for contains.
        List<Integer> bleCommands = Arrays.asList(BleCommand.PAPER_BOX_LD_BLE_COMMAND_LIST);
        return bleCommands.contains(command);
    }

    @Override
    public void firstReqDeviceData(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The first request is the version query. Its Type 3 reply queues the history fetch and
        // the time sync, so the whole start-up sequence hangs off this call.
        sendDeviceCommand(BleCommand.GET_FIRMWARE_VERSION);
    }

    @Override
    public void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, String characteristicUUID, byte[] value) {
        // Each notification is decoded as UTF-8 JSON. Parse failures are only printed, which
        // leaves baseData null: the message is skipped, but processNextCommand still runs.
        String json = new String(value, Charset.forName("UTF-8"));
        BoxLdResp.BaseData baseData = null;
        try {
            baseData = new Gson().fromJson(json, BoxLdResp.BaseData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (baseData != null) {
            String type = baseData.getType();
            // Type 3 answers the version query and also carries the battery state.
            if (TextUtils.equals(type, "3")) {
                BoxLdResp.VersionData versionData = new Gson().fromJson(json, BoxLdResp.VersionData.class);
                firmwareVersion = versionData.getAPP();
                hardwareVersion = BleTools.HW_GENERATION_1;
                deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, firmwareVersion);
                // Battery codes map to percentages as written: "0" to 0, "1" to 5, "2" to 20, "3"
                // to 80 and "4" to 70. Any other or missing code stays 0, and the value is sent as
                // a string under GET_POWER.
                int battery = 0;
                String battState = versionData.getBATT();
                if (TextUtils.equals(battState, "0")) {
                    battery = 0;
                } else if (TextUtils.equals(battState, "1")) {
                    battery = 5;
                } else if (TextUtils.equals(battState, "2")) {
                    battery = 20;
                } else if (TextUtils.equals(battState, "3")) {
                    battery = 80;
                } else if (TextUtils.equals(battState, "4")) {
                    battery = 70;
                }
                String batteryStr = battery + "";
                LogUtils.d("查询当前状态：" + battState + " 电量：" + batteryStr);
                deviceCallback.onReceiveCommandData(BleCommand.GET_POWER, BleCommand.ResultCode.RESULT_OK, batteryStr);

                // Both commands are queued after the version reply, so history sync and clock sync
                // follow the connection without a caller asking.
                sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
                sendDeviceCommand(BleCommand.SYNC_TIME);
            } else if (TextUtils.equals(type, "4")) {
                BoxLdResp.StateData stateData = new Gson().fromJson(json, BoxLdResp.StateData.class);
                String mode = stateData.getMode();
                if (!TextUtils.equals(mode, "102")) {
                    LogUtils.d("获仪器当前状态：" + json);
                }
                // Mode 105 carries one live test result. paperResults is reset so that only this
                // result is flushed.
                if (TextUtils.equals(mode, "105")) {
                    //测试数据
                    if (paperResults == null) {
                        paperResults = new ArrayList<>();
                    } else {
                        paperResults.clear();
                    }
                    String item = stateData.getItem();
                    // Items map to flags: exactly "LH" gives 4, an item containing "HCG" gives 5,
                    // and one containing "FSH" gives 6. Anything else stays 0 and adds no result,
                    // though the flush still happens.
                    int stripFlag = 0;
                    if (TextUtils.equals(item, "LH")) {
                        stripFlag = 4;
                    } else if (item.contains("HCG")) {
                        stripFlag = 5;
                    } else if (item.contains("FSH")) {
                        stripFlag = 6;
                    }
                    if (stripFlag != 0) {
                        PaperResultResp.PaperResult paperResult = new PaperResultResp.PaperResult();
                        paperResult.setResult(Double.valueOf(stateData.getResult()));
                        paperResult.setStripFlag(stripFlag);
                        // Each result gets a fresh random UUID as its paper id, so the same
                        // reading parsed twice yields two distinct ids.
                        paperResult.setPaperId(UUID.randomUUID().toString());
                        ScPeripheralData scPeripheralData = new ScPeripheralData(paperResult);
                        // The value from getStringToDate is treated as epoch seconds and scaled to
                        // milliseconds for Date.
                        Date date = new Date(DateUtil.getStringToDate(stateData.getDate()) * 1000L);
                        scPeripheralData.setDate(DateUtil.getSimpleDateMeasure(date));
                        paperResults.add(scPeripheralData);
                    }

                    flushPaperResults();
                } else {
                    // Modes 1 to 5 count as measuring and are reported with RESULT_FAIL; every
                    // other mode gets RESULT_OK. The payload joins type and mode, so type "4" with
                    // mode "3" gives "43".
                    boolean isMeasureStage = TextUtils.equals(mode, "1") || TextUtils.equals(mode, "2") || TextUtils.equals(mode, "3") || TextUtils.equals(mode, "4") || TextUtils.equals(mode, "5");
                    if (TextUtils.equals(mode, "102")) {
                        // Only the first 102 in a run is reported, together with a PaperBoxInfo
                        // whose last two arguments both carry the countdown (0 if absent). The
                        // flag clears on any other mode except 105. Since 102 is not a measuring
                        // mode, this notify is always RESULT_OK.
                        if (!paperBoxRealNotified) {
                            paperBoxRealNotified = true;
                            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_INFO_NOTIFY, isMeasureStage ? BleCommand.ResultCode.RESULT_FAIL : BleCommand.ResultCode.RESULT_OK, type + mode + "");
                            int downTime = TextUtils.isEmpty(stateData.getCountdown()) ? 0 : Integer.valueOf(stateData.getCountdown());
                            PaperBoxInfo paperBoxInfo = new PaperBoxInfo(1, 0, 1, 1, downTime, downTime);
                            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_INFO, BleCommand.ResultCode.RESULT_OK, new Gson().toJson(paperBoxInfo));
                        } else {
                            // A repeated 102 report returns here, which skips both the Param
                            // acknowledgement and processNextCommand.
                            return;
                        }
                    } else {
                        paperBoxRealNotified = false;
                        deviceCallback.onReceiveCommandData(BleCommand.DEVICE_INFO_NOTIFY, isMeasureStage ? BleCommand.ResultCode.RESULT_FAIL : BleCommand.ResultCode.RESULT_OK, type + mode + "");
                    }
                    // Mode 5 arms the 45 window and requests history; the records that come back
                    // are checked against startCountdownTime.
                    if (TextUtils.equals(mode, "5")) {
                        countdown = 45;
                        startCountdownTime = System.currentTimeMillis() / 1000;
                        sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
                    }
                }
                // A non-empty Param in a status report is echoed back as a Type 1 acknowledgement
                // through handleDeviceCommand.
                if (!TextUtils.isEmpty(stateData.getParam())) {
                    BleCommandData bleCommandData = new BleCommandData();
                    bleCommandData.setBoxParam(stateData.getParam());
                    handleDeviceCommand(BleCommand.SEND_HISTORY_DATA_ACK, bleCommandData);
                }
            } else if (TextUtils.equals(type, "5")) {
                // Type 5 is one history record, numbered Cur out of Max; Max 0 means the box has
                // no records.
                BoxLdResp.HistoryData historyData = new Gson().fromJson(json, BoxLdResp.HistoryData.class);
                LogUtils.d("历史数据：" + json);
                if (historyData.getMax() > 0) {
                    String item = historyData.getItem();
                    int stripFlag = 0;
                    if (TextUtils.equals(item, "LH")) {
                        stripFlag = 4;
                    } else if (item.contains("HCG")) {
                        stripFlag = 5;
                    } else if (item.contains("FSH")) {
                        stripFlag = 6;
                    }
                    // date is in seconds. It is compared with startCountdownTime and multiplied by
                    // 1000 for the Date.
                    long date = DateUtil.getStringToDate(historyData.getDate());
                    if (stripFlag != 0) {
                        PaperResultResp.PaperResult paperResult = new PaperResultResp.PaperResult();
                        paperResult.setResult(Double.valueOf(historyData.getResult()));
                        paperResult.setStripFlag(stripFlag);
                        paperResult.setPaperId(UUID.randomUUID().toString());
                        // Example: mode 5 arrives at 1000 s and a record is dated 1200 s. They
                        // differ by 200, which is at most 300, so the record gets code 45 and the
                        // retest message. A record dated 1400 s would stay plain.
                        if (countdown == 45 && Math.abs(date - startCountdownTime) <= 300) {
                            paperResult.setCode(countdown);
                            paperResult.setMessage("未检测到有效值，请重新测试！");
                        }
                        ScPeripheralData scPeripheralData = new ScPeripheralData(paperResult);
                        scPeripheralData.setDate(DateUtil.getSimpleDateMeasure(new Date(date * 1000L)));
                        // paperResults must already exist here; executeCommand creates it when the
                        // GET_DEVICE_DATA request is written.
                        paperResults.add(scPeripheralData);
                    }
                }
                // Every record is acknowledged with its Param, even when Max is 0 or the item maps
                // to no flag.
                BleCommandData bleCommandData = new BleCommandData();
                bleCommandData.setBoxParam(historyData.getParam());
                handleDeviceCommand(BleCommand.SEND_HISTORY_DATA_ACK, bleCommandData);
                // The batch is flushed when the box reports no records, or when it reports the
                // last one (Cur equal to Max, e.g. 3 of 3).
                if (historyData.getMax() == 0 || historyData.getCur() == historyData.getMax()) {
                    flushPaperResults();
                }
            }
        }
        // Advancing the command queue here ties each write to the arrival of a reply.
        processNextCommand();
    }

    @Override
    public void executeCommand(int command, BleCommandData commandData) {
        // Without the write characteristic, the caller gets RESULT_FAIL with an empty payload and
        // the queue is not advanced by this method.
        if (paperBoxWriteCharacteristic == null) {
            deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
            return;
        }
        // Each command becomes a map with a Type field and sometimes Date or Param, which
        // requestCommandData writes to the box.
        HashMap<String, String> paperCommandMap = new HashMap<>();
        switch (command) {
            case BleCommand.GET_FIRMWARE_VERSION:
            // Firmware version and power share Type 3 because one reply carries both.
            case BleCommand.GET_POWER:
                paperCommandMap.put("Type", "3");
                break;
            case BleCommand.SYNC_TIME:
                paperCommandMap.put("Type", "2");
                paperCommandMap.put("Date", DateUtil.getBoxDate());
                paperCommandMap.put("Param", "2");
                break;
            case BleCommand.GET_DEVICE_INFO:
            case BleCommand.GET_DEVICE_BOX_INFO:
                paperCommandMap.put("Type", "105");
                break;
            case BleCommand.GET_DEVICE_DATA:
                // While paperDataSyncing is set, a second history request is blocked. A blocked
                // request leaves the map empty and only advances the queue.
                if (!paperDataSyncing) {
                    paperDataSyncing = true;
                    paperResults = new ArrayList<>();
                    paperCommandMap.put("Type", "5");
                }
                break;
            case BleCommand.CLEAR_DEVICE_DATA:
                paperCommandMap.put("Type", "107");
                break;
            case BleCommand.SEND_HISTORY_DATA_ACK:
                String boxParam = commandData.getBoxParam();
                // An empty Param produces no write, so the queue moves on without an
                // acknowledgement.
                if (!TextUtils.isEmpty(boxParam)) {
                    paperCommandMap.put("Type", "1");
                    paperCommandMap.put("Param", boxParam);
                }
                break;
        }
        // A command that built no fields, including any command not listed above, writes nothing
        // and advances the queue at once.
        if (!paperCommandMap.isEmpty()) {
            BleUtils.requestCommandData(gatt, paperBoxWriteCharacteristic, paperCommandMap);
        } else {
            processNextCommand();
        }
    }

}
