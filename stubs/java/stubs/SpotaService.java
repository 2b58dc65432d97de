package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stand-in for the SPOTA update service of the AKY thermometers: it takes the memory device, GPIO
 * map, patch length and patch data, answers each whole block with status 2, and checks the image's
 * XOR sum at the end signal.
 */
public class SpotaService {
    public static final UUID SERVICE = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    public static final UUID MEM_DEV = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID GPIO_MAP = UUID.fromString("724249f0-5eC3-4b5f-8804-42345af08651");
    public static final UUID PATCH_LEN = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID PATCH_DATA = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID STATUS = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    public static final int IMG_STARTED = 0x10;
    public static final int CMP_OK = 0x02;
    public static final int CRC_ERROR = 0x04;

    /**
     * The image received so far, without the end signal.
     */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public boolean finished;
    private int patchLength;
    private int blockReceived;

    public BluetoothGattService service() {
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        return SimDevice.service(SERVICE,
                SimDevice.characteristic(MEM_DEV, write),
                SimDevice.characteristic(GPIO_MAP, write),
                SimDevice.characteristic(PATCH_LEN, write),
                SimDevice.characteristic(PATCH_DATA, write | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                SimDevice.characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    public void onWrite(SimDevice device, UUID characteristic, byte[] value) {
        if (MEM_DEV.equals(characteristic)) {
            int memory = value[3] & 0xFF;
            if (memory == 0x13) {
                image.reset();
                device.notify(STATUS, new byte[]{IMG_STARTED});
            } else if (memory == 0xFE) {
                byte sum = 0;
                for (byte b : image.toByteArray()) {
                    sum ^= b;
                }
                finished = sum == 0;
                device.notify(STATUS, new byte[]{(byte) (finished ? CMP_OK : CRC_ERROR)});
            }
        } else if (PATCH_LEN.equals(characteristic)) {
            patchLength = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            blockReceived = 0;
        } else if (PATCH_DATA.equals(characteristic)) {
            image.write(value, 0, value.length);
            blockReceived += value.length;
            if (blockReceived == patchLength) {
                blockReceived = 0;
                device.notify(STATUS, new byte[]{CMP_OK});
            }
        }
    }
}
