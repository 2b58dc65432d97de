/*
 * The firmware text is fixed when services() runs. A write to TEMP whose first byte is 1 notifies
 * temp in hundredths, low byte first.
 */
package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the ear thermometer, type 3 (...IR Thermo...): service FEBA, the firmware text on
 * 2A24, and FEC8, which measures on [1] and notifies the temperature in hundredths (uint16 LE).
 */
public class EarThermometer implements SimDevice.Responder {
    public static final UUID SERVICE = SmartThermometer.uuid16("FEBA");
    public static final UUID TEMP = UUID.fromString("0000FEC8-FEBA-F1F1-99C0-7E0CE07D0C03");
    public static final UUID FIRMWARE = SmartThermometer.uuid16("2A24");

    public String version = "2.0";
    public double temp = 36.8;

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattCharacteristic firmware = SimDevice.characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ);
        firmware.setValue(version.getBytes(StandardCharsets.UTF_8));
        return List.of(SimDevice.service(SERVICE, firmware, SimDevice.characteristic(TEMP,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        if (TEMP.equals(characteristic) && value[0] == 1) {
            int hundredths = (int) Math.round(temp * 100);
            device.notify(TEMP, new byte[]{(byte) hundredths, (byte) (hundredths >> 8)});
        }
    }
}
