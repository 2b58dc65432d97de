/*
 * Static encoders and decoders for several device families, all sending through write, which logs,
 * sets the value and starts writeCharacteristic. The frame builders sendAky, sendPaper and
 * withHead wrap parameters with a header, and some with a checksum. The record parsers
 * isTempRecComplete, isAkyTempRecComplete and parseIFeverTempRecData add to one static collection
 * that getRecTemps drains and reset clears. Because that state is static, every caller in the
 * process shares one collection, so a new connection calls reset before records arrive.
 */
package com.jalnolor.bluetoothsdk.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.google.gson.Gson;
import com.jalnolor.bluetoothsdk.BleCommand;
import com.jalnolor.bluetoothsdk.ReceiveCallback;
import com.jalnolor.bluetoothsdk.model.ScPeripheralData;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Encoders and decoders of each device family's frames. Dates in frames are six bytes: year - 2000,
 * month, day, hour, minute, second.
 */
public class BleUtils {

    /**
     * Records collected since the last getRecTemps.
     */
    public static int receiveTempNum = 0;
    /**
     * Replaced rather than cleared by getRecTemps, so a list already handed out is never touched
     * by later records.
     */
    private static ArrayList<Data> recTemps = new ArrayList<>();
    /**
     * The last record added. It survives getRecTemps and is cleared only by reset.
     */
    private static Data newRecTemp;
    /**
     * Start index of the generation 1 transfer in progress; -1 before the first one.
     */
    private static long lastStartIndex = -1;
    /**
     * Set only by requestIFeverActiveHistory, from its syncType.
     */
    private static boolean syncHistoryData = false;

    /**
     * One reading: its date text and its value.
     */
    public static class Data {
        private final String dateTime;
        /**
         * Every caller in this class stores a double here.
         */
        private final Number data;

        public Data(String dateTime, Number data) {
            this.dateTime = dateTime;
            this.data = data;
        }

        public String getDateTime() {
            return dateTime;
        }

        public Number getData() {
            return data;
        }
    }

    // ******************** helpers ********************

