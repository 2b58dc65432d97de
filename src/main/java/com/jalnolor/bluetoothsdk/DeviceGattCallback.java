/*
 * Drives one Bluetooth LE peripheral from connection to data delivery for several device families,
 * each chosen from the advertised name: thermometer types, TXY meters and a test-card box.
 * Connecting asks for an MTU, discovers services, caches the family's characteristics and enables
 * notifications, and the descriptor-write callback then queues a firmware-version request; until a
 * hardware version is known, every other queued command waits. Commands enter an insertion-ordered
 * map through sendDeviceCommand. processNextCommand sends one at a time after a short main-thread
 * delay, and executeCommand performs the write. Each reply handler reports to the ReceiveCallback
 * and usually calls processNextCommand to move the queue on. Notifications reach per-family
 * parsers through dispatchCharacteristic; those parsers share receiveBuffer, syncIndex and
 * imageTotal for multi-packet transfers, while firmware updates run through helper objects driven
 * by write and notification callbacks.
 */
package com.jalnolor.bluetoothsdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperDetailResp;
import com.jalnolor.bluetoothsdk.http.respmodel.PaperResultResp;
import com.jalnolor.bluetoothsdk.info.PaperBoxInfo;
import com.jalnolor.bluetoothsdk.model.BleCommandData;
import com.jalnolor.bluetoothsdk.model.OadFile;
import com.jalnolor.bluetoothsdk.model.OtaFile;
import com.jalnolor.bluetoothsdk.model.PaperBoxModel;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;
import com.jalnolor.bluetoothsdk.util.AkyOtaUtil;
import com.jalnolor.bluetoothsdk.util.BleCode;
import com.jalnolor.bluetoothsdk.util.BleParam;
import com.jalnolor.bluetoothsdk.util.BleTools;
import com.jalnolor.bluetoothsdk.util.BleUtils;
import com.jalnolor.bluetoothsdk.util.BoxOtaUtil;
import com.jalnolor.bluetoothsdk.util.DateUtil;
import com.jalnolor.bluetoothsdk.util.LogUtils;
import com.jalnolor.bluetoothsdk.util.OadUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * bluetooth gatt回调
 */
public class DeviceGattCallback extends BluetoothGattCallback {

    /**
     * Characteristic handles for each supported family, filled in by discoverCharacteristics after
     * service discovery. A handle stays null when the device lacks that service or characteristic,
     * and most executeCommand branches then either skip the write or report RESULT_FAIL.
     */
    public BluetoothGattCharacteristic tempCharacteristic;
    public BluetoothGattCharacteristic ackCharacteristic;
    public BluetoothGattCharacteristic timeSyncCharacteristic;
    public BluetoothGattCharacteristic tempUnitCharacteristic;
    public BluetoothGattCharacteristic firmwareVersionCharacteristic;
    public BluetoothGattCharacteristic ewqTempCharacteristic;
    public BluetoothGattCharacteristic ewqFirmwareCharacteristic;
    public BluetoothGattCharacteristic akySendCharacteristic;
    public BluetoothGattCharacteristic akyReceiveCharacteristic;
    public BluetoothGattCharacteristic oadHeadReqCharacteristic;
    public BluetoothGattCharacteristic oadBlockReqCharacteristic;
    public BluetoothGattCharacteristic ljWriteCharacteristic;
    public BluetoothGattCharacteristic ljNotifyCharacteristic;
    public BluetoothGattCharacteristic ifeverAuthCharacteristic;
    public BluetoothGattCharacteristic ifeverVerifyCharacteristic;
    public BluetoothGattCharacteristic ifeverTempRecCharacteristic;
    public BluetoothGattCharacteristic ifeverTempCharacteristic;
    public BluetoothGattCharacteristic ifeverCommandCharacteristic;
    public BluetoothGattCharacteristic paperBoxWriteCharacteristic;
    public BluetoothGattCharacteristic paperBoxNotifyCharacteristic;
    // 消息返回的回调。
    public ReceiveCallback deviceCallback;
    // 连接状态。
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * The live GATT link. It is set only when a connection arrives with a non-empty device name,
     * and it is set back to null when the link is closed. While it is null, handleDeviceCommand
     * fails every command and getConnectState reports disconnected.
     */
    public BluetoothGatt gatt;
    public boolean celsiusUnit; // 体温单位 true:摄氏度 false:华氏度
    public String deviceAddress;
    /**
     * Must be non-empty for a connection to go ahead. It selects the device family, and for a
     * paper box a name containing "OTA" selects the updater characteristics and limits commands to
     * DEVICE_BOX_OTA.
     */
    public String deviceName = "";
    /**
     * Family from BleTools.getDeviceType(deviceName), recomputed on each connect before the MTU
     * request. Nearly every branch below switches on it, so it must be set before services are
     * discovered and notifications arrive.
     */
    public int deviceType;
    /**
     * Zero until a firmware-version reply sets it. While it is zero, sendDeviceCommand holds every
     * command except GET_FIRMWARE_VERSION. The smart-thermometer handlers also use it to pick the
     * record layout and the characteristic for unit changes.
     */
    public int hardwareVersion;
    public String firmwareVersion;
    // 待发送命令的队列。
    public LinkedHashMap<Integer, BleCommandData> pendingCommands = new LinkedHashMap<>();
    /**
     * True while a command is in flight or the queue is being held. sendDeviceCommand starts the
     * queue itself only when this is false, and processNextCommand clears it before taking the
     * next entry.
     */
    public boolean commandBusy = false;
    /**
     * May be null. From the instance only isForceOutsideSendAck is read; isPaperBoxAllData is
     * called statically on Config.
     */
    public Config config;
    /**
     * Command id last handed to handleDeviceCommand. Replies that cannot say which request they
     * answer, such as error replies, history ends and write failures, are reported against it.
     */
    public int currentCommand;
    /**
     * Parameters of currentCommand. The OTA paths read the image file path from here rather than
     * from the argument they are passed.
     */
    public BleCommandData currentCommandData;
    /**
     * Transfer helpers built when an upgrade command runs, then driven by write and notification
     * callbacks. boxOtaUtil is dropped on disconnect; the other two keep their last instance.
     */
    public AkyOtaUtil akyOtaUtil;
    public OadUtil oadUtil;
    public BoxOtaUtil boxOtaUtil;
    /**
     * ******************** for aky start *******************
     */
    public byte[] pendingPacket;
    /**
     * Byte accumulator shared by three users: AKY-4 packet reassembly, the test-card data sync and
     * the image sync. It is cleared on every connection state change and when a sync begins.
     */
    public List<Byte> receiveBuffer = new ArrayList<>();
    /**
     * ******************** for connect start *******************
     */
    public int stepIndex;
    /**
     * Both fields start at the default. requestMtuForDevice asks for a new MTU for non-box
     * families only when requestMtu has been changed away from defaultMtu.
     */
    public int defaultMtu = BleParam.DEFAULT_MTU;
    public int requestMtu = BleParam.DEFAULT_MTU;
    /**
     * Usable bytes per write: the negotiated MTU minus the 3-byte ATT header, set in onMtuChanged
     * and restored on disconnect. Data and image slices are sized as this value minus 10.
     */
    public int payloadSize = BleParam.DEFAULT_FILE_CHUNK_SIZE;
    /**
     * ******************** for paperbox start *******************
     */
    public boolean transferMode;
    /**
     * Time of the last progress report. OTA and OAD progress is reported only when more than 2 s
     * have passed, or more than 1 s once progress is above 95, so callbacks come about every two
     * seconds and slightly faster near the end.
     */
    public long lastProgressTime;
    /**
     * Total byte count of the current data or image sync, with syncIndex as the start of the next
     * slice. Paper data and images share these two fields, so only one of the two syncs can be
     * under way at a time.
     */
    public int imageTotal = 0;
    public int syncIndex = 0;
    /**
     * Only ever cleared, by flushPaperResults.
     */
    public boolean pendingSync;
    /**
     * Set by beginPaperSync and beginImageSync. While either flag is true, a new size reply only
     * re-queues the size request instead of restarting a sync over the shared buffer and indexes.
     */
    public boolean paperDataSyncing;
    public boolean imageSyncing;
    /**
     * Results collected during a test-card sync. The list is null outside a sync and is created
     * lazily by beginPaperSync, so records from several record rounds accumulate in it until
     * flushed.
     */
    public ArrayList<ScPeripheralData> paperResults;

