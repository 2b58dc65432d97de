/*
 * Answers each write by characteristic and first byte: a one-byte verify write gets frame 32 with
 * the key, and a longer one gets 33 with 0 on a match. Type 48 with second byte 1 resets the
 * history cursor; each 49 then sends the next reading in tenths, low byte first, and 3 once none
 * remain.
 */
package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the iFever patch, type 7: service fff0. fff2 takes the verify command, answered on
 * fff1 with its key and then the result; fff5 takes time, battery and history commands; fff3
 * carries the history transfer and fff4 the live temperature in tenths.
 */
public class IFeverPatch implements SimDevice.Responder {
    public static final UUID SERVICE = uuid("fff0");
    public static final UUID AUTH = uuid("fff1");
    public static final UUID VERIFY = uuid("fff2");
    public static final UUID RECORDS = uuid("fff3");
    public static final UUID TEMP = uuid("fff4");
    public static final UUID COMMAND = uuid("fff5");

    public byte[] key = {0x11, 0x22, 0x33, 0x44};
    public int battery = 70;
    /**
     * When set, the battery is answered as a voltage (type -70) instead of a level.
     */
    public int voltage = 0;
    public double liveTemp = 36.9;
    public boolean timeSynced;
    public final List<AkyThermometer.Reading> readings = new ArrayList<>();
    private int cursor;

    private static UUID uuid(String shortUuid) {
        return SmartThermometer.uuid16(shortUuid);
    }

    @Override
    public List<BluetoothGattService> services() {
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        return List.of(SimDevice.service(SERVICE, SimDevice.characteristic(AUTH, notify),
                SimDevice.characteristic(VERIFY, write), SimDevice.characteristic(RECORDS, notify),
                SimDevice.characteristic(TEMP, notify), SimDevice.characteristic(COMMAND, write)));
    }

    @Override
    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        int type = value[0] & 0xFF;
        if (VERIFY.equals(characteristic)) {
            if (value.length == 1) {
                byte[] frame = new byte[key.length + 1];
                frame[0] = 32;
                System.arraycopy(key, 0, frame, 1, key.length);
                device.notify(AUTH, frame);
            } else {
                boolean match = Arrays.equals(key, Arrays.copyOfRange(value, 2, value.length)) && value[1] == 32;
                device.notify(AUTH, new byte[]{33, (byte) (match ? 0 : 1)});
            }
        } else if (type == 17) {
            timeSynced = true;
            device.notify(AUTH, new byte[]{17});
        } else if (type == 36) {
            device.notify(AUTH, voltage > 0 ? new byte[]{(byte) 0xBA, (byte) voltage, (byte) (voltage >> 8)}
                    : new byte[]{36, (byte) battery});
        } else if (type == 48 && value[1] == 1) {
            cursor = 0;
            device.notify(RECORDS, new byte[]{(byte) (readings.isEmpty() ? 0 : 1)});
        } else if (type == 48) {
            int tenths = (int) Math.round(liveTemp * 10);
            device.notify(TEMP, new byte[]{0, 0, 0, 1, (byte) tenths, (byte) (tenths >> 8)});
        } else if (type == 49) {
            if (cursor >= readings.size()) {
                device.notify(RECORDS, new byte[]{3});
                return;
            }
            AkyThermometer.Reading reading = readings.get(cursor++);
            int tenths = (int) Math.round(reading.temp * 10);
            byte[] frame = new byte[9];
            frame[0] = 2;
            frame[1] = (byte) tenths;
            frame[2] = (byte) (tenths >> 8);
            System.arraycopy(SimDevice.dateBytes(reading.date), 0, frame, 3, 6);
            device.notify(RECORDS, frame);
        }
    }
}