    /**
     * Big-endian unsigned value of len bytes from start.
     */
    public static int bytesToInt(byte[] b, int start, int len) {
        // Example: bytes 0x01 0x02 give 258. With len 4 and a first byte of 0x80 or more, the int
        // turns negative.
        int value = 0;
        for (int i = start; i < start + len; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    public static int bytesToInt(Byte[] b, int start, int len) {
        // Keeps the low 32 bits of the long value.
        return (int) bytesToLong(b, start, len);
    }

    /**
     * Unsigned range 0 to 255, so (byte) 0xFC gives 252.
     */
    public static int bytesToInt(byte b) {
        return b & 0xFF;
    }

    public static long bytesToLong(Byte[] b, int start, int len) {
        long value = 0;
        for (int i = start; i < start + len; i++) {
            // Unboxing each Byte throws NullPointerException on a null element.
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    /**
     * Hex with a space between bytes, e.g. "FC 11 00 1B".
     */
    public static String byte2hex(byte[] b) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // A separator goes before every byte except the first, so an empty array gives "".
            if (i > 0) {
                builder.append(' ');
            }
            // The mask turns the byte into 0 to 255, so 0xFC prints as FC.
            builder.append(String.format("%02X", b[i] & 0xFF));
        }
        return builder.toString();
    }

    public static String byte2hexResult(Byte[] b) {
        StringBuilder builder = new StringBuilder();
        for (Byte value : b) {
            builder.append(String.format("%02X", value & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Hex without spaces, e.g. "FC11001B".
     */
    public static String byteArrayToHexStr(byte[] b) {
        return byte2hex(b).replace(" ", "");
    }

    public static String printCharacteristicValue(byte[] value) {
        // Null gives empty text instead of throwing.
        return value == null ? "" : byte2hex(value);
    }

    /**
     * Little-endian signed short at offset, as the iFever patch sends it.
     */
    public static short getShort(byte[] b, int offset) {
        // The high byte is not masked, so its sign carries. Bytes 0x6C 0x0E give 3692, and 0x18
        // 0xFC give -1000.
        return (short) ((b[offset] & 0xFF) | (b[offset + 1] << 8));
    }

    public static void requestNotificationOrIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        // Indication is chosen only when notify is absent and indicate is present. A
        // characteristic offering both gets notification.
        boolean indication = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        enableNotification(gatt, characteristic, indication
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public static void requestNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        enableNotification(gatt, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private static void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Enables delivery on the phone's side. The descriptor write after it switches the device
        // itself to sending.
        gatt.setCharacteristicNotification(characteristic, true);
        // Returns null when the characteristic lacks this descriptor, and setValue then throws
        // NullPointerException.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleParam.CLIENT_CONFIG_DESCRIPTOR);
        descriptor.setValue(value);
        gatt.writeDescriptor(descriptor);
    }

    private static void write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        LogUtils.d("write " + characteristic.getUuid() + ": " + byte2hex(value));
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Forgets every collected record, for a new connection.
     */
    public static void reset() {
        receiveTempNum = 0;
        recTemps = new ArrayList<>();
        newRecTemp = null;
        lastStartIndex = -1;
        syncHistoryData = false;
    }

    /**
     * Hands over the collected records and starts a new collection.
     */
    public static ArrayList<Data> getRecTemps() {
        // The collected list is swapped out for a new one rather than copied. newRecTemp is left
        // as it is.
        ArrayList<Data> temps = recTemps;
        recTemps = new ArrayList<>();
        receiveTempNum = 0;
        return temps;
    }

    public static Data getNewRecTemp() {
        return newRecTemp;
    }

    /**
     * Whether the iFever history transfer is open.
     */
    public static boolean isSyncHistoryData() {
        return syncHistoryData;
    }

    public static String getFirmVer(byte[] value) {
        // Decoded as UTF-8 and trimmed, so padding spaces around the version text drop out.
        return new String(value, Charset.forName("UTF-8")).trim();
    }

    private static void addRecTemp(String date, double temp) {
        newRecTemp = new Data(date, temp);
        recTemps.add(newRecTemp);
        receiveTempNum++;
    }

    private static String getDateText(byte[] b, int offset) {
        // The year byte maps 0 to 255 onto 2000 to 2255. Month, day and time bytes are printed
        // with two digits, so 1 becomes 01.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", 2000 + (b[offset] & 0xFF), b[offset + 1] & 0xFF,
                b[offset + 2] & 0xFF, b[offset + 3] & 0xFF, b[offset + 4] & 0xFF, b[offset + 5] & 0xFF);
    }

    private static byte[] getDateBytes() {
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. The year only fits a byte as 0 to 255 after
        // the 2000 is subtracted.
        return new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    // ******************** type 1: smart thermometer ********************
    // 3033 takes [command, param]: 1 battery, 2 data, 3 ACK of a count, 4 clear, 5 history, 6 unit
    // (generation 2); the device answers there with [command, value]. 2A1C sends one record a
    // notification: [record count, (generation 1: batch start index, uint32 LE), temperature in
    // hundredths uint16 LE, date]. 3034 takes [unit] (1 C, 2 F) and answers [unit, 0 for success].
    private static final int ACK_BATTERY = 1;
    private static final int ACK_DATA = 2;
    private static final int ACK_TEMP = 3;
    private static final int ACK_CLEAR = 4;
    private static final int ACK_HISTORY = 5;
    private static final int ACK_UNIT = 6;

    public static boolean syncTempUnitSucc(byte[] value) {
        // The length check makes a one-byte answer count as a failure.
        return value.length > 1 && value[1] == 0;
    }

    /**
     * Keeps the record and tells whether the transfer's last record has arrived. A generation 1
     * frame with a new start index begins a new transfer.
     */
    public static boolean isTempRecComplete(int hardwareVersion, byte[] value, int startIndex) {
        // Offset 1 skips the count byte. Generation 1 frames also carry a 4-byte start index,
        // which moves the temperature to offset 5.
        int offset = 1;
        if (hardwareVersion == BleTools.HW_GENERATION_1) {
            // A new start index discards records from an earlier transfer, while the same index
            // keeps adding. Other generations never clear the collection here and rely on
            // getRecTemps or reset.
            if (startIndex != lastStartIndex) {
                recTemps = new ArrayList<>();
                receiveTempNum = 0;
                lastStartIndex = startIndex;
            }
            offset = 5;
        }
        // Little-endian hundredths: bytes 0x3A 0x0E give 3642, stored as 36.42.
        int temp = (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
        addRecTemp(getDateText(value, offset + 2), temp / 100.0);
        // The count byte is read unsigned. With a count of 2, the first record returns false and
        // the second true; a count of 0 returns true on the first record.
        return receiveTempNum >= (value[0] & 0xFF);
    }

    /**
     * Reports the answer on 3033 and returns whether the command queue moves on. A data answer
     * with records moves on only after their ACK.
     */
    public static boolean handleACKCharResponse(int hardwareVersion, byte[] value, ReceiveCallback callback) {
        int command = value[0] & 0xFF;
        // A one-byte answer gives result 0.
        int result = value.length > 1 ? value[1] & 0xFF : 0;
        if (command == ACK_BATTERY) {
            callback.onReceiveCommandData(BleCommand.GET_POWER, BleCommand.ResultCode.RESULT_OK, result + "");
        } else if (command == ACK_DATA) {
            // A non-zero result means records follow, so the queue waits. A result of 0 reports an
            // empty list and completes GET_DEVICE_DATA at once.
            if (result > 0) {
                return false;
            }
            callback.onReceiveData(new ArrayList<ScPeripheralData>());
            callback.onReceiveCommandData(BleCommand.GET_DEVICE_DATA, BleCommand.ResultCode.RESULT_OK, "");
        } else if (command == ACK_CLEAR) {
            callback.onReceiveCommandData(BleCommand.CLEAR_THERMOMETER_DATA, result == 0 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL, "");
        } else if (command == ACK_UNIT && hardwareVersion == BleTools.HW_GENERATION_2) {
            callback.onReceiveCommandData(BleCommand.SYNC_THERMOMETER_UNIT, result == 0 ? BleCommand.ResultCode.RESULT_OK : BleCommand.ResultCode.RESULT_FAIL, "");
        } else if (command != ACK_TEMP) {
            LogUtils.d("ACK answer " + byte2hex(value));
        }
        return true;
    }

    public static void sendTempACK(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int count) {
        // The count is cast to a byte, so 256 records would be sent as 0.
        write(gatt, characteristic, new byte[]{ACK_TEMP, (byte) count});
    }

    public static void syncTempUnit(int hardwareVersion, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean celsius) {
        byte unit = (byte) (celsius ? 1 : 2);
        // Generation 2 puts the unit command 6 before the unit. Other generations send the unit
        // byte alone.
        if (hardwareVersion == BleTools.HW_GENERATION_2) {
            write(gatt, characteristic, new byte[]{ACK_UNIT, unit});
        } else {
            write(gatt, characteristic, new byte[]{unit});
        }
    }

    /**
     * Generation 1 takes epoch seconds (uint32 LE), later ones the date bytes.
     */
    public static void syncTime(int hardwareVersion, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (hardwareVersion == BleTools.HW_GENERATION_1) {
            long seconds = System.currentTimeMillis() / 1000;
            // The low 32 bits of the epoch seconds, least significant byte first.
            write(gatt, characteristic, new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)});
        } else {
            write(gatt, characteristic, getDateBytes());
        }
    }

    public static void requestBatteryVolume(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{ACK_BATTERY});
    }

    public static void requestFirmVer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A read rather than a write, so the version arrives through the GATT read callback.
        gatt.readCharacteristic(characteristic);
    }

    public static void requestTemp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{ACK_DATA});
    }

    public static void sendClearData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{ACK_CLEAR});
    }

