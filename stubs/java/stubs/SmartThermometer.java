package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the smart thermometer, type 1 (Thermometer...): service 1809 with its stored
 * readings on 2A1C, commands and answers on 3033, time on 3031, unit on 3034, the firmware text on
 * 2A26, and the OAD service. Its state is set by the test.
 */
public class SmartThermometer implements SimDevice.Responder {
    public static final UUID SERVICE = uuid16("1809");
    public static final UUID TEMP = uuid16("2A1C");
    public static final UUID ACK = uuid16("3033");
    public static final UUID TIME = uuid16("3031");
    public static final UUID UNIT = uuid16("3034");
    public static final UUID FIRMWARE = uuid16("2A26");

    public String version = "3.12";
    public int battery = 90;
    public int unit = 1;
    public int startIndex = 0;
    public final List<AkyThermometer.Reading> readings = new ArrayList<>();
    public final List<byte[]> acks = new ArrayList<>();
    public final OadService oad = new OadService();
    private List<AkyThermometer.Reading> sending = new ArrayList<>();

    static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public List<BluetoothGattService> services() {
        int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattCharacteristic firmware = SimDevice.characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ);
        firmware.setValue(version.getBytes(StandardCharsets.UTF_8));
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(SimDevice.service(SERVICE,
                SimDevice.characteristic(TEMP, BluetoothGattCharacteristic.PROPERTY_INDICATE),
                SimDevice.characteristic(ACK, writeNotify),
                SimDevice.characteristic(TIME, writeNotify),
                SimDevice.characteristic(UNIT, writeNotify),
                firmware));
        services.add(oad.service());
        return services;
    }

    private int generation() {
        return version.startsWith("1.") ? 1 : version.startsWith("2.") ? 2 : 3;
    }

    @Override
    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        if (TIME.equals(characteristic)) {
            device.notify(TIME, new byte[]{0});
        } else if (UNIT.equals(characteristic)) {
            unit = value[0];
            device.notify(UNIT, new byte[]{value[0], 0});
        } else if (ACK.equals(characteristic)) {
            onAckWrite(device, value);
        } else {
            oad.onWrite(device, characteristic, value);
        }
    }

    private void onAckWrite(SimDevice device, byte[] value) {
        switch (value[0]) {
            case 1:
                device.notify(ACK, new byte[]{1, (byte) battery});
                break;
            case 2:
                sending = new ArrayList<>();
                for (AkyThermometer.Reading reading : readings) {
                    if (!reading.sent) {
                        sending.add(reading);
                    }
                }
                device.notify(ACK, new byte[]{2, (byte) sending.size()});
                for (AkyThermometer.Reading reading : sending) {
                    device.notify(TEMP, record(reading));
                }
                break;
            case 3:
                acks.add(value);
                for (int i = 0; i < (value[1] & 0xFF) && i < sending.size(); i++) {
                    sending.get(i).sent = true;
                }
                device.notify(ACK, new byte[]{3});
                break;
            case 4:
                readings.clear();
                device.notify(ACK, new byte[]{4, 0});
                break;
            case 5:
                for (AkyThermometer.Reading reading : readings) {
                    reading.sent = false;
                }
                break;
            case 6:
                unit = value[1];
                device.notify(ACK, new byte[]{6, 0});
                break;
            default:
                break;
        }
    }

    /**
     * [record count, (generation 1: start index, uint32 LE), hundredths uint16 LE, date].
     */
    private byte[] record(AkyThermometer.Reading reading) {
        int hundredths = (int) Math.round(reading.temp * 100);
        byte[] date = SimDevice.dateBytes(reading.date);
        boolean first = generation() == 1;
        byte[] frame = new byte[first ? 13 : 9];
        frame[0] = (byte) sending.size();
        int offset = 1;
        if (first) {
            for (int i = 0; i < 4; i++) {
                frame[1 + i] = (byte) (startIndex >> (8 * i));
            }
            offset = 5;
        }
        frame[offset] = (byte) hundredths;
        frame[offset + 1] = (byte) (hundredths >> 8);
        System.arraycopy(date, 0, frame, offset + 2, 6);
        return frame;
    }
}