    // 主线程的延时处理。
    public Handler handler;
    // 处理粘包
    public Runnable processBufferRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.d("自动处理下一条指令数据");
            // Runs on the handler 3 s after processReceiveBuffer cut a packet and at least 16
            // bytes remained, so the next buffered AKY-4 packet is parsed even when no new
            // notification arrives.
            processReceiveBufferOf(DeviceGattCallback.this);
        }
    };

    // 已有命令在延时等待发送。
    public boolean commandDelayed = false;
    // 等待延时发送后再处理下一条命令。
    public Runnable nextCommandRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted with a 1 s delay whenever processNextCommand is called while a command is
            // still waiting out its send delay, so the queue is polled again after that send.
            processNextCommand();
        }
    };

    /**
     * @param config        配置信息
     * @param deviceAddress 设备地址
     * @param deviceName    设备名称
     * @param callback      数据回调接口
     */
    public DeviceGattCallback(Config config, String deviceAddress, String deviceName, ReceiveCallback callback) {

        // Only stores the arguments. Device type, GATT link and handler are set later, once the
        // connection callbacks run.
        this.deviceCallback = callback;
        this.deviceAddress = deviceAddress;
        this.deviceName = deviceName;
        this.config = config;

    }

    /**
     * Parses iFever notifications. On FFF1 the first byte selects the reply: 32 carries the key to
     * verify, 33 the verification result, 17 the time-sync acknowledgement, and 36 and -70 battery
     * data. Verification success queues SYNC_TIME and the time reply queues the history start, so
     * the device walks verify, time, history, power in that order.
     */
    public final void handleIFeverData(String characterUuid, byte[] value) {
        if (characterUuid.equalsIgnoreCase(BleParam.IFEVER_TEM_TICK_FFF1_UUID)) {
            LogUtils.d("收到固件返回信息");
            byte type = value[0];
            if (type == 33) {
                byte result = value[1];
                // Result 0 means the device accepted the verification. The time sync queued here
                // is answered with type 17, which in turn requests the history.
                if (result == 0) {
                    LogUtils.d(deviceAddress + " 鉴权成功,连接成功 ");
                    LogUtils.d("==== 同步设备时间===：");
                    sendDeviceCommand(BleCommand.SYNC_TIME);
                    processNextCommand();
                } else if (result == 1) {
                    LogUtils.d(deviceAddress + " 身份验证失败 ");
                    if (null != this.gatt) {
                        this.gatt.close();
                        this.gatt.disconnect();
                        this.gatt = null;
                    }
                }
            } else if (type == 32) {
                // The device sends a key frame. The whole frame, type byte included, becomes the
                // data of the verify command written to FFF2.
                LogUtils.d(deviceAddress + " 密钥回调 ");
                BleCommandData bleCommandData = new BleCommandData();
                bleCommandData.setData(value);
                sendDeviceCommand(BleCommand.IFEVER_DEVICE_VERIFY, bleCommandData);
                processNextCommand();
            } else if (type == 17) {
                LogUtils.d(deviceAddress + " 同步时间成功 ");
                LogUtils.d("==== 准备延时获取历史数据===：");
                BleCommandData bleCommandData = new BleCommandData();
                // Value 1 goes to requestIFeverActiveHistory through the GET_DEVICE_DATA branch of
                // executeCommand, because only value 2 is treated as a history-start request
                // there.
                bleCommandData.setValue(1);
                sendDeviceCommand(BleCommand.GET_DEVICE_DATA, bleCommandData);
                processNextCommand();
            } else if (type == 36) {
                // The second byte is sent on as the battery figure, unchanged and signed, under
                // GET_DEVICE_DATA.
                byte battery = value[1];
                LogUtils.e("TAG", "电池电量 = " + battery);
                deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, "" + battery);
                processNextCommand();
            } else if (type == 17) {
                short correction = BleUtils.getShort(value, 1);
                LogUtils.e("TAG", deviceAddress + " 数据矫正成功,正在打开数据 " + correction);
                if (BleUtils.isSyncHistoryData()) {
                    BleCommandData bleCommandData = new BleCommandData();
                    bleCommandData.setValue(1);
                    sendDeviceCommand(BleCommand.GET_DEVICE_DATA, bleCommandData);
                } else {
                    sendDeviceCommand(BleCommand.GET_POWER);
                }
                processNextCommand();
            } else if (type == -70) {
                // A -70 frame carries a voltage in its last two bytes, low byte first, and the
                // voltage is bucketed into a coarse percentage. The starting value of 20 is what
                // gets reported when no bucket applies.
                int battery = 20;
                String hexStr = BleUtils.byteArrayToHexStr(value);
                if (hexStr.length() > 3) {
                    String tail = hexStr.substring(hexStr.length() - 4);
                    // 低字节在前，交换后解析电压
                    int voltage = Integer.parseInt(tail.substring(tail.length() - 2) + tail.substring(0, 2), 16);
                    LogUtils.d(tail + "   ===dataStr== " + tail.substring(tail.length() - 2) + tail.substring(0, 2));
                    LogUtils.d(voltage + " batter value : " + value[1] + " ===  " + value[2]);
                    if (voltage >= 813) {
                        battery = 100;
                    } else if (voltage >= 794) {
                        battery = 80;
                    } else if (voltage >= 784) {
                        battery = 60;
                    } else if (voltage >= 765) {
                        battery = 40;
                    } else if (voltage >= 675) {
                        battery = 20;
                    } else if (voltage <= 650 && voltage > 0) {
                        battery = 0;
                    } else if (voltage <= 0) {
                        battery = -1;
                    }
                }
                LogUtils.d("battery:" + battery);
                // Only -1, from a voltage of zero or below, is reported as failure, with empty
                // text.
                if (battery > -1) {
                    deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, battery + "");
                } else {
                    deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_FAIL, "");
                }
                processNextCommand();
            }
        } else if (characterUuid.equalsIgnoreCase(BleParam.IFEVER_TEM_TICK_FFF4_UUID)) {
            // A live reading: a short at offset 4 in tenths, so 365 becomes 36.5. Any reading of
            // 25.0 or below is replaced by 24.0. The timestamp is the phone's clock at arrival,
            // not a device time.
            double temp = BleUtils.getShort(value, 4) / 10.0;
            if (temp <= 25.0) {
                temp = 24.0;
            }
            String date = DateUtil.getDate();
            LogUtils.d(" 数据回调,温度：" + temp + " ,时间=" + date);
            List<ScPeripheralData> list = new ArrayList<>();
            list.add(new ScPeripheralData(date, temp));
            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, "");
            deviceCallback.onReceiveData(list);
            processNextCommand();
        } else if (characterUuid.equalsIgnoreCase(BleParam.IFEVER_TEM_TICK_FFF3_UUID)) {
            // BleUtils keeps the record state across frames. -1 means no records. 0 and 1 ask for
            // more with value 2, and 1 also echoes the received frame. 2 means every record is in
            // and the list is reported.
            int recState = BleUtils.parseIFeverTempRecData(value);
            if (recState == -1) {
                LogUtils.d(deviceAddress + " 0条历史数据 关闭历史数据");
                deviceCallback.onReceiveData(new ArrayList<>());
                deviceCallback.onReceiveCommandData(currentCommand, BleCommand.ResultCode.RESULT_OK, "");
                // Null data gives syncType 0, so this is sent as an active-history request with
                // value 0. GET_POWER is queued after processNextCommand has already taken the next
                // entry, so it waits for the following reply.
                sendDeviceCommand(BleCommand.GET_DEVICE_DATA, null);
                processNextCommand();
                sendDeviceCommand(BleCommand.GET_POWER);
            } else if (recState == 0) {
                LogUtils.d(deviceAddress + " 获取第一条历史数据");
                BleCommandData bleCommandData = new BleCommandData();
                bleCommandData.setValue(2);
                sendDeviceCommand(BleCommand.GET_DEVICE_DATA, bleCommandData);
                processNextCommand();
            } else if (recState == 1) {
                BleCommandData bleCommandData = new BleCommandData();
                bleCommandData.setValue(2);
                bleCommandData.setData(value);
                sendDeviceCommand(BleCommand.GET_DEVICE_DATA, bleCommandData);
                processNextCommand();
            } else if (recState == 2) {
                List<ScPeripheralData> list = new ArrayList<>();
                ArrayList<BleUtils.Data> recTemps = BleUtils.getRecTemps();
                for (int i = 0; i < recTemps.size(); i++) {
                    ScPeripheralData data = new ScPeripheralData(recTemps.get(i).getDateTime(),
                            recTemps.get(i).getData().doubleValue());
                    data.setType(1);
                    list.add(data);
                }
                if (list.isEmpty()) {
                    LogUtils.d("The ifever does not have any temperature...");
                } else {
                    // Sorted by comparing the date strings as text, so the order is the text order
                    // of getDateTime.
                    Collections.sort(list, new Comparator<ScPeripheralData>() {
                        @Override
                        public int compare(ScPeripheralData data, ScPeripheralData data1) {
                            return data.getDate().compareTo(data1.getDate());
                        }
                    });
                }
                deviceCallback.onReceiveData(list);
                deviceCallback.onReceiveCommandData(currentCommand, BleCommand.ResultCode.RESULT_OK, "");
                LogUtils.d(deviceAddress + " 数据取完，关闭历史数据 ");
                sendDeviceCommand(BleCommand.GET_DEVICE_DATA, null);
                processNextCommand();
                sendDeviceCommand(BleCommand.GET_POWER);
            }
        }
    }

    public final void handleStatusData(byte[] buf) {
        // Byte 4 gives the sub-size. For sizes 10 and 4 the whole frame is forwarded as raw bytes
        // under GET_DEVICE_DATA; size 4 also logs five one-byte fields starting at offset 12. Any
        // other size is dropped, and the queue advances in every case.
        int argSubSize = BleUtils.bytesToInt(buf, 4, 1);
        BleUtils.bytesToInt(buf, 2, 2);
        if (argSubSize == 10) {
            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, buf);
        } else if (argSubSize == 4) {
            int errorCode = BleUtils.bytesToInt(buf, 12, 1);
            int batteryVolumn = BleUtils.bytesToInt(buf, 13, 1);
            int testTime = BleUtils.bytesToInt(buf, 14, 1);
            int fanTime = BleUtils.bytesToInt(buf, 15, 1);
            int state = BleUtils.bytesToInt(buf, 16, 1);
            String statusDesc = errorCode + "," + batteryVolumn + "," + testTime + "," + fanTime + "," + state;
            LogUtils.d("获仪器当前状态：" + statusDesc);

            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, buf);
        }
        processNextCommand();
    }

    public final void handleOtaResponse(byte[] value) {
        // The first byte is read unsigned: 170 starts the transfer at part 0, 241 asks for a
        // numbered part, 242 means installing, 15 carries a text result and ends the update, and
        // 239 reports storage. Only the 241 path can finish the command and advance the queue.
        int type = BleUtils.bytesToInt(value, 0, 1);
        if (type == 170) {
            // A second byte of 1 turns on transferMode. In that mode handleWriteResult retries a
            // failed block send through handleNextBlock after 800 ms.
            transferMode = value[1] == 1;
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_PROGRESS, "0");
            boolean sendPart = boxOtaUtil.sendPart(0);
            LogUtils.d("Transfer mode:" + transferMode + " send:" + sendPart);
            lastProgressTime = System.currentTimeMillis();
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_PROGRESS, "0");
            return;
        }
        if (type == 241) {
            // The part index is two bytes at offset 1. The send is delayed 50 ms on the handler,
            // and a false return from sendPart is taken as the end of the image, which reports 100
            // and advances the queue.
            final int blockIndex = BleUtils.bytesToInt(value, 1, 2);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!getBoxOta(DeviceGattCallback.this).sendPart(blockIndex)) {
                        deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_END, "100");
                        processNextCommand();
                        return;
                    }
                    float progress = getBoxOta(DeviceGattCallback.this).getProgress();
                    // The usual progress throttle written as its negation: return while at most 2
                    // s have passed, unless more than 1 s has passed and progress is above 95.
                    if (System.currentTimeMillis() - getLastProgressTime(DeviceGattCallback.this) <= 2000L
                            && (System.currentTimeMillis() - getLastProgressTime(DeviceGattCallback.this) <= 1000L
                            || !(progress > 95.0F))) {
                        return;
                    }
                    setLastProgressTime(DeviceGattCallback.this, System.currentTimeMillis());
                    deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_PROGRESS, progress + "");
                }
            }, 50L);
            return;
        }
        if (type == 242) {
            LogUtils.d("Installing firmware");
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_PROGRESS, "100");
            return;
        }
        if (type == 15) {
            // The result text is the UTF-8 decoding of every byte after the type byte; a one-byte
            // frame gives an empty string.
            byte[] resultBytes = new byte[value.length - 1];
            for (int i = 1; i < value.length; i++) {
                resultBytes[i - 1] = value[i];
            }
            String result = new String(resultBytes, Charset.forName("UTF-8"));
            LogUtils.d("OTA result: " + result);
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_END, "100");
            return;
        }
        if (type == 239) {
            // Free space is the three-byte value at offset 1 minus the three-byte value at offset
            // 4. If they read 1048576 and 131072, the helper is given 917504. It is stored only if
            // an OTA helper already exists.
            int availableSpace = BleUtils.bytesToInt(value, 1, 3) - BleUtils.bytesToInt(value, 4, 3);
            LogUtils.d("Available space: " + availableSpace);
            if (boxOtaUtil != null) {
                boxOtaUtil.setAvailableSpace(availableSpace);
            }
        }
    }

    public final void handlePaperBoxData(byte[] buf) {
        // 试纸盒的协议
        int dataType = BleUtils.getPaperBoxDataType(buf);
        int dataLength = BleUtils.getPaperBoxDataLength(buf);
        int dataResult = BleUtils.getPaperBoxDataResult(buf);
        // 获取设备固件版本
        if (dataType == 1) {
            // Getting the version sets hardwareVersion to generation 1, which lifts the hold
            // sendDeviceCommand places on other commands. Power and device info are then queued
            // and run after the processNextCommand at the end.
            String version = BleUtils.getPaperBoxFirmVer(buf);
            firmwareVersion = version;
            hardwareVersion = BleTools.HW_GENERATION_1;
            deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, version);
            // 获取设备硬件基本信息
            PaperBoxInfo device = PaperBoxInfo.parseDeviceData(buf);
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_VERSION, BleCommand.ResultCode.RESULT_OK, (new Gson()).toJson(device));
            sendDeviceCommand(BleCommand.GET_POWER);
            sendDeviceCommand(BleCommand.GET_DEVICE_INFO);
        } else if (dataType == 2) {
            String status = dataResult + "";
            LogUtils.d("选择检测：" + status);
            deviceCallback.onReceiveCommandData(BleCommand.SET_MEASURE_RID, BleCommand.ResultCode.RESULT_OK, status);
        } else if (dataType == 4) {
            String status = dataResult + "";
            LogUtils.d("设置检测ID：" + status);
            deviceCallback.onReceiveCommandData(BleCommand.SET_MEASURE_UID, BleCommand.ResultCode.RESULT_OK, status);
        } else if (dataType == 5) {
            String status = dataResult + "";
            LogUtils.d("设置孵育时间：" + status);
            deviceCallback.onReceiveCommandData(BleCommand.SET_MEASURE_TIME, BleCommand.ResultCode.RESULT_OK, status);
        } else if (dataType == 24) {
            // Card info: react time in bytes 4-5 and card batch id in bytes 6-7. A positive id is
            // looked up through PaperBoxModel and reported from its callback, after this method
            // has already advanced the queue. An id of 0 fails at once with code 1363.
            final int reactTime = BleUtils.bytesToInt(buf, 4, 2);
            int cardBatchId = BleUtils.bytesToInt(buf, 6, 2);
            PaperDetailResp.Data detail = new PaperDetailResp.Data();
            detail.setCardBatchId(cardBatchId);
            detail.setReactTime(reactTime);
            if (cardBatchId > 0) {
                PaperBoxModel.getPaperDetail(cardBatchId, new PaperBoxModel.CallbackDetail() {
                    @Override
                    public void success(PaperDetailResp.Data data) {
                        data.setReactTime(reactTime);
                        deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_INFO, BleCommand.ResultCode.RESULT_OK, new Gson().toJson(data));
                    }

                    @Override
                    public void fail(int code, String message) {
                        deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_INFO, BleCommand.ResultCode.RESULT_FAIL, "-10");
                    }
                });
            } else {
                deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_INFO, BleCommand.ResultCode.RESULT_FAIL, "1363");
            }
        } else if (dataType == 6) {
            // Device status. A card being present (hasPaper 1) queues the card info request, and
            // the device time is always queued so its clock can be checked.
            PaperBoxInfo peripheral = PaperBoxInfo.parseData(buf);
            LogUtils.d("获仪器当前状态：" + peripheral);
            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_INFO, BleCommand.ResultCode.RESULT_OK, (new Gson()).toJson(peripheral));

            if (peripheral.getHasPaper() == 1) {
                sendDeviceCommand(BleCommand.GET_DEVICE_BOX_INFO);
            }
            sendDeviceCommand(BleCommand.GET_TIME);
        }
        // 执行开始检测
        else if (dataType == 9) {
            // Start-test reply. Result 2 is reported as OK and queues a data-size request, or the
            // version request while the version is still unknown; a running sync returns without
            // advancing. Result 1 is OK, and any other result fails with dataType*10+result, for
            // example 93.
            LogUtils.d("执行开始检测命令：" + dataResult);
            if (dataResult == 2) {
                if (!TextUtils.isEmpty(firmwareVersion)) {
                    sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
                } else {
                    sendDeviceCommand(BleCommand.GET_FIRMWARE_VERSION);
                }
                deviceCallback.onReceiveCommandData(BleCommand.DEVICE_START_TEST, BleCommand.ResultCode.RESULT_OK, dataResult + "");
                // 正在同步数据
                if (paperDataSyncing || imageSyncing) {
                    return;
                }
            } else {
                deviceCallback.onReceiveCommandData(BleCommand.DEVICE_START_TEST, dataResult == 1 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL,
                        (dataResult == 1 ? dataResult : (dataType * 10 + dataResult)) + "");
            }
        }
        // 数据同步的大小。
        else if (dataType == 16) {
            // Size reply. Length 2 with result 2 means there is nothing to sync, so the collected
            // results are delivered. Otherwise dataResult is the byte count: the sync begins, the
            // first slice is requested directly, and the queue stays held while slices are
            // outstanding.
            if (dataLength == 2 && dataResult == 2) {
                LogUtils.d("不存在需要同步的数据");
                flushPaperResults();
            } else {
                LogUtils.d("当前未同步数据的数据长度：" + dataResult);

                if (paperDataSyncing || imageSyncing) {
                    sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
                    return;
                }
                beginPaperSync(dataResult);
                boolean isSync = sendNextSyncBatch();
                deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, dataResult + "");
                if (isSync) {
                    return;
                }
            }
        }
        // 数据同步的获取试纸卡数据
        else if (dataType == 17) {
            if (dataLength == 2 && dataResult == 2) {
                LogUtils.d("不存在需要同步的数据");
                flushPaperResults();
            } else {
                // Payload bytes start at offset 4. The buf.length bound stops a short frame from
                // being over-read, so fewer than dataLength bytes may be stored.
                for (int i = 0; i < dataLength && i + 4 < buf.length; i++) {
                    receiveBuffer.add(buf[i + 4]);
                }

                // When no slice is left, the gathered bytes are parsed. The time string comes from
                // the data, and the result is computed through PaperBoxModel, which answers
                // through the callbacks below.
                boolean isSync = sendNextSyncBatch();
                if (!isSync) {
                    Byte[] objects = receiveBuffer.toArray(new Byte[0]);
                    receiveBuffer.clear();
                    // 对试纸卡数据进行解析获取结果
                    final String timeStr = BleUtils.getPaperBoxDataTimeResult(objects);

                    // Firmware at or above a fixed version string, compared as text, with more
                    // than 23 bytes of data uses the multi-line parser. Any other known version
                    // uses the single-line parser, and an empty version sends no request at all.
                    if (!TextUtils.isEmpty(firmwareVersion) && firmwareVersion.compareTo("20250920") >= 0
                            && objects.length > 23) {
                        LogUtils.d("使用多条TC线协议解析数据");
                        PaperBoxModel.getPaperResultMulLine(timeStr, objects, new PaperBoxModel.Callback() {
                            @Override
                            public void success(PaperResultResp.PaperResult result) {
                                // A lookup that ends after a lost link finds the results flushed.
                                if (paperResults == null) {
                                    return;
                                }
                                ScPeripheralData data = new ScPeripheralData(result);
                                data.setDate(timeStr);
                                paperResults.add(data);
                                // Sends the history ACK straight through handleDeviceCommand,
                                // bypassing the queue. The type 18 branch below queues the next
                                // size request, so records are fetched round after round until a
                                // size reply reports none.
                                handleDeviceCommand(BleCommand.SEND_HISTORY_DATA_ACK, null);
                            }

                            @Override
                            public void fail(PaperResultResp.PaperResult result) {
                                if (paperResults == null) {
                                    return;
                                }
                                ScPeripheralData data = new ScPeripheralData(result);
                                data.setDate(timeStr);
                                paperResults.add(data);
                                // A network failure ends the sync without acknowledging. The
                                // partial results, including this failed one, are delivered, and
                                // the queue moves on.
                                if (result.getCode() == BleCode.CODE_NET_FAIL) {
                                    flushPaperResults();
                                    processNextCommand();
                                } else {
                                    handleDeviceCommand(BleCommand.SEND_HISTORY_DATA_ACK, null);
                                }
                            }
                        });
                    } else if (!TextUtils.isEmpty(firmwareVersion)) {
                        LogUtils.d("使用单条TC线协议解析数据");
                        PaperBoxModel.getPaperResult(timeStr, objects, new PaperBoxModel.Callback() {
                            @Override
                            public void success(PaperResultResp.PaperResult result) {
                                if (paperResults == null) {
                                    return;
                                }
                                ScPeripheralData data = new ScPeripheralData(result);
                                data.setDate(timeStr);
                                paperResults.add(data);
                                handleDeviceCommand(BleCommand.SEND_HISTORY_DATA_ACK, null);
                            }

                            @Override
                            public void fail(PaperResultResp.PaperResult result) {
                                if (paperResults == null) {
                                    return;
                                }
                                ScPeripheralData data = new ScPeripheralData(result);
                                data.setDate(timeStr);
                                paperResults.add(data);
                                if (result.getCode() == BleCode.CODE_NET_FAIL) {
                                    flushPaperResults();
                                    processNextCommand();
                                } else {
                                    handleDeviceCommand(BleCommand.SEND_HISTORY_DATA_ACK, null);
                                }
                            }
                        });
                    }
                }
                // Every slice reply returns here. From this point the queue advances only from the
                // PaperBoxModel callbacks or from a later reply.
                return;
            }
        }
        // 删除检测
        else if (dataType == 18) {
            // Deletion reply. Result 1 is success; other results fail with dataType*10+result, for
            // example 183 for result 3. In both cases the data sync flag is cleared and a new size
            // request is queued to check for more records.
            LogUtils.d("删除检测：" + dataResult);
            deviceCallback.onReceiveCommandData(BleCommand.SEND_HISTORY_DATA_ACK,
                    dataResult == 1 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL,
                    (dataResult == 1 ? dataResult : (dataType * 10 + dataResult)) + "");

            paperDataSyncing = false;
            sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
        } else if (dataType == 19) {
            double batteryPercentage;
            // dataResult is mapped piecewise: above 3800 gives 100, below 3100 gives 0, 3100-3399
            // climbs to 5 and 3400-3800 climbs to 100. For example, 3600 gives 200/4*0.95+5 =
            // 52.5, reported as 52, and 3250 gives 150/3*0.05 = 2.5, reported as 2.
            if (dataResult > 3800) {
                batteryPercentage = 100.0;
            } else if (dataResult < 3100) {
                batteryPercentage = 0.0;
            } else if (dataResult < 3400) {
                // 线性插值，从0%到5%
                batteryPercentage = (dataResult - 3100) / 3.0 * 0.05;
            } else {
                // 线性插值，从5%到100%
                batteryPercentage = (dataResult - 3400) / 4.0 * 0.95 + 5.0;
            }
            String batteryStr = (int) batteryPercentage + "";
            LogUtils.d("查询当前电压：" + dataResult + " 电量：" + batteryStr);
            deviceCallback.onReceiveCommandData(BleCommand.GET_POWER, BleCommand.ResultCode.RESULT_OK, batteryStr);
        } else if (dataType == 20) {
            // 重启命令
            String status = dataResult + "";
            LogUtils.d("命令接收成功，1s 后设备自动重启：" + status);
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_REBOOT, BleCommand.ResultCode.RESULT_OK, status);
        } else if (dataType == 22) {
            String status = dataResult + "";
            LogUtils.d("设置离线：" + status);
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_OFFLINE_TEST, dataResult == 1 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL, status);
        } else if (dataType == 23) {
            // 重置数据
            String status = dataResult + "";
            LogUtils.d("重置数据：" + status);
            deviceCallback.onReceiveCommandData(BleCommand.CLEAR_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, status);
        } else if (dataType == 0) {
            // Type 0 is an error reply, so it is reported against currentCommand, whichever
            // command was sent last.
            String status = dataResult + "";
            LogUtils.d("发送的指令错误：" + status);
            deviceCallback.onReceiveCommandData(currentCommand, BleCommand.ResultCode.RESULT_FAIL, status);
        }
        // 仪器主动上报
        else if (dataType == 136) {
            // Unsolicited report. Results up to 2 are OK and higher ones fail with 1360+result.
            // Result 2 also queues a fresh status request.
            LogUtils.d("仪器主动上报指令：" + dataResult);
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_INFO_NOTIFY,
                    (dataResult <= 2 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL),
                    (dataResult <= 2 ? dataResult : (dataType * 10 + dataResult)) + "");
            if (dataResult == 2) {
                sendDeviceCommand(BleCommand.GET_DEVICE_INFO);
            }
        }
        // 同步日期
        else if (dataType == 35) {
            LogUtils.d("End of sync time");
            deviceCallback.onReceiveCommandData(BleCommand.SYNC_TIME, BleCommand.ResultCode.RESULT_OK, "");
        }
        // 获取设备的时间
        else if (dataType == 36) {
            LogUtils.d("End of get time");
            // The device clock is compared with the phone's, both taken as seconds. If the
            // absolute difference is over 60, SYNC_TIME is queued: a 90-second gap re-syncs and a
            // 30-second gap does not.
            String date = BleUtils.getPaperBoxTimeResult(buf);
            deviceCallback.onReceiveCommandData(BleCommand.GET_TIME, BleCommand.ResultCode.RESULT_OK, date);
            // 判断当前时间与设备的时间差值，超过1min则进行矫正
            long timeDiff = Math.abs(System.currentTimeMillis() / 1000 - DateUtil.getStringToDate(date));
            if (timeDiff > 60) {
                LogUtils.d("重新设置仪器时间 " + timeDiff);
                sendDeviceCommand(BleCommand.SYNC_TIME);
            }
        }
        // 试纸盒升级开始
        else if (dataType == 80) {
            LogUtils.d("start ota");
            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OK, "");
        } else if (dataType == 70) {
            // Image request reply. Result 3 fails with 703; any other result is OK and queues the
            // image size request.
            if (dataResult != 3) {
                sendDeviceCommand(BleCommand.GET_DEVICE_BOX_IMAGE_DATA);
            }
            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_IMAGE,
                    (dataResult != 3 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL),
                    (dataResult == 3 ? (dataType * 10 + dataResult) : dataResult) + "");
        }
        // 图片数据的大小。
        else if (dataType == 71) {
            // The total image length is four bytes at offset 4. Length 2 with result 2 means there
            // is no image.
            int totalLen = BleUtils.bytesToInt(buf, 4, 4);
            if (dataLength == 2 && dataResult == 2) {
                LogUtils.d("不存在需要同步的图片");
                clearImageSyncFlag();
                deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_IMAGE_DATA, BleCommand.ResultCode.RESULT_FAIL, dataType * 10 + dataResult + "");
            } else {
                LogUtils.d("当前未同步图片的数据长度：" + totalLen);
                // As with data, a size reply that arrives during any sync only re-queues the size
                // request instead of restarting over the shared buffer.
                if (paperDataSyncing || imageSyncing) {
                    sendDeviceCommand(BleCommand.GET_DEVICE_BOX_IMAGE_DATA);
                    return;
                }
                beginImageSync(totalLen);
                if (sendNextImageBatch()) {
                    return;
                }
            }
        }
        // 图片数据的获取
        else if (dataType == 72) {
            if (dataLength == 2 && (dataResult == 2 || dataResult == 3)) {
                LogUtils.d("不存在需要同步的图片数据");
                clearImageSyncFlag();
                deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_IMAGE_DATA, BleCommand.ResultCode.RESULT_FAIL, dataType * 10 + dataResult + "");
            } else {
                // Image bytes are appended from offset 4, bounded by both dataLength and the frame
                // length, as in the data slices.
                for (int i = 0; i < dataLength && i + 4 < buf.length; i++) {
                    receiveBuffer.add(buf[i + 4]);
                }

                boolean isSync = sendNextImageBatch();
                if (!isSync) {
                    //单次同步结束。
                    byte[] bytes = new byte[receiveBuffer.size()];
                    for (int i = 0; i < receiveBuffer.size(); i++) {
                        bytes[i] = receiveBuffer.get(i);
                    }
                    PaperBoxModel.savePaperImage(bytes, new PaperBoxModel.CallbackImage() {
                        @Override
                        public void success(String path) {
                            // 保存结果返回到客户端进行上报。
                            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_IMAGE_DATA, BleCommand.ResultCode.RESULT_OK, path);
                            endImageSyncOf(DeviceGattCallback.this);
                            processNextCommand();
                        }

                        @Override
                        public void fail(int i, String s) {
                            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_IMAGE_DATA, BleCommand.ResultCode.RESULT_FAIL, i + "");
                            endImageSyncOf(DeviceGattCallback.this);
                            processNextCommand();
                        }
                    });
                }
                return;
            }
        } else if (dataType == 73) {
            LogUtils.d("释放图片：" + dataResult);
            deviceCallback.onReceiveCommandData(BleCommand.CLEAR_DEVICE_BOX_IMAGE, BleCommand.ResultCode.RESULT_OK, "");
            // Releasing the image also ends any image sync.
            imageSyncing = false;
        } else if (dataType == 25) {
            LogUtils.d("设置超时：" + dataResult);
            deviceCallback.onReceiveCommandData(BleCommand.SET_DEVICE_BOX_TIMEOUT,
                    dataResult == 1 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL, (dataResult == 1 ? dataResult : (dataType * 10 + dataResult)) + "");
        }
        // 设置试纸卡ID
        else if (dataType == 69) {
            LogUtils.d("设置试纸卡ID：" + dataResult);
            deviceCallback.onReceiveCommandData(BleCommand.SET_DEVICE_BOX_CARD_ID,
                    dataResult == 1 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL, (dataResult == 1 ? dataResult : (dataType * 10 + dataResult)) + "");
        } else if (dataType == 52) {
            LogUtils.d("设置试纸卡测试线：" + dataResult);
            // Reported against currentCommand, so the result is matched to whichever command was
            // sent last.
            deviceCallback.onReceiveCommandData(currentCommand,
                    dataResult == 1 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL, (dataResult == 1 ? dataResult : (dataType * 10 + dataResult)) + "");
        } else if (dataType == 51) {
            PaperBoxInfo peripheral = PaperBoxInfo.parsePaperLine(buf);
            deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_BOX_CARD_LINE_STATUS, BleCommand.ResultCode.RESULT_OK, (new Gson()).toJson(peripheral));
        } else {
            LogUtils.d("收到指令数据：" + dataType + "," + dataLength);
        }

        // Reached by every branch that did not return early. Replies that need no further slice
        // release the queue here.
        processNextCommand();
    }

    /**
     * Requests the next slice of test-card data from syncIndex to nextIndex and returns true, or
     * returns false when no slice is left. With Config.isPaperBoxAllData() off, only one 32-byte
     * slice is fetched (clamped to the total) and the second call returns false. The request
     * bypasses the queue through handleDeviceCommand.
     */
    public final boolean sendNextSyncBatch() {
        // 检测数据同步
        if (syncIndex >= imageTotal) {
            return false;
        }
        if (!Config.isPaperBoxAllData() && syncIndex > 0) {
            return false;
        }

        int batchSize = payloadSize - 10;

        if (!Config.isPaperBoxAllData()) {
            batchSize = 32;
        }

        int nextIndex = syncIndex + batchSize;

        // The last slice is clamped to the total, and a remainder of exactly two is avoided by
        // ending this slice one byte early. With batch 245 and a total of 492: 0-245, then 245-490
        // would leave 2, so it becomes 245-489, then 489-492.
        if (nextIndex >= imageTotal) {
            nextIndex = imageTotal;
        } else if (imageTotal - nextIndex == 2) {
            nextIndex = nextIndex - 1;
        }

        LogUtils.d("同步检测数据：" + syncIndex + "-" + nextIndex);
        BleCommandData bleCommandData = new BleCommandData();
        bleCommandData.setParam1(syncIndex);
        bleCommandData.setParam2(nextIndex);
        handleDeviceCommand(BleCommand.GET_DEVICE_BOX_DATA, bleCommandData);
        // 数据切片，记录下一次的起始位置。
        syncIndex = nextIndex;
        return true;
    }

    /**
     * Resets the shared cursor and buffer for a test-card sync. An existing results list is kept,
     * so every record round in the session adds to it until flushPaperResults hands it over.
     */
    public final void beginPaperSync(int total) {
        paperDataSyncing = true;
        syncIndex = 0;
        imageTotal = total;
        receiveBuffer.clear();
        if (paperResults == null) {
            paperResults = new ArrayList<>();
        }
    }

    /**
     * The same reset for an image sync; it shares syncIndex, imageTotal and receiveBuffer with the
     * data sync.
     */
    public final void beginImageSync(int total) {
        syncIndex = 0;
        imageTotal = total;
        receiveBuffer.clear();
        imageSyncing = true;
    }

    /**
     * Image slices always use payloadSize - 10 bytes, with the same two-byte-remainder rule, and
     * the request is posted 50 ms later when a handler exists. syncIndex advances right away,
     * before the delayed request is sent.
     */
    public final boolean sendNextImageBatch() {
        if (syncIndex >= imageTotal) {
            return false;
        }
        int batchSize = payloadSize - 10;
        int nextIndex = syncIndex + batchSize;

        if (nextIndex >= imageTotal) {
            nextIndex = imageTotal;
        } else if (imageTotal - nextIndex == 2) {
            nextIndex = nextIndex - 1;
        }

        LogUtils.d("同步Image数据：" + syncIndex + "-" + nextIndex);

        final BleCommandData bleCommandData = new BleCommandData();
        bleCommandData.setParam1(syncIndex);
        bleCommandData.setParam2(nextIndex);
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleDeviceCommand(BleCommand.GET_DEVICE_BOX_IMAGE_DATA, bleCommandData);
                }
            }, 50L);
        } else {
            handleDeviceCommand(BleCommand.GET_DEVICE_BOX_IMAGE_DATA, bleCommandData);
        }
        syncIndex = nextIndex;
        return true;
    }

    public final void clearImageSyncFlag() {
        // Clears only the image flag; paperDataSyncing is cleared separately, by flushPaperResults
        // and the deletion reply.
        imageSyncing = false;
    }

    /**
     * Notification handler for the generic smart thermometer. Time-sync and unit replies finish
     * their commands, and temperature frames are gathered until BleUtils reports a complete set.
     * ACK frames go to BleUtils, which decides whether the command is finished, and the two OAD
     * characteristics drive the firmware image transfer.
     */
    public final void handleCharacteristicValue(String characterUuid, byte[] value) {

        if (BleParam.TIME_SYNC_UUID.equalsIgnoreCase(characterUuid)) {
            // 时间同步成功
            LogUtils.d("Succeeded of sync time");
            deviceCallback.onReceiveCommandData(BleCommand.SYNC_TIME, BleCommand.ResultCode.RESULT_OK, "");
            processNextCommand();

        } else if (BleParam.TEMP_UNIT_UUID.equalsIgnoreCase(characterUuid)) {
            // 体温单位返回
            LogUtils.d("End of sync unit");
            if (BleUtils.syncTempUnitSucc(value)) {
                // 同步成功
                LogUtils.d("Sync unit success");
                deviceCallback.onReceiveCommandData(BleCommand.SYNC_THERMOMETER_UNIT, BleCommand.ResultCode.RESULT_OK, "");
            } else {
                // 同步失败
                deviceCallback.onReceiveCommandData(BleCommand.SYNC_THERMOMETER_UNIT, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            processNextCommand();

        } else if (BleParam.TEMP_CHAR_UUID.equalsIgnoreCase(characterUuid)) {
            //体温返回
            List<ScPeripheralData> list = new ArrayList<>();
            int startIndex = 0;
            // Generation-1 records carry a start index, an unsigned 32-bit value at offset 1 of
            // the cached characteristic.
            if (hardwareVersion == BleTools.HW_GENERATION_1) {
                startIndex = tempCharacteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT32, 1);
            }

            // Held busy across the multi-notification transfer, so queued commands are not sent in
            // between. The queue is not advanced from this branch.
            commandBusy = true;
            boolean result = BleUtils.isTempRecComplete(hardwareVersion, value, startIndex);
            if (result) {
                ArrayList<BleUtils.Data> datas = BleUtils.getRecTemps();
                for (int i = 0; i < datas.size(); i++) {
                    ScPeripheralData data = new ScPeripheralData(
                            datas.get(i).getDateTime(), datas.get(i).getData().doubleValue());
                    list.add(data);
                }
                // The receiver's return value decides whether to acknowledge. Generation-1 devices
                // and a forced outside ACK skip the automatic SEND_TEMP_ACK; otherwise it is sent
                // directly with the record count.
                boolean received = deviceCallback.onReceiveData(list);
                deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, "");
                if (!received) {
                    LogUtils.d("Temp no received");
                    return;
                } else {
                    if (hardwareVersion == BleTools.HW_GENERATION_1 ||
                            (config != null && config.isForceOutsideSendAck())) {
                        return;
                    }

                    BleCommandData bleCommandData = new BleCommandData();
                    bleCommandData.setParam1(list.size());
                    handleDeviceCommand(BleCommand.SEND_TEMP_ACK, bleCommandData);
                    return;
                }
            }
        } else if (BleParam.ACK_CHAR_UUID.equalsIgnoreCase(characterUuid)) {
            if (BleUtils.handleACKCharResponse(hardwareVersion, value, deviceCallback)) {
                processNextCommand();
            }
        } else if (BleParam.BLE_DEVICE_INFORMATION_OAD_REQUEST_CHARACTERISTIC_UUID.equalsIgnoreCase(characterUuid)) {
            LogUtils.i("ww-----onCharacteristicChanged OAD_REQUEST!+" + BleUtils.byteArrayToHexStr(value));
            byte lowByte = (byte) (value[0] & 0xFF);
            byte aOrB = (byte) ((byte) ((value[1] << 8) & 0xFF00) | lowByte);
            int firwareImgAB = aOrB == 0 ? 0 : 1;
            LogUtils.i("ww-----onCharacteristicChanged OAD_REQUEST!######1");
            LogUtils.i("BLE_CHARACTERISTIC_WRITE BLE_DEVICE_INFORMATION_OAD_REQUEST_CHARACTERISTIC_UUID received broadcast! firwareImgAB = " + firwareImgAB);
            deviceCallback.onReceiveCommandData(BleCommand.GET_THERMOMETER_OAD_IMG_TYPE, BleCommand.ResultCode.RESULT_OK, firwareImgAB + "");
            processNextCommand();
        } else if (BleParam.BLE_DEVICE_INFORMATION_OAD_IMAGE_BLOCK_REQUEST_CHARACTERISTIC_UUID.equalsIgnoreCase(characterUuid)) {
            // Block numbers are little-endian, so bytes 0x10, 0x01 give 272. Block 0 re-requests
            // the header, and every non-zero request advances the group counter oadIndex.
            int blockNum = (value[1] & 0xFF) * 256 + (value[0] & 0xFF);
            if (blockNum != 0) {
                oadUtil.oadIndex++;
            }
            // Checks happen only at group boundaries of OadUtil.SUM blocks, or at the shortened
            // boundary after a resend. A block equal to the total ends the upgrade, a multiple of
            // SUM is a normal boundary, and anything else resets the block index to resend from
            // there.
            if (oadUtil.oadIndex != OadUtil.SUM
                    && (oadUtil.oadCountNum == 0 || oadUtil.oadIndex != OadUtil.SUM - oadUtil.oadCountNum)) {
                if (blockNum == 0) {//重传 头部
                    LogUtils.i("已经写OAD 头部第一部分!");
                    return;
                }
            } else {
                oadUtil.oadIndex = 0;
                oadUtil.oadCountNum = 0;
                if (blockNum == oadUtil.getnBlock()) {
                    LogUtils.e("ww-----onCharacteristicChanged OAD_REQUEST!###### 升级完成！");
                } else if (blockNum != 0 && blockNum % OadUtil.SUM == 0) {//正常
                    oadUtil.oadCountNum = 0;
                } else {
                    int wrongCount = blockNum % OadUtil.SUM;
                    LogUtils.e("ww-----onCharacteristicChanged OAD_REQUEST!######6 wrong co==" + wrongCount + "  "
                            + System.currentTimeMillis());
                    oadUtil.oadCountNum = wrongCount;
                    oadUtil.resetBlockIndex((short) blockNum);
                }
                // Progress is blockNum*100/total in integer math, so 250 of 1000 blocks gives 25.
                // It is reported under the usual time throttle.
                int progress = (blockNum * 100 / oadUtil.getnBlock());
                if (System.currentTimeMillis() - lastProgressTime > 2000 ||
                        (System.currentTimeMillis() - lastProgressTime > 1000 && progress > 95)) {
                    lastProgressTime = System.currentTimeMillis();
                    deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OAD_UPGRADE, BleCommand.ResultCode.RESULT_OAD_PROGRESS, progress + "");
                }
            }

        }
    }

    /**
     * Cuts one 16-byte AKY-4 packet that starts with 0x5A from receiveBuffer, dropping any bytes
     * before it, and passes it to handleAkyPacket. If 16 or more bytes remain, another pass is
     * scheduled 3 s later, and the next notification cancels that pass and processes at once. With
     * fewer than 16 bytes nothing happens.
     */
    public final void processReceiveBuffer() {
        if (receiveBuffer.size() >= 16) {
            if (handler != null) {
                handler.removeCallbacks(processBufferRunnable);
            }
            for (int i = 0; i < receiveBuffer.size(); i++) {
                int end = i + 16;
                // 以0x5A开头的16字节为一个完整的包
                if (receiveBuffer.get(i).byteValue() == 90 && end <= receiveBuffer.size()) {
                    Byte[] packetObjects = receiveBuffer.subList(i, end).toArray(new Byte[0]);
                    byte[] packet = new byte[packetObjects.length];
                    for (int j = 0; j < packetObjects.length; j++) {
                        packet[j] = packetObjects[j];
                    }
                    receiveBuffer.subList(0, end).clear();
                    boolean hasMore = receiveBuffer.size() >= 16;
                    handleAkyPacket(packet);
                    if (hasMore) {
                        if (handler == null) {
                            handler = new Handler(SdkContext.getInstance().getContext().getMainLooper());
                        }
                        handler.postDelayed(processBufferRunnable, 3000L);
                    }
                    return;
                }
                // No 0x5A is followed by a full packet, so the bytes stay buffered and the queue
                // is advanced.
                if (i + 15 >= receiveBuffer.size()) {
                    processNextCommand();
                    return;
                }
            }
        }
    }

    /**
     * Decodes one 16-byte AKY frame by its type and reports it; frames of any other length are
     * dropped. Most types finish the current command with processNextCommand. History frames (17)
     * are acknowledged one at a time and reported when complete, and type 32 makes the OTA start
     * wait on the device's power check.
     */
    public final void handleAkyPacket(byte[] value) {
        if (value.length != 16) {
            return;
        }
        int dataType = BleUtils.getAkyDataType(value);
        // Getting the version sets hardwareVersion to generation 1, which releases held commands,
        // and queues a data request.
        if (dataType == 20) {
            String version = BleUtils.getAkyFirmVer(value);
            LogUtils.d("version + " + version);
            firmwareVersion = version;
            hardwareVersion = BleTools.HW_GENERATION_1;
            deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, version);
            sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
            processNextCommand();
        } else if (dataType == 8) {
            LogUtils.d("End of bind");
            if (BleUtils.syncAkyDataSuccess(value)) {
                LogUtils.d("Sync bind success");
                deviceCallback.onReceiveCommandData(BleCommand.BIND_THERMOMETER, BleCommand.ResultCode.RESULT_OK, "");
            } else {
                LogUtils.d("Sync bind fail");
                deviceCallback.onReceiveCommandData(BleCommand.BIND_THERMOMETER, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            processNextCommand();
        } else if (dataType == 6) {
            int operateType = BleUtils.getAkyOperateType(value);
            // Operate type 0 is a query reply. Any other value is a set reply, and on success it
            // records the new unit, with 1 meaning Celsius.
            if (operateType == 0) {
                int unitData = BleUtils.syncAkyUnitData(value);
                celsiusUnit = unitData == BleCommand.ThermometerUnit.THERMOMETER_UNIT_C;
                LogUtils.d("current unit:" + (celsiusUnit ? "℃" : "℉"));
                deviceCallback.onReceiveCommandData(BleCommand.GET_THERMOMETER_UNIT, BleCommand.ResultCode.RESULT_OK, "" + unitData);
            } else {
                LogUtils.d("End of sync unit");
                if (BleUtils.syncAkyUnitSuccess(value)) {
                    celsiusUnit = operateType == 1;
                    LogUtils.d("current unit:" + (celsiusUnit ? "℃" : "℉"));
                    LogUtils.d("Sync unit success");
                    deviceCallback.onReceiveCommandData(BleCommand.SYNC_THERMOMETER_UNIT, BleCommand.ResultCode.RESULT_OK, operateType + "");
                } else {
                    LogUtils.d("Sync unit fail");
                    deviceCallback.onReceiveCommandData(BleCommand.SYNC_THERMOMETER_UNIT, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
            processNextCommand();
        } else if (dataType == 3) {
            LogUtils.d("End of sync time");
            if (BleUtils.syncAkyDataSuccess(value)) {
                LogUtils.d("Sync time success");
                deviceCallback.onReceiveCommandData(BleCommand.SYNC_TIME, BleCommand.ResultCode.RESULT_OK, "");
            } else {
                LogUtils.d("Sync time fail");
                deviceCallback.onReceiveCommandData(BleCommand.SYNC_TIME, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            processNextCommand();
        } else if (dataType == 19) {
            LogUtils.d("End of get time");
            String date = BleUtils.getAkyTimeResult(value);
            deviceCallback.onReceiveCommandData(BleCommand.GET_TIME, BleCommand.ResultCode.RESULT_OK, date);
            // 判断当前时间与设备的时间差值，超过1min则进行矫正
            long timeDiff = Math.abs(System.currentTimeMillis() / 1000L - DateUtil.getStringToDate(date));
            if (timeDiff > 60L) {
                LogUtils.d("重新设置体温计时间 " + timeDiff);
                handleDeviceCommand(BleCommand.SYNC_TIME, null);
                return;
            }
            processNextCommand();
        } else if (dataType == 37) {
            LogUtils.d("End of get measure time");
            int[] measureTime = BleUtils.getAkyMeasureTime(value);
            deviceCallback.onReceiveCommandData(BleCommand.GET_THERMOMETER_MEASURE_TIME, BleCommand.ResultCode.RESULT_OK, measureTime[0] + "_" + measureTime[1]);
            processNextCommand();
        } else if (dataType == 9) {
            LogUtils.d("End of set measure time1");
            if (BleUtils.syncAkyDataSuccess(value)) {
                LogUtils.d("set measure time1 success");
                deviceCallback.onReceiveCommandData(BleCommand.SET_THERMOMETER_MEASURE_TIME1, BleCommand.ResultCode.RESULT_OK, "");
            } else {
                LogUtils.d("set measure time1 fail");
                deviceCallback.onReceiveCommandData(BleCommand.SET_THERMOMETER_MEASURE_TIME1, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            processNextCommand();
        } else if (dataType == 34) {
            LogUtils.d("End of set measure time2");
            if (BleUtils.syncAkyDataSuccess(value)) {
                LogUtils.d("set measure time2 success");
                deviceCallback.onReceiveCommandData(BleCommand.SET_THERMOMETER_MEASURE_TIME2, BleCommand.ResultCode.RESULT_OK, "");
            } else {
                LogUtils.d("set measure time2 fail");
                deviceCallback.onReceiveCommandData(BleCommand.SET_THERMOMETER_MEASURE_TIME2, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            processNextCommand();
        } else if (dataType == 35) {
            LogUtils.d("End of set measure mode");
            if (BleUtils.syncAkyDataSuccess(value)) {
                LogUtils.d("set measure mode success");
                deviceCallback.onReceiveCommandData(BleCommand.SET_THERMOMETER_MODE, BleCommand.ResultCode.RESULT_OK, "");
            } else {
                LogUtils.d("set measure mode fail");
                deviceCallback.onReceiveCommandData(BleCommand.SET_THERMOMETER_MODE, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            processNextCommand();
        } else if (dataType == 36) {
            int mode = BleUtils.getAkyThermometerMode(value);
            int[] modeNames = BleCommand.MeasureMode.MODE_NAME;
            if (mode > 0 && mode < modeNames.length) {
                LogUtils.d("measure mode:" + SdkContext.getInstance().getString(modeNames[mode - 1]));
            }
            deviceCallback.onReceiveCommandData(BleCommand.GET_THERMOMETER_MODE, BleCommand.ResultCode.RESULT_OK, mode + "");
            processNextCommand();
        } else if (dataType == 7) {
            int batteryVolume = BleUtils.getAkyBatteryVolume(value);
            LogUtils.d("batteryVolume + " + batteryVolume);
            deviceCallback.onReceiveCommandData(BleCommand.GET_POWER, BleCommand.ResultCode.RESULT_OK, batteryVolume + "");
            processNextCommand();
        } else if (dataType == 11) {
            if (BleUtils.syncAkyDataSuccess(value)) {
                LogUtils.d("clear data success");
                deviceCallback.onReceiveCommandData(BleCommand.CLEAR_THERMOMETER_DATA, BleCommand.ResultCode.RESULT_OK, "");
            } else {
                LogUtils.d("clear data fail");
                deviceCallback.onReceiveCommandData(BleCommand.CLEAR_THERMOMETER_DATA, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            processNextCommand();
        } else if (dataType == 1) {
            LogUtils.d("The aky thermometer online data");
            List<ScPeripheralData> list = new ArrayList<>();
            ArrayList<BleUtils.Data> onlineTemps = BleUtils.getAkyOnlineTemp(value);
            for (int i = 0; i < onlineTemps.size(); i++) {
                list.add(new ScPeripheralData(onlineTemps.get(i).getDateTime(),
                        onlineTemps.get(i).getData().doubleValue()));
            }
            // The first reading goes out as a live update before the full list is offered. If the
            // receiver declines the list, no ACK is sent and the queue is not advanced.
            deviceCallback.onUpdateReceiveData(list.get(0));
            if (!deviceCallback.onReceiveData(list)) {
                LogUtils.d("The aky temp no received");
                return;
            }
            if (config == null || !config.isForceOutsideSendAck()) {
                BleCommandData bleCommandData = new BleCommandData();
                bleCommandData.setParam1(list.size());
                handleDeviceCommand(BleCommand.SEND_TEMP_ACK, bleCommandData);
                // The device does not answer the ACK, so the queue moves on here.
                processNextCommand();
            }
        } else if (dataType == 17) {
            LogUtils.d("The aky thermometer new history data");
            // Each history frame pushes the newest record as a live update. It is acknowledged
            // with its completion flag and count when a receiver is registered, and a completion
            // flag of 1 reports every record gathered so far. The queue is not advanced here.
            int recComplete = BleUtils.isAkyTempRecComplete(value);
            int dataNum = BleUtils.getAkyDataNum(value);
            BleUtils.Data newRecTemp = BleUtils.getNewRecTemp();
            if (newRecTemp != null) {
                ScPeripheralData data = new ScPeripheralData(newRecTemp.getDateTime(),
                        newRecTemp.getData().doubleValue(), 1);
                deviceCallback.onUpdateReceiveData(data);
            }
            if (deviceCallback.checkReceiver()) {
                BleCommandData bleCommandData = new BleCommandData();
                bleCommandData.setParam1(recComplete);
                bleCommandData.setParam2(dataNum);
                handleDeviceCommand(BleCommand.SEND_HISTORY_DATA_ACK, bleCommandData);
            } else {
                LogUtils.d("The aky temp no received");
            }
            if (recComplete == 1) {
                reportHistoryTemps();
            }
        } else if (dataType == 18) {
            // End of history: the records are reported, the current command finishes, and time and
            // power checks are queued.
            LogUtils.d("Sync aky thermometer history data end");
            reportHistoryTemps();
            deviceCallback.onReceiveCommandData(currentCommand, BleCommand.ResultCode.RESULT_OK, "");
            sendDeviceCommand(BleCommand.GET_TIME);
            sendDeviceCommand(BleCommand.GET_POWER);
            processNextCommand();
        } else if (dataType == 32) {
            boolean success = BleUtils.syncAkyDataSuccess(value);
            // A type 32 reply that arrives outside an OTA upgrade is only logged and leaves the
            // queue alone.
            if (currentCommand != BleCommand.THERMOMETER_OTA_UPGRADE) {
                LogUtils.d("Device OTA END " + success);
                return;
            }
            if (success) {
                LogUtils.d("The device is connected to power, start OTA upgrade");
            } else {
                LogUtils.d("Device is not connected to power");
            }
            // Only a successful power check with an image path starts the SPOTA transfer. A failed
            // check reports code 2, and a missing path reports empty text. If the image cannot be
            // loaded, AKY-4 devices are also sent the upgrade-failed command.
            if (success && currentCommandData != null
                    && !TextUtils.isEmpty(currentCommandData.getOtaImgFilepath())) {
                try {
                    this.akyOtaUtil = new AkyOtaUtil(gatt,
                            OtaFile.getByFilePath(currentCommandData.getOtaImgFilepath()));
                    this.akyOtaUtil.enableNotifications();
                    deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_START, "");
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_FAIL, "");
                    if (deviceType == BleTools.TYPE_AKY_4) {
                        sendDeviceCommand(BleCommand.THERMOMETER_OTA_UPGRADE_FAIL);
                    }
                    processNextCommand();
                }
                return;
            }
            deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_FAIL, success ? "" : "2");
            processNextCommand();
        }
    }

    /**
     * Builds the list from the records BleUtils has gathered, marks each one as history (type 1),
     * sorts them by date text and returns the receiver's answer. It returns false when there is no
     * callback, and an empty list is still delivered.
     */
    public final boolean reportHistoryTemps() {
        List<ScPeripheralData> list = new ArrayList<>();
        ArrayList<BleUtils.Data> recTemps = BleUtils.getRecTemps();
        for (int i = 0; i < recTemps.size(); i++) {
            ScPeripheralData data = new ScPeripheralData(recTemps.get(i).getDateTime(),
                    recTemps.get(i).getData().doubleValue());
            data.setType(1);
            list.add(data);
        }
        if (list.isEmpty()) {
            LogUtils.d("The aky thermometer does not have any temperature...");
        } else {
            Collections.sort(list, new Comparator<ScPeripheralData>() {
                @Override
                public int compare(ScPeripheralData data, ScPeripheralData data1) {
                    return data.getDate().compareTo(data1.getDate());
                }
            });
        }
        if (deviceCallback != null) {
            return deviceCallback.onReceiveData(list);
        }
        return false;
    }

    /**
     * Reacts to the SPOTA status byte. 16 moves on to the GPIO map write. 2 means a block was
     * accepted, so the next one is sent or the upgrade ends. Every other status fails the upgrade
     * with that status as text.
     */
    public final void handleSpotaStatus(BluetoothGattCharacteristic characteristic) {
        int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        LogUtils.d(String.format("SPOTA_SERV_STATUS notification: %#04x", status));
        if (status == 16) {
            akyOtaUtil.setSpotaGpioMap();
            return;
        }
        if (status == 2) {
            // A true return means the last block was accepted. AKY-4 devices are then told the
            // upgrade succeeded, and the queue moves on.
            if (akyOtaUtil.handleNextBlock()) {
                deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_END, "100");
                if (deviceType == BleTools.TYPE_AKY_4) {
                    sendDeviceCommand(BleCommand.THERMOMETER_OTA_UPGRADE_SUCCESS);
                }
                processNextCommand();
                return;
            }
            float progress = akyOtaUtil.getProgress();
            if (System.currentTimeMillis() - lastProgressTime > 2000L
                    || (System.currentTimeMillis() - lastProgressTime > 1000L && progress > 95.0F)) {
                lastProgressTime = System.currentTimeMillis();
                deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_PROGRESS, progress + "");
            }
            return;
        }
        deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_FAIL, status + "");
        if (deviceType == BleTools.TYPE_AKY_4) {
            sendDeviceCommand(BleCommand.THERMOMETER_OTA_UPGRADE_FAIL);
        }
        processNextCommand();
    }

    /**
     * Static accessors that the anonymous Runnables and callbacks use to reach this instance's
     * fields.
     */
    public static BoxOtaUtil getBoxOta(DeviceGattCallback obj) {
        return obj.boxOtaUtil;
    }

    public static long getLastProgressTime(DeviceGattCallback obj) {
        return obj.lastProgressTime;
    }

    public static long setLastProgressTime(DeviceGattCallback obj, long lastProgressTime) {
        return obj.lastProgressTime = lastProgressTime;
    }

    public static void endImageSyncOf(DeviceGattCallback obj) {
        obj.clearImageSyncFlag();
    }

    public static void processReceiveBufferOf(DeviceGattCallback obj) {
        obj.processReceiveBuffer();
    }

    /**
     * Sets payloadSize to the negotiated MTU minus the 3-byte ATT header, with a cap per family: a
     * paper box with MTU 517 gets 265 and with MTU 185 gets 182. A failed change keeps the
     * previous size. Service discovery starts here either way, continuing the setup chain.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        LogUtils.d("The device is onMtuChanged mtu:" + mtu + " status：" + status);
        if (BluetoothGatt.GATT_SUCCESS == status) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                payloadSize = Math.min(268, mtu) - 3;
            } else if (deviceType == BleTools.TYPE_TXY_P811) {
                payloadSize = Math.min(266, mtu) - 3;
            } else
                payloadSize = Math.min(requestMtu, mtu) - 3;
        }
        gatt.discoverServices();
    }

    /**
     * Paper boxes and P811 devices always ask for 268 and 266. Other families ask only when
     * requestMtu differs from the default; otherwise discovery starts at once, because after an
     * MTU request it is onMtuChanged that starts discovery.
     */
    public void requestMtuForDevice() {
        if (deviceType == BleTools.TYPE_PAPER_BOX) {
            gatt.requestMtu(268);
        } else if (deviceType == BleTools.TYPE_TXY_P811) {
            gatt.requestMtu(266);
        } else if (this.requestMtu != this.defaultMtu) {
            gatt.requestMtu(this.requestMtu);
        } else
            gatt.discoverServices();
    }

    /**
     * Called on disconnect to deliver data gathered before the link dropped: partial AKY history
     * when BleUtils counted any records, or the collected test-card results for a paper box.
     */
    public void resumePendingWork() {
        if (BleUtils.receiveTempNum > 0 &&
                (deviceType == BleTools.TYPE_AKY_4 || deviceType == BleTools.TYPE_AKY_3)) {
            reportHistoryTemps();
        } else if (this.paperResults != null && deviceType == BleTools.TYPE_PAPER_BOX) {
            flushPaperResults();
            clearImageSyncFlag();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Every transition records the state and clears the receive buffer. On connect, a
        // non-empty name starts the setup chain. On disconnect, pending work is delivered, the
        // queue emptied and per-link state reset. The receiver then gets the state, and a connect
        // with an empty name is reported as disconnected.
        connectionState = newState;
        // 清空接收的缓存
        receiveBuffer.clear();

        if (BluetoothProfile.STATE_CONNECTED == newState) {
            LogUtils.d("The device is connected");
            // BleUtils keeps parsing state across packets, so it is reset for each new link.
            BleUtils.reset();

            //判断设备名称是否是空的，做下保护
            if (TextUtils.isEmpty(deviceName)) {
                LogUtils.d("The deviceName is empty");
                gatt.disconnect();
                gatt.close();
                newState = BluetoothProfile.STATE_DISCONNECTED;
            } else {
                this.gatt = gatt;
                stepIndex = 0;
                deviceType = BleTools.getDeviceType(deviceName);
                // Set back to zero so the queue is held again until this link's firmware version
                // is read.
                hardwareVersion = 0;
                requestMtuForDevice();
            }

        } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
            LogUtils.d("The device has been disconnected");

            resumePendingWork();
            // Queued commands are discarded and commandBusy cleared, so a new link starts with an
            // empty, idle queue.
            pendingCommands.clear();
            commandBusy = false;

            //关闭服务
            if (null != this.gatt) {
                this.gatt.close();
                this.gatt.disconnect();
                this.gatt = null;
            } else {
                gatt.disconnect();
                gatt.close();
            }

            // Per-link transfer state goes back to defaults, including the paper-box OTA helper.
            payloadSize = BleParam.DEFAULT_FILE_CHUNK_SIZE;
            transferMode = false;
            boxOtaUtil = null;
        }
        if (null != deviceCallback) {
            deviceCallback.onConnectionStateChange(newState);
        }
    }

    /**
     * Reports disconnected whenever the link object is gone, whatever connectionState holds.
     */
    public int getConnectState() {
        if (null == gatt) {
            return BluetoothProfile.STATE_DISCONNECTED;
        } else
            return connectionState;
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        LogUtils.d("onServicesDiscovered status:" + status);
        //没有找到服务应该主动断开连接
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LogUtils.d("The device onServicesDiscovered has been " + status);

            //关闭服务
            if (null != this.gatt) {
                this.gatt.close();
                this.gatt.disconnect();
                this.gatt = null;
            }

            if (null != this.deviceCallback) {
                this.deviceCallback.onConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED);
            }
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            discoverCharacteristics(gatt);
        }
    }

    /**
     * Looks up the family's service by UUID, caches the characteristics it uses and enables
     * notifications on one of them. The resulting descriptor write continues setup in
     * onDescriptorWrite. Without the service no characteristic is set, and setup stops here.
     */
    public void discoverCharacteristics(BluetoothGatt gatt) {
        String serviceUuid = null;
        if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
            serviceUuid = BleParam.AKY_THERMOMETER_SERVICE_UUID;
        } else if (deviceType == BleTools.TYPE_LJ_TXY || deviceType == BleTools.TYPE_LJ_TXY_168) {
            serviceUuid = BleParam.TXY_LJ_SERVICE_UUID;
        } else if (deviceType == BleTools.TYPE_TXY_P811) {
            serviceUuid = BleParam.TXY_P811_SERVICE_RECEIVE_UUID;
        } else if (deviceType == BleTools.TYPE_EWQ) {
            serviceUuid = BleParam.EWQ_THERMOMETER_SERVICE_UUID;
        } else if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
            serviceUuid = BleParam.BLE_THERMOMETER_SERVICE_UUID;
        } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
            serviceUuid = BleParam.IFEVER_TEM_TICK_SERVICE_UUID;
        } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
            serviceUuid = BleParam.PAPER_BOX_SERVICE_UUID;
        }

        BluetoothGattService bluetoothGattService = null;
        if (serviceUuid != null) {
            bluetoothGattService = gatt.getService(UUID.fromString(serviceUuid));
        }

        LogUtils.i(" bluetoothGattService = " + (bluetoothGattService == null));

        if (bluetoothGattService != null) {
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                // 获取AKY温度计发送指令的characteristic
                akySendCharacteristic = bluetoothGattService.getCharacteristic(
                        UUID.fromString(BleParam.AKY_SEND_UUID));
                // 获取AKY温度计接收信息的characteristic
                akyReceiveCharacteristic = bluetoothGattService.getCharacteristic(
                        UUID.fromString(BleParam.AKY_RECEIVE_UUID));
                BleUtils.requestNotificationOrIndication(gatt, akyReceiveCharacteristic);
            } else if (deviceType == BleTools.TYPE_LJ_TXY || deviceType == BleTools.TYPE_LJ_TXY_168) {
                ljWriteCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.TXY_LJ_SEND_UUID));
                ljNotifyCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.TXY_LJ_RECEIVE_UUID));
                // 设置提醒，开始数据监听功能
                BleUtils.requestNotificationOrIndication(
                        gatt, ljNotifyCharacteristic);
            } else if (deviceType == BleTools.TYPE_TXY_P811) {
                // P811 writes and listens on the same UUID, stored in the paper-box fields.
                this.paperBoxWriteCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.TXY_P811_RECEIVE_UUID));
                this.paperBoxNotifyCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.TXY_P811_RECEIVE_UUID));
                // 设置提醒，开始数据监听功能
                BleUtils.requestNotificationOrIndication(gatt, this.paperBoxNotifyCharacteristic);
            } else if (deviceType == BleTools.TYPE_EWQ) {
                ewqFirmwareCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.EWQ_FMW_VERSION_CHAR_UUID));
                ewqTempCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.EWQ_TEMPERATURE_CHAR_UUID));
                // 设置提醒，开始数据监听功能
                BleUtils.requestNotificationOrIndication(gatt, ewqTempCharacteristic);
            } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {

                // Only the auth characteristic is enabled now. The record and live characteristics
                // are enabled one per descriptor-write callback, stepped by stepIndex.
                ifeverAuthCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.IFEVER_TEM_TICK_FFF1_UUID));
                ifeverVerifyCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.IFEVER_TEM_TICK_FFF2_UUID));
                ifeverTempRecCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.IFEVER_TEM_TICK_FFF3_UUID));
                ifeverTempCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.IFEVER_TEM_TICK_FFF4_UUID));
                ifeverCommandCharacteristic = bluetoothGattService
                        .getCharacteristic(UUID.fromString(BleParam.IFEVER_TEM_TICK_FFF5_UUID));

                // 设置提醒，开始数据监听功能
                BleUtils.requestNotificationOrIndication(gatt, ifeverAuthCharacteristic);
            } else if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                // The smart thermometer scans every service, not only the one looked up, and
                // enables four characteristics. The OAD characteristics are only cached; their
                // notifications are requested when an OAD command runs.
                Iterator<BluetoothGattService> iterator = gatt.getServices().iterator();
                while (iterator.hasNext()) {
                    BluetoothGattService next = iterator.next();

                    for (BluetoothGattCharacteristic characteristic : next.getCharacteristics()) {
                        String characterUuid = characteristic.getUuid().toString();
                        if (BleParam.TEMP_CHAR_UUID.equalsIgnoreCase(characterUuid)) {
                            tempCharacteristic = characteristic;
                            // 设置提醒，开始数据监听功能
                            BleUtils.requestNotificationOrIndication(gatt, characteristic);

                        } else if (BleParam.ACK_CHAR_UUID.equalsIgnoreCase(characterUuid)) {
                            ackCharacteristic = characteristic;
                            // 设置提醒，开始数据监听功能
                            BleUtils.requestNotificationOrIndication(gatt, characteristic);

                        } else if (BleParam.TIME_SYNC_UUID.equalsIgnoreCase(characterUuid)) {
                            timeSyncCharacteristic = characteristic;
                            // 设置提醒，开始数据监听功能
                            BleUtils.requestNotificationOrIndication(gatt, characteristic);

                        } else if (BleParam.TEMP_UNIT_UUID.equalsIgnoreCase(characterUuid)) {
                            tempUnitCharacteristic = characteristic;
                            // 设置提醒，开始数据监听功能
                            BleUtils.requestNotificationOrIndication(gatt, characteristic);

                        } else if (BleParam.FIRMWAREVERSION_CHAR_UUID.equalsIgnoreCase(characterUuid)) {

                            firmwareVersionCharacteristic = characteristic;
                        } else if (BleParam.BLE_DEVICE_INFORMATION_OAD_REQUEST_CHARACTERISTIC_UUID.equalsIgnoreCase(characteristic.getUuid().toString())) {

                            oadHeadReqCharacteristic = characteristic;
                        } else if (BleParam.BLE_DEVICE_INFORMATION_OAD_IMAGE_BLOCK_REQUEST_CHARACTERISTIC_UUID.equalsIgnoreCase(characteristic.getUuid().toString())) {

                            oadBlockReqCharacteristic = characteristic;
                        }
                    }

                }
            } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
                // A name containing "OTA" means the box runs its updater, which has separate
                // transmit and receive characteristics. Without the receive one, the OTA is
                // reported failed and the link is closed.
                if (!this.deviceName.contains("OTA")) {
                    this.paperBoxWriteCharacteristic = bluetoothGattService
                            .getCharacteristic(UUID.fromString(BleParam.PAPER_BOX_RECEIVE_UUID));
                    this.paperBoxNotifyCharacteristic = bluetoothGattService
                            .getCharacteristic(UUID.fromString(BleParam.PAPER_BOX_RECEIVE_UUID));
                    // 设置提醒，开始数据监听功能
                    BleUtils.requestNotificationOrIndication(gatt, this.paperBoxNotifyCharacteristic);
                } else {
                    this.paperBoxWriteCharacteristic = bluetoothGattService
                            .getCharacteristic(BleParam.PAPER_BOX_OTA_TX_UUID);
                    this.paperBoxNotifyCharacteristic = bluetoothGattService
                            .getCharacteristic(BleParam.PAPER_BOX_OTA_RX_UUID);
                    // 设置提醒，开始数据监听功能
                    if (paperBoxNotifyCharacteristic != null) {
                        BleUtils.requestNotification(gatt, this.paperBoxNotifyCharacteristic);
                    } else {
                        LogUtils.i(" uuid = " + bluetoothGattService.getUuid() + "服务异常");
                        if (null != deviceCallback) {
                            deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_FAIL, "");
                        }

                        if (null != this.gatt) {
                            this.gatt.close();
                            this.gatt.disconnect();
                            this.gatt = null;
                        }
                        if (null != this.deviceCallback) {
                            this.deviceCallback.onConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED);
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // Only writes to the client characteristic configuration descriptor continue setup. The
        // status is passed on, and only the iFever step counter reads it.
        String descriptorUuid = descriptor.getUuid().toString();
        if (BleParam.DESC_CCC.toString().equalsIgnoreCase(descriptorUuid)) {
            LogUtils.d("requestIndication end!");
            firstReqDeviceData(gatt, descriptor, status);
        }
    }

    /**
     * Chooses the first request once a notification is on. Usually that is GET_FIRMWARE_VERSION,
     * which starts the held queue. OTA and OAD characteristics instead start their transfer, and
     * families without a readable version report a fixed "1.0".
     */
    public void firstReqDeviceData(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
            if (oadHeadReqCharacteristic != null
                    && descriptor.getCharacteristic().getUuid().equals(oadHeadReqCharacteristic.getUuid())) {
                LogUtils.i("ww----oadHeadReqCharacteristic requestIndication 结束!");
                BleUtils.sendGetOadImgType(this.gatt, oadHeadReqCharacteristic);

            } else if (oadBlockReqCharacteristic != null
                    && descriptor.getCharacteristic().getUuid().equals(oadBlockReqCharacteristic.getUuid())) {
                LogUtils.i("ww----oadBlockReqCharacteristic requestIndication 结束!");
                oadUtil.sendOadHead();
            } else {
                // Each enabled characteristic's descriptor write ends here. The queue is keyed by
                // command id, so the repeated version requests collapse into one entry while it is
                // still queued.
                sendDeviceCommand(BleCommand.GET_FIRMWARE_VERSION);
            }
        } else if (deviceType == BleTools.TYPE_EWQ) {
            sendDeviceCommand(BleCommand.GET_FIRMWARE_VERSION);
        } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
            if (descriptor.getCharacteristic().getUuid().equals(
                    BleParam.SPOTA_SERV_STATUS_UUID)) {
                LogUtils.i("characteristic enableNotifications 结束!");
                akyOtaUtil.setSpotaMemDev(deviceName);
            } else {
                sendDeviceCommand(BleCommand.GET_FIRMWARE_VERSION);
            }
        } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
            // A successful write moves to the next step; a failed one repeats the current step.
            // Step 0 enables auth again, 1 the record characteristic, 2 the live one, and 3 sets
            // the version and queues verification.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                stepIndex++;
            }
            switch (stepIndex) {
                case 0:
                    BleUtils.requestNotification(gatt, ifeverAuthCharacteristic);
                    break;
                case 1:
                    BleUtils.requestNotification(gatt, ifeverTempRecCharacteristic);
                    break;
                case 2:
                    BleUtils.requestNotification(gatt, ifeverTempCharacteristic);
                    break;
                case 3:
                    LogUtils.d("version: " + "1.0");
                    this.firmwareVersion = "1.0";
                    this.hardwareVersion = BleTools.getDeviceHardVersion(
                            this.deviceType, "1.0");
                    this.deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, "1.0");

                    sendDeviceCommand(BleCommand.IFEVER_DEVICE_VERIFY);
                    break;
                default:
                    break;
            }
        } else if (deviceType == BleTools.TYPE_LJ_TXY || deviceType == BleTools.TYPE_LJ_TXY_168 || deviceType == BleTools.TYPE_TXY_P811) {
            LogUtils.d("version: " + "1.0");
            this.firmwareVersion = "1.0";
            this.hardwareVersion = BleTools.getDeviceHardVersion(
                    this.deviceType, "1.0");
            this.deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, "1.0");

            sendDeviceCommand(BleCommand.LJ_DEVICE_NEW_DATA);
        } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
            // Notifications are on for the updater's receive characteristic. If an OTA helper
            // already exists, the header is sent at once; otherwise the receiver is told the
            // device is ready to be given an image.
            if (descriptor.getCharacteristic().getUuid().equals(
                    BleParam.PAPER_BOX_OTA_RX_UUID)) {
                LogUtils.i("characteristic enableNotifications 结束!");
                LogUtils.d("version: " + "1.0");
                this.firmwareVersion = "1.0";
                this.hardwareVersion = BleTools.getDeviceHardVersion(
                        this.deviceType, "1.0");
                this.deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, "1.0");
                if (boxOtaUtil != null) {
                    boxOtaUtil.handleNextHeadBlock();
                    deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_START, "");
                } else {
                    deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_INIT, "");
                }
                processNextCommand();
            } else {
                sendDeviceCommand(BleCommand.GET_FIRMWARE_VERSION);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        String characterUuid = characteristic.getUuid().toString();
        // A successful write goes to handleWriteResult, which continues the block-based transfers.
        // A failure is reported against the current command; for iFever devices the same write is
        // then repeated after a 2 s sleep on the callback thread.
        int length = characteristic.getValue().length;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (currentCommand != BleCommand.THERMOMETER_OAD_UPGRADE
                    && currentCommand != BleCommand.THERMOMETER_OTA_UPGRADE
                    && currentCommand != BleCommand.DEVICE_BOX_OTA
                    && currentCommand != BleCommand.GET_DEVICE_BOX_IMAGE_DATA) {
                LogUtils.i("write succeeded");
            }
            handleWriteResult(characterUuid);
        } else {
            LogUtils.e("write failed: " + status);
            deviceCallback.onReceiveCommandData(currentCommand, BleCommand.ResultCode.RESULT_FAIL, "");
            if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Write confirmations drive three transfers. AKY SPOTA writes the GPIO map, then the patch
     * length, then data blocks until the chunk counter is -1. Smart-thermometer OAD sends the next
     * block per confirmation until the index passes the block count. Paper-box OTA sends header
     * blocks, then the current block with progress.
     */
    public void handleWriteResult(String uuid) {
        if (deviceType == BleTools.TYPE_AKY_4 || deviceType == BleTools.TYPE_AKY_3) {
            if (uuid.equalsIgnoreCase(
                    BleParam.SPOTA_GPIO_MAP_UUID.toString())) {
                akyOtaUtil.setPatchLength();
                return;
            } else if (uuid.equalsIgnoreCase(
                    BleParam.SPOTA_PATCH_LEN_UUID.toString())) {
                akyOtaUtil.handleNextBlock();
                return;
            }
            if (uuid.equalsIgnoreCase(
                    BleParam.SPOTA_PATCH_DATA_UUID.toString())) {
                // A chunk counter of -1 ends the data writes for this block; the next block is
                // started by the status notification.
                if (akyOtaUtil.getChunkCounter() != -1) {
                    akyOtaUtil.sendBlock();
                    return;
                }
            }
        } else if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
            if (BleParam.BLE_DEVICE_INFORMATION_OAD_REQUEST_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid)) {
                if (currentCommand == BleCommand.THERMOMETER_OAD_UPGRADE) {
                    // During an OAD upgrade, a confirmed header write starts the block stream; a
                    // false return fails the upgrade and advances the queue.
                    if (!oadUtil.sendNextBlock()) {
                        deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OAD_UPGRADE, BleCommand.ResultCode.RESULT_OAD_FAIL, "");
                        processNextCommand();
                    }
                }
            } else if (BleParam.BLE_DEVICE_INFORMATION_OAD_IMAGE_BLOCK_REQUEST_CHARACTERISTIC_UUID.equalsIgnoreCase(uuid)) {
                // Each confirmed block write sends the next block. Once the index passes nBlock
                // the end is reported, and a failed send fails the upgrade.
                if (oadUtil.getCurrentIndex() <= oadUtil.getnBlock()) {
                    if (!oadUtil.sendNextBlock()) {
                        deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OAD_UPGRADE, BleCommand.ResultCode.RESULT_OAD_FAIL, "");
                        processNextCommand();
                    } else {
                        if (oadUtil.getCurrentIndex() > oadUtil.getnBlock()) {
                            deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OAD_UPGRADE, BleCommand.ResultCode.RESULT_OAD_END, "100");
                        }
                    }
                }
            }
        } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
            if (uuid.equalsIgnoreCase(
                    BleParam.PAPER_BOX_OTA_TX_UUID.toString())) {
                if (boxOtaUtil != null) {
                    if (!boxOtaUtil.handleNextHeadBlock()) {
                        boolean success = boxOtaUtil.sendCurrentBlock();
                        // In transferMode, a failed block send is retried through handleNextBlock
                        // after 800 ms.
                        if (transferMode && !success) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getBoxOta(DeviceGattCallback.this).handleNextBlock();
                                }
                            }, 800);
                        }

                        if (success) {
                            float progress = boxOtaUtil.getProgress();
                            if (System.currentTimeMillis() - lastProgressTime > 2000 ||
                                    (System.currentTimeMillis() - lastProgressTime > 1000 && progress > 95)) {
                                lastProgressTime = System.currentTimeMillis();
                                deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_PROGRESS, progress + "");
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        String characterUuid = characteristic.getUuid().toString();

        byte[] readValue = characteristic.getValue();
        // A read that returns no value is reported as a firmware-version failure.
        if (readValue == null) {
            this.deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_FAIL, "");
            return;
        }

        handleReadValue(characterUuid, readValue);
    }

    /**
     * A version read sets firmwareVersion and hardwareVersion, which releases held commands. The
     * smart thermometer then queues time sync, power and data; the EWQ queues only data.
     */
    public void handleReadValue(String characterUuid, byte[] readValue) {

        if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {

            if (BleParam.FIRMWAREVERSION_CHAR_UUID
                    .equalsIgnoreCase(characterUuid)) {
                String version = BleUtils.getFirmVer(readValue);
                LogUtils.d("version: " + version);
                this.firmwareVersion = version;
                this.hardwareVersion = BleTools.getDeviceVersion(version);
                this.deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, version);

                sendDeviceCommand(BleCommand.SYNC_TIME);
                sendDeviceCommand(BleCommand.GET_POWER);
                sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
                processNextCommand();
            }

        } else if (deviceType == BleTools.TYPE_EWQ) {
            if (BleParam.EWQ_FMW_VERSION_CHAR_UUID.equalsIgnoreCase(characterUuid)) {
                String version = BleUtils.getFirmVer(readValue);
                LogUtils.d("version + " + version);
                this.firmwareVersion = version;
                this.hardwareVersion = BleTools.getDeviceVersion(version);
                this.deviceCallback.onReceiveCommandData(BleCommand.GET_FIRMWARE_VERSION, BleCommand.ResultCode.RESULT_OK, version);

                sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
                processNextCommand();
            }
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        String characterUuid = characteristic.getUuid().toString();

        byte[] value = characteristic.getValue();

        // The value is read from the characteristic at notification time and dispatched by family.
        dispatchCharacteristic(characteristic, characterUuid, value);

    }

    /**
     * Routes notifications to each family's parser. AKY-3 frames may arrive as two 8-byte halves
     * that are joined here. AKY-4 bytes are streamed into receiveBuffer and cut into packets. The
     * paper box keeps its command channel apart from its OTA channel.
     */
    public void dispatchCharacteristic(BluetoothGattCharacteristic characteristic,
                                       String characterUuid, byte[] value) {

        if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
            handleCharacteristicValue(characterUuid, value);

        } else if (deviceType == BleTools.TYPE_EWQ) {
            // 转换EWQ的数据类型
            if (BleParam.EWQ_TEMPERATURE_CHAR_UUID.equalsIgnoreCase(characterUuid)) {
                List<ScPeripheralData> list = new ArrayList<>();
                double temp = BleUtils.getEwqTemp(value);
                Date date = new Date();
                String dateString = DateUtil.getSimpleDateMeasure(date);
                ScPeripheralData data = new ScPeripheralData(dateString, temp);
                list.add(data);
                deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, "");
                deviceCallback.onReceiveData(list);

                processNextCommand();
            }

        } else if (deviceType == BleTools.TYPE_AKY_3) {
            if (BleParam.AKY_RECEIVE_UUID.equalsIgnoreCase(characterUuid)) {
                LogUtils.d("data.length:" + value.length);
                byte[] data = null;
                // An 8-byte half is held in pendingPacket. A second 8-byte half joins it only if
                // the held half starts with 0x5A; otherwise the new half replaces it. A 24-byte
                // frame starting with 0x5A keeps its first 16 bytes, and any other frame passes
                // through unchanged.
                if (pendingPacket != null
                        && pendingPacket.length == 8
                        && value.length == 8) {
                    if (pendingPacket[0] == 0x5A) {
                        byte[] newBuffer = new byte[pendingPacket.length + value.length];
                        System.arraycopy(pendingPacket, 0, newBuffer, 0,
                                pendingPacket.length);
                        System.arraycopy(value, 0, newBuffer, pendingPacket.length,
                                value.length);

                        LogUtils.d("分包data1:" + BleUtils.byteArrayToHexStr(pendingPacket));
                        LogUtils.d("分包data2:" + BleUtils.byteArrayToHexStr(value));
                        LogUtils.d("合包后data:" + BleUtils.byteArrayToHexStr(newBuffer));
                        data = newBuffer;
                    } else {
                        LogUtils.d("丢弃上次分包data:" + BleUtils.byteArrayToHexStr(pendingPacket));
                        LogUtils.d("出现分包data:" + BleUtils.byteArrayToHexStr(value));
                        pendingPacket = value;
                        return;
                    }

                } else if (value.length == 8) {
                    //数据的分包处理
                    LogUtils.d("出现分包data:" + BleUtils.byteArrayToHexStr(value));
                    pendingPacket = value;
                    return;
                } else if (value.length == 24 && value[0] == 0x5A) {
                    // 只取前16字节
                    LogUtils.d("出现分包data:" + BleUtils.byteArrayToHexStr(value));
                    byte[] newBuffer = new byte[16];
                    System.arraycopy(value, 0, newBuffer, 0, 16);
                    LogUtils.d("新包data:" + BleUtils.byteArrayToHexStr(newBuffer));
                    data = newBuffer;
                } else {
                    data = value;
                }
                // Cleared before handling, so a used half never joins the next frame.
                pendingPacket = null;

                handleAkyPacket(data);

            } else if (characterUuid.equalsIgnoreCase(BleParam.SPOTA_SERV_STATUS_UUID.toString())) {
                handleSpotaStatus(characteristic);
            }
        } else if (deviceType == BleTools.TYPE_AKY_4) {
            if (BleParam.AKY_RECEIVE_UUID.equalsIgnoreCase(characterUuid)) {
                LogUtils.d("data.length:" + value.length);
                // 把数据存储下来。
                for (int i = 0; i < value.length; i++) {
                    receiveBuffer.add(value[i]);
                }
                processReceiveBuffer();
            } else if (characterUuid.equalsIgnoreCase(BleParam.SPOTA_SERV_STATUS_UUID.toString())) {
                handleSpotaStatus(characteristic);
            }

        } else if (deviceType == BleTools.TYPE_LJ_TXY || deviceType == BleTools.TYPE_LJ_TXY_168) {
            if (BleParam.TXY_LJ_RECEIVE_UUID
                    .equalsIgnoreCase(characterUuid)) {
                this.deviceCallback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, value);
                processNextCommand();
            }
        } else if (deviceType == BleTools.TYPE_TXY_P811) {
            if (BleParam.TXY_P811_RECEIVE_UUID
                    .equalsIgnoreCase(characterUuid)) {
                handleStatusData(value);
            }
        } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
            handleIFeverData(characterUuid, value);
        } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
            if (characterUuid.equalsIgnoreCase(BleParam.PAPER_BOX_RECEIVE_UUID)) {
                handlePaperBoxData(value);
            } else if (characterUuid.equalsIgnoreCase(BleParam.PAPER_BOX_OTA_RX_UUID.toString())) {
                handleOtaResponse(value);
            }
        }

    }

    /**
     * Delivers the collected results, an empty list if there are none, clears both data-sync flags
     * and sets the list to null, which ends this round of accumulation.
     */
    public void flushPaperResults() {
        if (this.paperResults == null) {
            this.paperResults = new ArrayList<>();
        }

        pendingSync = false;
        paperDataSyncing = false;
        this.deviceCallback.onReceiveData(paperResults);
        paperResults = null;
    }

    /**
     * Takes the oldest queued command and sends it 300 ms later on the main looper, or 2 s later
     * for a paper-box firmware request, and marks it as delayed until handleDeviceCommand runs. A
     * call made during that delay only re-polls 1 s later. Without a context the command runs at
     * once, and an empty queue leaves commandBusy false.
     */
    public void processNextCommand() {

        if (commandDelayed) {
            // One poll waits at a time: a further call replaces it.
            handler.removeCallbacks(nextCommandRunnable);
            handler.postDelayed(nextCommandRunnable, 1000);
            return;
        }

        commandBusy = false;

        if (!this.pendingCommands.isEmpty()) {
            commandBusy = true;
            // The first key of the LinkedHashMap is the oldest insertion.
            final Integer command = pendingCommands.keySet().iterator().next();
            final BleCommandData commandData = pendingCommands.get(command);

            pendingCommands.remove(command);

            if (SdkContext.getInstance().getContext() == null) {
                // 直接触发下一个命令
                handleDeviceCommand(command, commandData);
                return;
            }

            if (handler == null) {
                handler = new Handler(SdkContext.getInstance().getContext().getMainLooper());
            }

            // 等待蓝牙吃下这个命令。
            commandDelayed = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleDeviceCommand(command, commandData);
                }
            }, (deviceType == BleTools.TYPE_PAPER_BOX && command.intValue() == BleCommand.GET_FIRMWARE_VERSION) ? 2000L : 300L);

        }

    }

    public int sendDeviceCommand(int command) {
        return sendDeviceCommand(command, null);
    }

    /**
     * Returns true for every command, so only the family command lists below can reject one.
     */
    public boolean isCommandSupported(int command) {
        return true;
    }

    /**
     * Queues a command and returns 0. It returns a BleCode without queuing when the link is
     * neither connected nor connecting, the family is unknown or basic, or the family's list lacks
     * the command. A paper box in updater mode accepts only DEVICE_BOX_OTA.
     */
    public int sendDeviceCommand(int command, BleCommandData commandData) {
        // 如果没有连接。
        if (connectionState != BluetoothProfile.STATE_CONNECTED &&
                connectionState != BluetoothProfile.STATE_CONNECTING) {
            LogUtils.d("Bluetooth State Error:" + connectionState);
            return BleCode.CODE_DEVICE_DISCONNECT;
        }

        if (deviceType == BleTools.TYPE_UNKNOWN || deviceType == BleTools.TYPE_BASE_THERMOMETER) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if (deviceType == BleTools.TYPE_SMART_THERMOMETER
                && !Arrays.asList(BleCommand.THERMOMETER3_BLE_COMMAND_LIST).contains(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if (deviceType == BleTools.TYPE_EWQ
                && !Arrays.asList(BleCommand.EWQ_BLE_COMMAND_LIST).contains(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if (deviceType == BleTools.TYPE_AKY_3
                && !Arrays.asList(BleCommand.AKY3_BLE_COMMAND_LIST).contains(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if (deviceType == BleTools.TYPE_AKY_4
                && !Arrays.asList(BleCommand.AKY4_BLE_COMMAND_LIST).contains(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if ((deviceType == BleTools.TYPE_LJ_TXY || deviceType == BleTools.TYPE_LJ_TXY_168)
                && !Arrays.asList(BleCommand.LJ_TXY_BLE_COMMAND_LIST).contains(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if (deviceType == BleTools.TYPE_TXY_P811
                && !Arrays.asList(BleCommand.TXY_BLE_P811_COMMAND_LIST).contains(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK
                && !Arrays.asList(BleCommand.IFEVER_BLE_COMMAND_LIST).contains(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        } else if (deviceType == BleTools.TYPE_PAPER_BOX
                && (!Arrays.asList(BleCommand.PAPER_BOX_BLE_COMMAND_LIST).contains(command)
                || (command != BleCommand.DEVICE_BOX_OTA && deviceName.contains("OTA")))) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        }

        if (!isCommandSupported(command)) {
            return BleCode.CODE_COMMAND_NOT_SUPPORT;
        }

        // A new command goes to the end. A queued one keeps its place, and its data is replaced
        // only when the queued data is non-null and differs. For example, SYNC_TIME queued twice
        // with null data stays a single entry.
        if (!this.pendingCommands.containsKey(command) ||
                (this.pendingCommands.get(command) != null &&
                        !this.pendingCommands.get(command).equals(commandData))) {
            this.pendingCommands.put(command, commandData);
        }

        // 未获取版本号前，只有获取版本号的命令可以立即发送。
        if (this.hardwareVersion == 0 && command != BleCommand.GET_FIRMWARE_VERSION) {
            commandBusy = true;
        } else if (this.hardwareVersion == 0 && command == BleCommand.GET_FIRMWARE_VERSION) {
            commandBusy = false;
        }

        // Check if there is another command waiting to be executed
        if (!commandBusy) {
            // Only an idle queue is started here. Otherwise the reply handler of the running
            // command calls processNextCommand.
            processNextCommand();
        }
        return 0;
    }

    /**
     * Marks the command as current and in flight, and clears the delay flag so later
     * processNextCommand calls take the next entry. Without a link the command fails at once.
     */
    public void handleDeviceCommand(int command, BleCommandData commandData) {

        commandBusy = true;
        commandDelayed = false;
        currentCommand = command;
        currentCommandData = commandData;

        if (null == this.gatt) {
            if (null != this.deviceCallback) {
                this.deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
            }
            return;
        }

        executeCommand(command, commandData);

    }

    /**
     * Writes one command through BleUtils on the family's characteristic. The reply arrives as a
     * notification, read or write callback, and that handler finishes the command. Branches that
     * finish locally, such as a missing characteristic or a fixed version, report right away, and
     * some of them advance the queue themselves.
     */
    public void executeCommand(int command, BleCommandData commandData) {
        if (command == BleCommand.SEND_TEMP_ACK) {
            // SEND_TEMP_ACK needs commandData; the smart thermometer passes the record count as
            // param1.
            LogUtils.d("Send temperature data ACK command " + commandData.getParam1());
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                if (ackCharacteristic != null) {
                    BleUtils.sendTempACK(gatt, ackCharacteristic, commandData.getParam1());
                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendAkyHTempACK(gatt, akySendCharacteristic);
                }
            }

        } else if (command == BleCommand.SYNC_THERMOMETER_UNIT_C) {
            LogUtils.d("Set the Celsius unit");
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                BluetoothGattCharacteristic characteristic = null;
                if (hardwareVersion == BleTools.HW_GENERATION_2) {
                    characteristic = ackCharacteristic;
                } else if (hardwareVersion == BleTools.HW_GENERATION_3) {
                    characteristic = tempUnitCharacteristic;
                } else {
                    LogUtils.i("非二、三代产品，无需设置温度单位!");
                }

                if (characteristic != null) {
                    celsiusUnit = true;
                    BleUtils.syncTempUnit(hardwareVersion, gatt, characteristic, true);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                    processNextCommand();
                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    celsiusUnit = true;
                    BleUtils.syncAkyTempUnit(gatt, akySendCharacteristic, true);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            }

        } else if (command == BleCommand.SYNC_THERMOMETER_UNIT_F) {
            LogUtils.d("Set Fahrenheit units");
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                BluetoothGattCharacteristic characteristic = null;
                if (hardwareVersion == BleTools.HW_GENERATION_2) {
                    characteristic = ackCharacteristic;
                } else if (hardwareVersion == BleTools.HW_GENERATION_3) {
                    characteristic = tempUnitCharacteristic;
                } else {
                    LogUtils.i("非二、三代产品，无需设置温度单位!");
                }

                if (characteristic != null) {
                    celsiusUnit = false;
                    BleUtils.syncTempUnit(hardwareVersion, gatt, characteristic, false);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                    processNextCommand();
                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    celsiusUnit = false;
                    BleUtils.syncAkyTempUnit(gatt, akySendCharacteristic, false);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            }

        } else if (command == BleCommand.SYNC_TIME) {
            LogUtils.d("Syn time start");
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                if (timeSyncCharacteristic != null) {
                    BleUtils.syncTime(hardwareVersion, gatt, timeSyncCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.syncAkyTime(gatt, akySendCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
                if (ifeverCommandCharacteristic != null) {
                    BleUtils.requestIFeverSyncTime(gatt, ifeverCommandCharacteristic);
                }
            } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.syncPaperBoxTime(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.GET_TIME) {
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.getAkyTime(gatt, akySendCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperBoxTime(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.GET_POWER) {
            LogUtils.d("Get power start");
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                if (ackCharacteristic != null) {
                    BleUtils.requestBatteryVolume(gatt, ackCharacteristic);

                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.requestAkyPower(gatt, akySendCharacteristic);

                }
            } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
                if (ifeverCommandCharacteristic != null) {
                    BleUtils.requestIFeverBattery(gatt, ifeverCommandCharacteristic);
                }
            } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperBoxPower(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.GET_FIRMWARE_VERSION) {
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                LogUtils.d("Get version number to start");
                if (firmwareVersionCharacteristic != null) {
                    BleUtils.requestFirmVer(gatt, firmwareVersionCharacteristic);

                }
            } else if (deviceType == BleTools.TYPE_EWQ) {
                LogUtils.d("Get EWQ version number to start");
                if (ewqFirmwareCharacteristic != null) {
                    BleUtils.requestEwqFirmVer(gatt, ewqFirmwareCharacteristic);

                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                LogUtils.d("Get AKY version number to start");
                if (akySendCharacteristic != null) {
                    BleUtils.requestAkyFirmVer(gatt, akySendCharacteristic);

                }
            } else if (deviceType == BleTools.TYPE_LJ_TXY || deviceType == BleTools.TYPE_LJ_TXY_168 || deviceType == BleTools.TYPE_TXY_P811) {
                LogUtils.d("Get Example txy version number to start");
                // Families without a version characteristic answer with a fixed "1.0" and advance
                // the queue at once.
                this.deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_OK, "1.0");
                processNextCommand();

            } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
                LogUtils.d("Get iFever tem-tick version number to start");
                this.deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_OK, "1.0");
                processNextCommand();
            } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("Get paper box version number to start");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperBoxFirmVer(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.GET_DEVICE_DATA) {
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                LogUtils.d("Get temperature data");
                if (ackCharacteristic != null) {
                    BleUtils.requestTemp(gatt, ackCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            } else if (deviceType == BleTools.TYPE_EWQ) {
                LogUtils.d("Get EWQ temperature data");
                if (ewqTempCharacteristic != null) {
                    BleUtils.requestEwqTemp(gatt, ewqTempCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                LogUtils.d("Get AKY temperature data");
                if (akySendCharacteristic != null) {
                    BleUtils.sendAkyOfflineData(gatt, akySendCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            } else if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
                LogUtils.d("Get iFever data");

                // Value 2 starts or continues the history with the optional frame; any other
                // value, 0 by default, goes to requestIFeverActiveHistory unchanged.
                int syncType = 0;
                if (commandData != null) {
                    syncType = commandData.getValue();
                }

                if (ifeverCommandCharacteristic != null) {
                    if (syncType == 2) {
                        BleUtils.requestIFeverStartHistory(gatt, ifeverCommandCharacteristic,
                                commandData != null ? commandData.getData() : null);
                    } else {
                        BleUtils.requestIFeverActiveHistory(gatt, ifeverCommandCharacteristic, syncType);
                    }
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    LogUtils.d("Get paper box data size");
                    BleUtils.requestPaperBoxDataSize(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.BIND_THERMOMETER) {
            LogUtils.d("Send temperature bind command ");
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.requestAkyBind(gatt, akySendCharacteristic);

                }
            }

        } else if (command == BleCommand.GET_THERMOMETER_UNIT) {
            LogUtils.d("Get the unit");
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    // celsiusUnit is set before the reply arrives; handleAkyPacket type 6 then
                    // overwrites it with the device's answer.
                    celsiusUnit = true;
                    BleUtils.requestAkyUnit(gatt, akySendCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            }

        } else if (command == BleCommand.SET_THERMOMETER_MODE) {
            LogUtils.d("Send set temperature mode " + commandData.getParam1());
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendSetAkyThermometerMode(gatt, akySendCharacteristic,
                            commandData.getParam1());
                }
            }
        } else if (command == BleCommand.GET_THERMOMETER_MODE) {
            LogUtils.d("Send get temperature mode ");
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendGetAkyThermometerMode(gatt, akySendCharacteristic);
                }
            }

        } else if (command == BleCommand.GET_THERMOMETER_MEASURE_TIME) {
            LogUtils.d("Send temperature get measure time command");
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendGetAkyMeasureTime(gatt, akySendCharacteristic);
                }
            }

        } else if (command == BleCommand.SET_THERMOMETER_MEASURE_TIME1) {
            LogUtils.d("Send temperature set measure time1 command " + commandData.getParam1());
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendSetAkyMeasureTime1(gatt, akySendCharacteristic,
                            commandData.getParam1());
                }
            }

        } else if (command == BleCommand.SET_THERMOMETER_MEASURE_TIME2) {
            LogUtils.d("Send temperature set measure time2 command " + commandData.getParam1());
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendSetAkyMeasureTime2(gatt, akySendCharacteristic,
                            commandData.getParam1());
                }
            }

        } else if (command == BleCommand.CLEAR_THERMOMETER_DATA) {
            LogUtils.d("Send temperature clear data command ");
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendClearAkyData(gatt, akySendCharacteristic);
                }
            } else if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                if (ackCharacteristic != null) {
                    BleUtils.sendClearData(gatt, ackCharacteristic);

                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            }

        } else if (command == BleCommand.GET_DEVICE_HISTORY_DATA) {
            LogUtils.d("Send temperature get history data command ");
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                if (ackCharacteristic != null) {
                    BleUtils.requestHistoryTemp(gatt, ackCharacteristic);
                    // Requesting history also queues a data read and advances the queue right
                    // away, without waiting for a reply.
                    sendDeviceCommand(BleCommand.GET_DEVICE_DATA);
                    processNextCommand();
                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendAkyHistoryData(gatt, akySendCharacteristic);
                }
            }

        } else if (command == BleCommand.SEND_HISTORY_DATA_ACK) {
            if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                LogUtils.d("Send history data ACK command " + commandData.getParam1());
                if (akySendCharacteristic != null) {
                    BleUtils.sendAkyHistoryTempACK(gatt, akySendCharacteristic,
                            commandData.getParam1(), commandData.getParam2());
                }
            } else if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("Send history data ACK command");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperBoxDataAck(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.SYNC_THERMOMETER_UNIT) {
            // Celsius only when data is present and param1 is the Celsius constant; null data
            // selects Fahrenheit.
            celsiusUnit = (commandData != null && commandData.getParam1() == BleCommand.ThermometerUnit.THERMOMETER_UNIT_C);
            LogUtils.d("change the device unit:" + (celsiusUnit ? "℃" : "℉"));

            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                BluetoothGattCharacteristic characteristic = null;

                if (hardwareVersion == BleTools.HW_GENERATION_2) {
                    characteristic = ackCharacteristic;
                } else if (hardwareVersion == BleTools.HW_GENERATION_3) {
                    characteristic = tempUnitCharacteristic;
                } else {
                    LogUtils.i("非二、三代产品，无需设置温度单位!");
                }

                if (characteristic != null) {
                    BleUtils.syncTempUnit(hardwareVersion, gatt, characteristic, celsiusUnit);
                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                    processNextCommand();
                }
            } else if (deviceType == BleTools.TYPE_AKY_3 || deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.syncAkyTempUnit(gatt, akySendCharacteristic,
                            celsiusUnit);
                } else {
                    deviceCallback.onReceiveCommandData(command, false, "");
                }
            }

        } else if (command == BleCommand.THERMOMETER_OTA_UPGRADE) {
            // AKY-3 starts the SPOTA transfer immediately from the image path. AKY-4 first sends
            // an upgrade time, and the device's type 32 power-check reply starts the transfer in
            // handleAkyPacket.
            LogUtils.d("Send temperature ota upgrade command time:" + commandData.getOtaTime());
            if (deviceType == BleTools.TYPE_AKY_3) {
                if (!TextUtils.isEmpty(commandData.getOtaImgFilepath())) {
                    try {
                        this.akyOtaUtil = new AkyOtaUtil(gatt, OtaFile.getByFilePath(
                                currentCommandData.getOtaImgFilepath()));
                        this.akyOtaUtil.enableNotifications();
                        this.deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_START, "");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_FAIL, "");
                        processNextCommand();
                    }
                } else {
                    deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OTA_UPGRADE, BleCommand.ResultCode.RESULT_OTA_FAIL, "");
                    processNextCommand();
                }
                return;

            } else if (deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendAkyOtaUpgradeTime(gatt,
                            akySendCharacteristic, commandData.getOtaTime());
                }
                return;
            }

        } else if (command == BleCommand.GET_THERMOMETER_OAD_IMG_TYPE) {
            LogUtils.d("Send get device img type command ");
            if (deviceType == BleTools.TYPE_SMART_THERMOMETER) {
                if (oadHeadReqCharacteristic != null) {
                    BleUtils.requestNotification(gatt, oadHeadReqCharacteristic);
                }
            }

        } else if (command == BleCommand.THERMOMETER_OAD_UPGRADE) {
            // Loads the OAD image, builds the block sender and enables block-request
            // notifications. That descriptor write makes firstReqDeviceData send the OAD header. A
            // missing path fails with -2 and a load error with -3.
            if (commandData != null && !TextUtils.isEmpty(commandData.getOadImgFilepath())) {
                try {
                    OadFile oadFile = new OadFile();
                    oadFile.loadFile(null, commandData.getOadImgFilepath(), false);
                    oadUtil = new OadUtil(
                            gatt,
                            oadHeadReqCharacteristic,
                            oadBlockReqCharacteristic,
                            oadFile);
                    BleUtils.requestNotification(gatt, oadBlockReqCharacteristic);
                    deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OAD_UPGRADE, BleCommand.ResultCode.RESULT_OAD_START, "");
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OAD_UPGRADE, BleCommand.ResultCode.RESULT_OAD_FAIL, "-3");
                    processNextCommand();
                }
            } else {
                deviceCallback.onReceiveCommandData(BleCommand.THERMOMETER_OAD_UPGRADE, BleCommand.ResultCode.RESULT_OAD_FAIL, "-2");
                processNextCommand();
            }

        } else if (command == BleCommand.IFEVER_DEVICE_VERIFY) {
            LogUtils.d("Send iFever Verify command ");
            if (deviceType == BleTools.TYPE_IFEVER_TEM_TICK) {
                if (ifeverVerifyCharacteristic != null) {
                    if (commandData != null && commandData.getData() != null) {
                        BleUtils.iFeverVerify(gatt, ifeverVerifyCharacteristic, commandData.getData());
                    } else {
                        BleUtils.iFeverVerify(gatt, ifeverVerifyCharacteristic, null);
                    }
                }
            }

        } else if (command == BleCommand.LJ_DEVICE_NEW_DATA) {
            LogUtils.d("Send lj data command ");
            if (deviceType == BleTools.TYPE_LJ_TXY || deviceType == BleTools.TYPE_LJ_TXY_168) {
                if (ljWriteCharacteristic != null) {
                    BleUtils.requestLjNewData(gatt, ljWriteCharacteristic);
                }
            }

        } else if (command == BleCommand.THERMOMETER_OTA_UPGRADE_SUCCESS) {
            if (deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendAkyOtaSuccess(gatt, akySendCharacteristic);
                }
            }

        } else if (command == BleCommand.THERMOMETER_OTA_UPGRADE_FAIL) {
            if (deviceType == BleTools.TYPE_AKY_4) {
                if (akySendCharacteristic != null) {
                    BleUtils.sendAkyOtaFail(gatt, akySendCharacteristic);
                }
            }

        } else if (command == BleCommand.GET_DEVICE_INFO) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("get device info");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperDeviceInfo(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.SET_MEASURE_RID) {
            LogUtils.d("Send set measure rid command " + commandData.getValue());
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetRid(gatt, this.paperBoxWriteCharacteristic, commandData.getValue());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.SET_MEASURE_UID) {
            LogUtils.d("Send set measure uid command " + commandData.getValue());
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetUid(gatt, this.paperBoxWriteCharacteristic, commandData.getValue());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.SET_MEASURE_TIME) {
            LogUtils.d("Send set measure time command " + commandData.getValue());
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetTime(gatt, this.paperBoxWriteCharacteristic, commandData.getValue());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.DEVICE_START_TEST) {
            LogUtils.d("device start test data");
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperStartTest(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.DEVICE_REBOOT) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("device reboot");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperReboot(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.SET_DEVICE_MODE) {
            LogUtils.d("Send set measure time command " + commandData.getValue());
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetMode(gatt, this.paperBoxWriteCharacteristic, commandData.getValue());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.CLEAR_DEVICE_DATA) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("clear device all data");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperClearAllData(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.DEVICE_OFFLINE_TEST) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("device offline mode");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperOfflineMode(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.GET_DEVICE_BOX_INFO) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("get device box info");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperBoxDeviceInfo(gatt, this.paperBoxWriteCharacteristic);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }
        } else if (command == BleCommand.GET_DEVICE_BOX_IMAGE) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("get device box image");
                if (this.paperBoxWriteCharacteristic != null) {
                    // Command byte 70 is the one the type 70 reply branch answers.
                    BleUtils.requestPaperCommand(gatt, this.paperBoxWriteCharacteristic, (byte) 70);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.DEVICE_BOX_OTA) {
            // Builds the OTA helper first. A box already in updater mode gets the header right
            // away; a normal box is asked to switch to its updater.
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                try {
                    boxOtaUtil = new BoxOtaUtil(gatt, this.paperBoxWriteCharacteristic,
                            this.paperBoxNotifyCharacteristic,
                            OtaFile.getByFilePath(currentCommandData.getOtaImgFilepath()));
                } catch (Exception e) {
                    e.printStackTrace();
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                    processNextCommand();
                    return;
                }
                if (this.deviceName.contains("OTA")) {
                    LogUtils.d("start device box ota");
                    boxOtaUtil.handleNextHeadBlock();
                    deviceCallback.onReceiveCommandData(BleCommand.DEVICE_BOX_OTA, BleCommand.ResultCode.RESULT_OTA_START, "");

                } else {
                    LogUtils.d("set device box ota mode");
                    if (this.paperBoxWriteCharacteristic != null) {
                        BleUtils.requestPaperBoxDeviceOta(gatt, this.paperBoxWriteCharacteristic);
                    } else {
                        deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                    }
                }
            }

        } else if (command == BleCommand.GET_DEVICE_BOX_IMAGE_DATA) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                if (this.paperBoxWriteCharacteristic != null) {
                    // A param2 above 0 requests the slice from param1 to param2. Without it, the
                    // image size is requested with command byte 71, which the type 71 branch
                    // handles.
                    if (commandData != null && commandData.getParam2() > 0) {
                        BleUtils.requestPaperBoxImageData(gatt, this.paperBoxWriteCharacteristic,
                                commandData.getParam1(), commandData.getParam2());
                    } else {
                        LogUtils.d("Get paper box image size");
                        BleUtils.requestPaperCommand(gatt, this.paperBoxWriteCharacteristic, (byte) 71);
                    }
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.CLEAR_DEVICE_BOX_IMAGE) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("clear device box image");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperCommand(gatt, this.paperBoxWriteCharacteristic, (byte) 73);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.SET_DEVICE_BOX_TIMEOUT) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("set device box timeout" + commandData.getParam1());
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetTimeout(gatt, this.paperBoxWriteCharacteristic,
                            commandData.getParam1());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.SET_DEVICE_BOX_CARD_ID) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("set device box card id" + commandData.getParam1() + "," + commandData.getParam2());
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetCardId(gatt, this.paperBoxWriteCharacteristic,
                            commandData.getParam1(), commandData.getParam2());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.SET_DEVICE_BOX_CARD_LINE_TEST_MODE) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("set device box card line test mode");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetCardLineTestMode(gatt, this.paperBoxWriteCharacteristic,
                            commandData.getValue(), commandData.getParam1(), commandData.getParam2());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.RESET_DEVICE_BOX_CARD_LINE) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("reset device box card line");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperSetCardLineReset(gatt, this.paperBoxWriteCharacteristic,
                            commandData.getValue(), commandData.getParam1());
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.GET_DEVICE_BOX_CARD_LINE_STATUS) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                LogUtils.d("get device box card line");
                if (this.paperBoxWriteCharacteristic != null) {
                    BleUtils.requestPaperCommand(gatt, this.paperBoxWriteCharacteristic, (byte) 51);
                } else {
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        } else if (command == BleCommand.GET_DEVICE_BOX_DATA) {
            if (deviceType == BleTools.TYPE_PAPER_BOX) {
                // A slice request without a positive end index ends the sync: the collected
                // results are flushed and the command fails.
                if (this.paperBoxWriteCharacteristic != null &&
                        commandData != null && commandData.getParam2() > 0) {
                    BleUtils.requestPaperBoxData(gatt, this.paperBoxWriteCharacteristic,
                            commandData.getParam1(), commandData.getParam2());
                } else {
                    flushPaperResults();
                    deviceCallback.onReceiveCommandData(command, BleCommand.ResultCode.RESULT_FAIL, "");
                }
            }

        }
    }

}