    /**
     * Marks every stored record to be sent again by the next data request.
     */
    public static void requestHistoryTemp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{ACK_HISTORY});
    }

    /**
     * The device answers on ffc1 with the image type of its running firmware.
     */
    public static void sendGetOadImgType(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{0});
    }

    // ******************** type 3: ear thermometer ********************
    // FEC8 takes [1] and notifies the temperature in hundredths, uint16 LE.

    public static double getEwqTemp(byte[] value) {
        // Example: bytes 0x6C 0x0E give 3692, that is 36.92.
        return ((value[0] & 0xFF) | (value[1] & 0xFF) << 8) / 100.0;
    }

    public static void requestEwqFirmVer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.readCharacteristic(characteristic);
    }

    public static void requestEwqTemp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{1});
    }

    // ******************** types 4 and 5: AKY thermometers ********************
    // 16-byte frames both ways: 0x5A, type, parameters from byte 2, and the low byte of the sum of
    // bytes 0 to 14 at byte 15. A command's type is the type of its answer. In answers byte 2 is 1
    // for success; temperatures are hundredths, big-endian. History records (17) are [total,
    // number, temperature, date] from byte 2, and 18 ends the history.
    private static final int AKY_LIVE = 1;
    private static final int AKY_TIME_SET = 3;
    private static final int AKY_UNIT = 6;
    private static final int AKY_BATTERY = 7;
    private static final int AKY_BIND = 8;
    private static final int AKY_MEASURE_TIME1 = 9;
    private static final int AKY_CLEAR = 11;
    private static final int AKY_HISTORY_ACK = 16;
    private static final int AKY_HISTORY = 17;
    private static final int AKY_TIME = 19;
    private static final int AKY_VERSION = 20;
    private static final int AKY_OTA_POWER = 32;
    private static final int AKY_MEASURE_TIME2 = 34;
    private static final int AKY_MODE_SET = 35;
    private static final int AKY_MODE = 36;
    private static final int AKY_MEASURE_TIME = 37;
    private static final int AKY_OTA_SUCCESS = 38;
    private static final int AKY_OTA_FAIL = 39;

    public static int getAkyDataType(byte[] value) {
        return value[1] & 0xFF;
    }

    /**
     * Major and minor number, e.g. bytes 1 and 4 give "1.04".
     */
    public static String getAkyFirmVer(byte[] value) {
        return (value[2] & 0xFF) + "." + String.format("%02d", value[3] & 0xFF);
    }

    public static boolean syncAkyDataSuccess(byte[] value) {
        return value[2] == 1;
    }

    /**
     * 0 reads the unit, 1 sets Celsius, 2 sets Fahrenheit.
     */
    public static int getAkyOperateType(byte[] value) {
        return value[2] & 0xFF;
    }

    /**
     * 1 Celsius, 2 Fahrenheit.
     */
    public static int syncAkyUnitData(byte[] value) {
        return value[3] & 0xFF;
    }

    public static boolean syncAkyUnitSuccess(byte[] value) {
        // Success sits at byte 3 here, because byte 2 holds the operate type.
        return value[3] == 1;
    }

    public static String getAkyTimeResult(byte[] value) {
        return getDateText(value, 2);
    }

    public static int[] getAkyMeasureTime(byte[] value) {
        // Bytes 2 and 3 are returned unsigned, in that order.
        return new int[]{value[2] & 0xFF, value[3] & 0xFF};
    }

    public static int getAkyThermometerMode(byte[] value) {
        return value[2] & 0xFF;
    }

    public static int getAkyBatteryVolume(byte[] value) {
        return value[2] & 0xFF;
    }

    public static ArrayList<Data> getAkyOnlineTemp(byte[] value) {
        ArrayList<Data> list = new ArrayList<>();
        // Big-endian hundredths at bytes 2 and 3: 0x0E 0x6C give 36.92. The date comes from
        // DateUtil, not from the frame.
        list.add(new Data(DateUtil.getDate(), bytesToInt(value, 2, 2) / 100.0));
        return list;
    }

    /**
     * Keeps the history record and returns 1 when it is the last one, else 0.
     */
    public static int isAkyTempRecComplete(byte[] value) {
        // Temperature is big-endian at bytes 4 and 5, and the date starts at byte 6.
        addRecTemp(getDateText(value, 6), bytesToInt(value, 4, 2) / 100.0);
        // Complete once the number reaches the total. For example, total 2 and number 2 give 1,
        // and a total of 0 gives 1 at once.
        return (value[3] & 0xFF) >= (value[2] & 0xFF) ? 1 : 0;
    }

    public static int getAkyDataNum(byte[] value) {
        return value[3] & 0xFF;
    }

    private static void sendAky(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int type, byte... params) {
        // Fixed length of 16. Parameters fill bytes 2 to 14 and unused bytes stay 0, so at most 13
        // parameter bytes fit before the checksum.
        byte[] frame = new byte[16];
        frame[0] = 0x5A;
        frame[1] = (byte) type;
        System.arraycopy(params, 0, frame, 2, params.length);
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += frame[i] & 0xFF;
        }
        // Example: type 7 with no parameters sums 0x5A + 7 = 97, which becomes byte 15.
        frame[15] = (byte) sum;
        write(gatt, characteristic, frame);
    }

    public static void sendAkyHTempACK(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_LIVE, (byte) 1);
    }

    public static void syncAkyTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The six date bytes fill bytes 2 to 7.
        sendAky(gatt, characteristic, AKY_TIME_SET, getDateBytes());
    }

    public static void getAkyTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_TIME);
    }

    public static void requestAkyPower(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_BATTERY);
    }

    public static void requestAkyFirmVer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_VERSION);
    }

    /**
     * Asks for the records not sent before.
     */
    public static void sendAkyOfflineData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_HISTORY, (byte) 0);
    }

    /**
     * Asks for every stored record.
     */
    public static void sendAkyHistoryData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_HISTORY, (byte) 1);
    }

    public static void requestAkyBind(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_BIND);
    }

    public static void requestAkyUnit(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_UNIT, (byte) 0);
    }

    public static void syncAkyTempUnit(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean celsius) {
        sendAky(gatt, characteristic, AKY_UNIT, (byte) (celsius ? 1 : 2));
    }

    public static void sendGetAkyThermometerMode(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_MODE);
    }

    public static void sendSetAkyThermometerMode(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int mode) {
        sendAky(gatt, characteristic, AKY_MODE_SET, (byte) mode);
    }

    public static void sendGetAkyMeasureTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_MEASURE_TIME);
    }

    public static void sendSetAkyMeasureTime1(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int time) {
        sendAky(gatt, characteristic, AKY_MEASURE_TIME1, (byte) time);
    }

    public static void sendSetAkyMeasureTime2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int time) {
        sendAky(gatt, characteristic, AKY_MEASURE_TIME2, (byte) time);
    }

    public static void sendClearAkyData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_CLEAR);
    }

    public static void sendAkyHistoryTempACK(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int complete, int number) {
        // complete goes to byte 2 and number to byte 3.
        sendAky(gatt, characteristic, AKY_HISTORY_ACK, (byte) complete, (byte) number);
    }

    public static void sendAkyOtaSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_OTA_SUCCESS);
    }

    public static void sendAkyOtaFail(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendAky(gatt, characteristic, AKY_OTA_FAIL);
    }

    /**
     * The device answers 32 with 1 when it is on power.
     */
    public static void sendAkyOtaUpgradeTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int otaTime) {
        // Sent as a 16-bit big-endian value: 300 gives 0x01 0x2C. Bits above 16 are dropped.
        sendAky(gatt, characteristic, AKY_OTA_POWER, (byte) (otaTime >> 8), (byte) otaTime);
    }

    // ******************** type 7: iFever patch ********************
    // fff5 takes [17, date] time, [36] battery, [48, 1 open / 0 close] history and [49, last
    // record] next record; fff2 takes [21] then [21, key message]. fff3 sends [0] none, [1] ready,
    // [2, temperature in tenths (short LE), date] a record, [3] done.
    private static final int IFEVER_TIME = 17;
    private static final int IFEVER_VERIFY = 21;
    private static final int IFEVER_BATTERY = 36;
    private static final int IFEVER_ACTIVE_HISTORY = 48;
    private static final int IFEVER_NEXT_RECORD = 49;

    /**
     * -1 none, 0 ready, 1 a record (kept), 2 done.
     */
    public static int parseIFeverTempRecData(byte[] value) {
        // Read as a signed byte, so only 1, 2 and 3 match; 0 and every other value give -1.
        int state = value[0];
        if (state == 1) {
            return 0;
        } else if (state == 2) {
            // Tenths as a signed little-endian short: bytes 0x6C 0x01 give 364, that is 36.4. The
            // date starts at byte 3.
            addRecTemp(getDateText(value, 3), getShort(value, 1) / 10.0);
            return 1;
        } else if (state == 3) {
            return 2;
        }
        return -1;
    }

    public static void requestIFeverSyncTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] date = getDateBytes();
        // The frame is 17 followed by the six date bytes, seven bytes in all.
        byte[] frame = new byte[date.length + 1];
        frame[0] = IFEVER_TIME;
        System.arraycopy(date, 0, frame, 1, date.length);
        write(gatt, characteristic, frame);
    }

    public static void requestIFeverBattery(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{IFEVER_BATTERY});
    }

    public static void requestIFeverStartHistory(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] lastRecord) {
        // Sends head 49 followed by lastRecord, or the head alone when lastRecord is null.
        write(gatt, characteristic, withHead(IFEVER_NEXT_RECORD, lastRecord));
    }

    public static void requestIFeverActiveHistory(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int syncType) {
        // The flag is set before the write and is true only for syncType 1.
        syncHistoryData = syncType == 1;
        write(gatt, characteristic, new byte[]{IFEVER_ACTIVE_HISTORY, (byte) syncType});
    }

    public static void iFeverVerify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] key) {
        write(gatt, characteristic, withHead(IFEVER_VERIFY, key));
    }

    private static byte[] withHead(int head, byte[] data) {
        // A null body is treated as empty, giving a one-byte frame.
        int length = data == null ? 0 : data.length;
        byte[] frame = new byte[length + 1];
        frame[0] = (byte) head;
        if (data != null) {
            System.arraycopy(data, 0, frame, 1, length);
        }
        return frame;
    }

    // ******************** types 6 and 8: fetal monitors ********************

    /**
     * Asks the monitor to stream its new data.
     */
    public static void requestLjNewData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        write(gatt, characteristic, new byte[]{0x5A, 22});
    }

    // ******************** type 9: strip box ********************
    // Frames both ways: fc, type, payload length (2 bytes), payload, sum of the payload bytes (4
    // bytes), aa 55; numbers are big-endian. A command's type is the type of its answer, except
    // device info (25 asks 6, 35 asks 24). Records: batch id at 0, date at 1, C at 11, T at 15,
    // T2 at 19, T3 at 23.

    public static int getPaperBoxDataType(byte[] buf) {
        return buf[1] & 0xFF;
    }

    public static int getPaperBoxDataLength(byte[] buf) {
        // Big-endian payload length from bytes 2 and 3.
        return bytesToInt(buf, 2, 2);
    }

    /**
     * The value of the payload's first bytes, at most four.
     */
    public static int getPaperBoxDataResult(byte[] buf) {
        // Big-endian: a 2-byte payload of 0x01 0x2C gives 300. An empty payload reads no bytes and
        // gives 0.
        return bytesToInt(buf, 4, Math.min(getPaperBoxDataLength(buf), 4));
    }

    public static String getPaperBoxFirmVer(byte[] buf) {
        // Payload bytes 4 to 7, big-endian, as decimal text. A first byte of 0x80 or more gives
        // negative text.
        return bytesToInt(buf, 8, 4) + "";
    }

    public static String getPaperBoxDataTimeResult(Byte[] record) {
        byte[] date = new byte[6];
        for (int i = 0; i < date.length; i++) {
            // Takes positions 1 to 6 of the record; a null element throws NullPointerException on
            // unboxing.
            date[i] = record[i + 1];
        }
        return getDateText(date, 0);
    }

    public static String getPaperBoxTimeResult(byte[] buf) {
        // The date starts at the payload's first byte.
        return getDateText(buf, 4);
    }

    private static void sendPaper(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int type, byte... payload) {
        // The payload plus 10 framing bytes: four of header, four of sum and two of trailer.
        byte[] frame = new byte[payload.length + 10];
        frame[0] = (byte) 0xfc;
        frame[1] = (byte) type;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int sum = 0;
        // Only payload bytes are summed. An empty payload gives FC type 00 00 00 00 00 00 AA 55.
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        for (int i = 0; i < 4; i++) {
            // The shifts are 24, 16, 8 and 0, so the sum is written big-endian.
            frame[payload.length + 4 + i] = (byte) (sum >> (3 - i) * 8);
        }
        frame[frame.length - 2] = (byte) 0xaa;
        frame[frame.length - 1] = 0x55;
        write(gatt, characteristic, frame);
    }

    private static byte[] twoBytes(int value) {
        // Big-endian low 16 bits; higher bits are dropped.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] fourBytes(int value) {
        // Big-endian over all 32 bits.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Concatenates the parts in the order given.
     */
    private static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] joined = new byte[length];
        int position = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, joined, position, part.length);
            position += part.length;
        }
        return joined;
    }

    public static void syncPaperBoxTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 35, getDateBytes());
    }

    public static void requestPaperBoxTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 36);
    }

    public static void requestPaperBoxPower(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 19);
    }

    public static void requestPaperBoxFirmVer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 1);
    }

    public static void requestPaperBoxDataSize(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 16);
    }

    /**
     * Deletes the record just synced.
     */
    public static void requestPaperBoxDataAck(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 18);
    }

    public static void requestPaperDeviceInfo(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 6);
    }

    public static void requestPaperStartTest(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 9);
    }

    public static void requestPaperReboot(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 20);
    }

    public static void requestPaperClearAllData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 23);
    }

    public static void requestPaperOfflineMode(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 22);
    }

    /**
     * Asks the inserted card's reaction time and batch id.
     */
    public static void requestPaperBoxDeviceInfo(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 24);
    }

    public static void requestPaperBoxDeviceOta(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendPaper(gatt, characteristic, 80);
    }

    public static void requestPaperSetRid(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int rid) {
        // rid is cast to a single byte, so only its low 8 bits are sent.
        sendPaper(gatt, characteristic, 2, (byte) rid);
    }

    public static void requestPaperSetUid(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int uid) {
        sendPaper(gatt, characteristic, 4, fourBytes(uid));
    }

    public static void requestPaperSetTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int time) {
        sendPaper(gatt, characteristic, 5, twoBytes(time));
    }

    public static void requestPaperSetMode(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int mode) {
        sendPaper(gatt, characteristic, 21, (byte) mode);
    }

    public static void requestPaperCommand(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte type) {
        // The mask makes negative bytes types 128 to 255.
        sendPaper(gatt, characteristic, type & 0xFF);
    }

    public static void requestPaperBoxImageData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int start, int end) {
        // An 8-byte payload of two big-endian 4-byte values, giving an 18-byte frame.
        sendPaper(gatt, characteristic, 72, join(fourBytes(start), fourBytes(end)));
    }

    public static void requestPaperBoxData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int start, int end) {
        sendPaper(gatt, characteristic, 17, join(fourBytes(start), fourBytes(end)));
    }

    public static void requestPaperSetTimeout(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int timeout) {
        sendPaper(gatt, characteristic, 25, twoBytes(timeout));
    }

    public static void requestPaperSetCardId(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int batchId, int cardId) {
        // Payload of 4 bytes: batch id, then card id, each 16-bit big-endian.
        sendPaper(gatt, characteristic, 69, join(twoBytes(batchId), twoBytes(cardId)));
    }

    public static void requestPaperSetCardLineTestMode(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int line, int start, int end) {
        // Payload of 5 bytes: the line, then start and end as 16-bit big-endian values.
        sendPaper(gatt, characteristic, 52, join(new byte[]{(byte) line}, twoBytes(start), twoBytes(end)));
    }

    /**
     * Answered with type 52, as the test mode is.
     */
    public static void requestPaperSetCardLineReset(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int line, int position) {
        // Payload of 3 bytes: the line, then the position as a 16-bit big-endian value.
        sendPaper(gatt, characteristic, 53, join(new byte[]{(byte) line}, twoBytes(position)));
    }

    // ******************** type 11: strip box LD ********************

    /**
     * The map as JSON text.
     */
    public static void requestCommandData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Map<String, String> map) {
        // Written as raw UTF-8 JSON with no frame, header or checksum. Key order follows the map's
        // own iteration order.
        write(gatt, characteristic, new Gson().toJson(map).getBytes(Charset.forName("UTF-8")));
    }
}
