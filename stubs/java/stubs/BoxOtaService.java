package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the update side of a strip box in update mode: TX takes the head frames (start fd,
 * file size fe, part size ff), then each part's chunks (fb, index, bytes) and its end (fc, size,
 * part); RX answers 170 (mode), 241 (the next part), 242 (installing) and 15 with the result text.
 */
public class BoxOtaService {
    public static final UUID TX = UUID.fromString("fb1e4002-54ae-4a28-9f74-dfccb248601d");
    public static final UUID RX = UUID.fromString("fb1e4003-54ae-4a28-9f74-dfccb248601d");

    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public int fileSize;
    public int parts;
    public String result;
    /**
     * Without its RX characteristic the box can't be updated.
     */
    public boolean withRx = true;
    private final ByteArrayOutputStream part = new ByteArrayOutputStream();

    public BluetoothGattService service(UUID serviceUuid) {
        BluetoothGattService service = SimDevice.service(serviceUuid, SimDevice.characteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE));
        if (withRx) {
            service.addCharacteristic(SimDevice.characteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        }
        return service;
    }

    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        if (!TX.equals(characteristic)) {
            return;
        }
        int head = value[0] & 0xFF;
        if (head == 0xfd) {
            image.reset();
        } else if (head == 0xfe) {
            fileSize = (value[1] & 0xFF) << 24 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 8 | (value[4] & 0xFF);
        } else if (head == 0xff) {
            parts = (value[1] & 0xFF) << 8 | (value[2] & 0xFF);
            // Mode 0: the box asks for each part after the first.
            device.notify(RX, new byte[]{(byte) 170, 0});
        } else if (head == 0xfb) {
            part.write(value, 2, value.length - 2);
        } else if (head == 0xfc) {
            int size = (value[1] & 0xFF) << 8 | (value[2] & 0xFF);
            int number = (value[3] & 0xFF) << 8 | (value[4] & 0xFF);
            if (part.size() == size) {
                image.write(part.toByteArray(), 0, size);
            }
            part.reset();
            if (image.size() < fileSize) {
                int next = number + 1;
                device.notify(RX, new byte[]{(byte) 241, (byte) (next >> 8), (byte) next});
            } else {
                device.notify(RX, new byte[]{(byte) 242});
                result = image.size() == fileSize ? "OK" : "FAIL";
                byte[] text = result.getBytes(StandardCharsets.UTF_8);
                byte[] frame = new byte[text.length + 1];
                frame[0] = 15;
                System.arraycopy(text, 0, frame, 1, text.length);
                device.notify(RX, frame);
            }
        }
    }
}
