package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the strip box, type 9 (YCA1..., ESP32...): service 39FC2DC8 with BEB5483E for
 * frames both ways (fc, type, length, payload, sum, aa 55). It keeps its test records, card, image,
 * settings and clock, set by the test. A box named ...OTA... offers the update characteristics.
 */
public class StripBox implements SimDevice.Responder {
    public static final UUID SERVICE = UUID.fromString("39FC2DC8-558F-4548-B663-A60686E5F0C2");
    public static final UUID FRAMES = UUID.fromString("BEB5483E-36E1-4688-B7F5-EA07361B26A8");

    public int sn = 1001;
    public int version = 20251010;
    public int hardware = 3;
    public int voltage = 3600;
    public boolean cardIn = true;
    public int cardBatchId = 7;
    public int reactTime = 300;
    public int state = 1;
    public int testTime = 300;
    public int leftTime = 120;
    /**
     * Seconds the box clock runs ahead of the phone's.
     */
    public long clockOffset = 0;
    public byte[] image;
    public final List<byte[]> records = new ArrayList<>();
    public final List<String> settings = new ArrayList<>();
    public final BoxOtaService ota = new BoxOtaService();
    private final boolean otaMode;

    public StripBox(boolean otaMode) {
        this.otaMode = otaMode;
    }

    @Override
    public List<BluetoothGattService> services() {
        if (otaMode) {
            return List.of(ota.service(SERVICE));
        }
        return List.of(SimDevice.service(SERVICE, SimDevice.characteristic(FRAMES,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    public void onWrite(SimDevice device, UUID characteristic, byte[] frame) {
        if (!FRAMES.equals(characteristic)) {
            ota.onWrite(device, characteristic, frame);
            return;
        }
        int type = frame[1] & 0xFF;
        int length = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        byte[] payload = Arrays.copyOfRange(frame, 4, 4 + length);
        switch (type) {
            case 1:
                send(device, 1, join(four(sn), four(version), four(hardware)));
                break;
            case 19:
                send(device, 19, two(voltage));
                break;
            case 6:
                send(device, 6, join(new byte[]{(byte) state, (byte) (records.isEmpty() ? 0 : 1), (byte) (cardIn ? 0 : 1), 1},
                        two(testTime), two(leftTime)));
                break;
            case 24:
                send(device, 24, join(two(reactTime), two(cardBatchId)));
                break;
            case 9:
                send(device, 9, two(!cardIn ? 3 : records.isEmpty() ? 1 : 2));
                break;
            case 16:
                send(device, 16, records.isEmpty() ? two(2) : four(records.get(0).length));
                break;
            case 17:
                send(device, 17, records.isEmpty() ? two(2) : slice(records.get(0), payload));
                break;
            case 18:
                send(device, 18, two(records.isEmpty() ? 2 : 1));
                if (!records.isEmpty()) {
                    records.remove(0);
                }
                break;
            case 23:
                records.clear();
                send(device, 23, two(1));
                break;
            case 35:
                clockOffset = SimDevice.secondsOf(payload) - System.currentTimeMillis() / 1000;
                send(device, 35, two(1));
                break;
            case 36:
                send(device, 36, SimDevice.clockBytes(clockOffset));
                break;
            case 70:
                send(device, 70, two(cardIn ? 1 : 3));
                break;
            case 71:
                send(device, 71, image == null ? two(2) : four(image.length));
                break;
            case 72:
                send(device, 72, image == null ? two(2) : slice(image, payload));
                break;
            case 73:
                image = null;
                send(device, 73, two(1));
                break;
            case 51:
                send(device, 51, join(two(120), two(300), two(0), two(0)));
                break;
            case 53:
                settings.add(type + ":" + bytesToHex(payload));
                send(device, 52, two(1));
                break;
            default:
                // Settings (2, 4, 5, 21, 25, 52, 69), reboot (20), offline (22) and update mode (80).
                settings.add(type + ":" + bytesToHex(payload));
                send(device, type, two(1));
                break;
        }
    }

    /**
     * An unasked report of the box, type 136.
     */
    public void report(SimDevice device, int result) {
        send(device, 136, two(result));
    }

    private static byte[] slice(byte[] source, byte[] range) {
        int start = (range[0] & 0xFF) << 24 | (range[1] & 0xFF) << 16 | (range[2] & 0xFF) << 8 | (range[3] & 0xFF);
        int end = (range[4] & 0xFF) << 24 | (range[5] & 0xFF) << 16 | (range[6] & 0xFF) << 8 | (range[7] & 0xFF);
        return Arrays.copyOfRange(source, start, Math.min(end, source.length));
    }

    public static void send(SimDevice device, int type, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xfc);
        frame.write(type);
        frame.write(payload.length >> 8);
        frame.write(payload.length);
        frame.write(payload, 0, payload.length);
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        frame.write(four(sum), 0, 4);
        frame.write(0xaa);
        frame.write(0x55);
        device.notify(FRAMES, frame.toByteArray());
    }

    static byte[] two(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    static byte[] four(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
