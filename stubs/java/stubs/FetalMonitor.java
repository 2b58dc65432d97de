package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the fetal-heart monitors. Types 6 and 8 (MD1000AF4...): service 5500, and on the
 * data request written to 5502 they stream their audio packets on 5501. Type 10 (FHR-666(BLE)):
 * service ae30 with AE02, on which it reports its status frames.
 */
public class FetalMonitor implements SimDevice.Responder {
    public static final UUID SERVICE = UUID.fromString("00005500-D102-11E1-9B23-00025B00A5A5");
    public static final UUID DATA = UUID.fromString("00005501-D102-11E1-9B23-00025B00A5A5");
    public static final UUID REQUEST = UUID.fromString("00005502-D102-11E1-9B23-00025B00A5A5");
    public static final UUID STATUS_ADVERTISED = UUID.fromString("0000AF30-0000-1000-8000-00805F9B34FB");
    public static final UUID STATUS_SERVICE = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb");
    public static final UUID STATUS = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");

    private final boolean statusMonitor;
    /**
     * Packets streamed after a data request.
     */
    public final List<byte[]> packets = new ArrayList<>();
    public int requests;

    private FetalMonitor(boolean statusMonitor) {
        this.statusMonitor = statusMonitor;
    }

    public static FetalMonitor streaming() {
        return new FetalMonitor(false);
    }

    public static FetalMonitor withStatus() {
        return new FetalMonitor(true);
    }

    @Override
    public List<BluetoothGattService> services() {
        if (statusMonitor) {
            return List.of(SimDevice.service(STATUS_SERVICE, SimDevice.characteristic(STATUS,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        }
        return List.of(SimDevice.service(SERVICE, SimDevice.characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                SimDevice.characteristic(REQUEST, BluetoothGattCharacteristic.PROPERTY_WRITE)));
    }

    @Override
    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        if (REQUEST.equals(characteristic)) {
            requests++;
            for (byte[] packet : packets) {
                device.notify(DATA, packet);
            }
        }
    }

    /**
     * A status frame: a5 5a, length, kind at byte 4; kind 4 carries error, battery, test time, fan
     * time and state at bytes 12 to 16.
     */
    public void status(SimDevice device, int kind, int error, int battery, int testTime, int fanTime, int state) {
        byte[] frame = {(byte) 0xa5, 0x5a, 0, 13, (byte) kind, 0, 0, 0, 0, 0, 0, 0,
                (byte) error, (byte) battery, (byte) testTime, (byte) fanTime, (byte) state};
        device.notify(STATUS, frame);
    }
}
