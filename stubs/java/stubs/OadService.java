package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stand-in for the OAD update service of the smart thermometer: ffc1 answers the image type and
 * takes the 12-byte header; ffc2 takes numbered 16-byte blocks and, after each, asks on ffc2 for
 * the block it wants next.
 */
public class OadService {
    public static final UUID SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID HEADER = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    /**
     * 0 for image A, 1 for B.
     */
    public int imageType = 1;
    public byte[] header;
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /**
     * A block that is lost once on its way, so the device asks for it again; -1 for none.
     */
    public int loseBlock = -1;
    private int blocks;
    private int expected;

    public BluetoothGattService service() {
        int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return SimDevice.service(SERVICE, SimDevice.characteristic(HEADER, writeNotify), SimDevice.characteristic(BLOCK, writeNotify));
    }

    public boolean complete() {
        return header != null && expected == blocks;
    }

    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        if (HEADER.equals(characteristic) && value.length == 1) {
            device.notify(HEADER, new byte[]{(byte) imageType, 0});
        } else if (HEADER.equals(characteristic)) {
            header = value;
            // The length counts 4-byte words, so a block of 16 bytes is 4 of them.
            blocks = ((value[2] & 0xFF) | (value[3] & 0xFF) << 8) / 4;
            image.reset();
            expected = 0;
        } else if (BLOCK.equals(characteristic) && expected < blocks) {
            int number = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            if (number == loseBlock) {
                loseBlock = -1;
            } else if (number == expected) {
                image.write(value, 2, 16);
                expected++;
            }
            device.notify(BLOCK, new byte[]{(byte) expected, (byte) (expected >> 8)});
        }
    }
}
