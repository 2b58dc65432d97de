/*
 * Replies to writes on WRITE, which are logged in writes and dispatched on the type at byte 1,
 * with 16-byte frames built by frame: 0x5A, the type, the parameters, and the low byte of the sum
 * of bytes 0 to 14. While sendHalves is set, each frame goes out as two 8-byte halves. Writes to
 * any other characteristic go to spota. Type 17 snapshots the readings to send: all of them when
 * byte 2 is 1, otherwise only unsent ones. Type 16 marks that snapshot sent when byte 2 is 1, then
 * sends the record at index byte 3, or type 18 once past the end.
 */
package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the AKY thermometers, types 4 (yuncheng_a33...) and 5 (YC-K399B...): service FFE0,
 * commands on FFE1 and answers on FFE2 in 16-byte frames (0x5A, type, parameters, sum), stored
 * readings with their ACKs, and the SPOTA update service. Its state is set by the test.
 */
public class AkyThermometer implements SimDevice.Responder {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    public int versionMajor = 1;
    public int versionMinor = 4;
    public int battery = 80;
    public int unit = 1;
    public int mode = 1;
    public int[] measureTime = {1, 10};
    public boolean onPower = true;
    /**
     * Seconds the device clock runs ahead of the phone's.
     */
    public long clockOffset = 0;
    /**
     * Type 4 may send each frame as two 8-byte halves.
     */
    public boolean sendHalves = false;
    public final List<Reading> readings = new ArrayList<>();
    public final List<byte[]> writes = new ArrayList<>();
    public final SpotaService spota = new SpotaService();
    private List<Reading> sending = new ArrayList<>();

    public static class Reading {
        public final String date;
        public final double temp;
        public boolean sent;

        public Reading(String date, double temp) {
            this.date = date;
            this.temp = temp;
        }
    }

    @Override
    public List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(SimDevice.service(SERVICE,
                SimDevice.characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE),
                SimDevice.characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        services.add(spota.service());
        return services;
    }

    @Override
    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            spota.onWrite(device, characteristic, value);
            return;
        }
        writes.add(value);
        int type = value[1] & 0xFF;
        switch (type) {
            case 20:
                send(device, 20, versionMajor, versionMinor);
                break;
            case 17:
                sending = new ArrayList<>();
                for (Reading reading : readings) {
                    if (value[2] == 1 || !reading.sent) {
                        sending.add(reading);
                    }
                }
                sendRecord(device, 0);
                break;
            case 16:
                int number = value[3] & 0xFF;
                if (value[2] == 1) {
                    for (Reading reading : sending) {
                        reading.sent = true;
                    }
                }
                sendRecord(device, number);
                break;
            case 3:
                clockOffset = SimDevice.secondsOf(Arrays.copyOfRange(value, 2, 8)) - System.currentTimeMillis() / 1000;
                send(device, 3, 1);
                break;
            case 19:
                send(device, 19, SimDevice.clockBytes(clockOffset));
                break;
            case 7:
                send(device, 7, battery);
                break;
            case 8:
                send(device, 8, 1);
                break;
            case 6:
                if (value[2] != 0) {
                    unit = value[2];
                }
                send(device, 6, value[2], value[2] == 0 ? unit : 1);
                break;
            case 36:
                send(device, 36, mode);
                break;
            case 35:
                mode = value[2];
                send(device, 35, 1);
                break;
            case 37:
                send(device, 37, measureTime[0], measureTime[1]);
                break;
            case 9:
                measureTime[0] = value[2];
                send(device, 9, 1);
                break;
            case 34:
                measureTime[1] = value[2];
                send(device, 34, 1);
                break;
            case 11:
                readings.clear();
                send(device, 11, 1);
                break;
            case 32:
                send(device, 32, onPower ? 1 : 0);
                break;
            case 38:
            case 39:
                send(device, 32, type == 38 ? 1 : 0);
                break;
            default:
                break;
        }
    }

    /**
     * A live reading, as the device sends it after a measurement.
     */
    public void measure(SimDevice device, double temp) {
        int hundredths = (int) Math.round(temp * 100);
        send(device, 1, hundredths >> 8, hundredths);
    }

    /**
     * Sends the record after the number-th, or the end of history when none is left.
     */
    private void sendRecord(SimDevice device, int number) {
        if (number >= sending.size()) {
            send(device, 18);
            return;
        }
        Reading reading = sending.get(number);
        int hundredths = (int) Math.round(reading.temp * 100);
        byte[] date = SimDevice.dateBytes(reading.date);
        send(device, 17, sending.size(), number + 1, hundredths >> 8, hundredths,
                date[0], date[1], date[2], date[3], date[4], date[5]);
    }

    private void send(SimDevice device, int type, byte[] params) {
        int[] values = new int[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i];
        }
        send(device, type, values);
    }

    public void send(SimDevice device, int type, int... params) {
        byte[] frame = frame(type, params);
        if (sendHalves) {
            device.notify(NOTIFY, Arrays.copyOfRange(frame, 0, 8));
            device.notify(NOTIFY, Arrays.copyOfRange(frame, 8, 16));
        } else {
            device.notify(NOTIFY, frame);
        }
    }

    public byte[] frame(int type, int... params) {
        byte[] frame = new byte[16];
        frame[0] = 0x5A;
        frame[1] = (byte) type;
        for (int i = 0; i < params.length; i++) {
            frame[i + 2] = (byte) params[i];
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[15] = (byte) sum;
        return frame;
    }
}
