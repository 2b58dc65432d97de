/*
 * Drives a firmware upload to a peripheral by writing to characteristics of one GATT service. The
 * steps are notifications on the status characteristic, a GPIO map, a memory device word and a
 * patch length, then the file's blocks chunk by chunk and an end signal, with a reboot signal sent
 * separately. Each public step starts one GATT write and returns, so the caller advances the
 * upload by calling a step again, mostly handleNextBlock. The counters and flags keep the position
 * between calls and decide whether the next call sends a chunk, writes the patch length for a
 * short final block, or ends the upload.
 */
package com.jalnolor.bluetoothsdk.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.jalnolor.bluetoothsdk.model.OtaFile;

import java.io.IOException;
import java.util.Date;

/**
 * OTA ota util
 */
public class AkyOtaUtil {
    /**
     * These are control words for the memory device characteristic. 0xFE << 24 is 0xFE000000,
     * which is negative as an int but is written as its 32 unsigned bits.
     */
    public static final int END_SIGNAL = (0xFE << 24);
    public static final int REBOOT_SIGNAL = (0xFD << 24);
    private BluetoothGatt bluetoothGatt;
    private OtaFile upgradeFile;

    private int blockCounter = 0;
    /**
     * Index of the last chunk sent within the current block. -1 means the next sendBlock starts
     * the block at chunk 0.
     */
    private int chunkCounter = -1;
    private long uploadStart;

    boolean lastBlock = false;
    boolean lastBlockSent = false;
    /**
     * Set once the remainder length for the final block has been written, so handleNextBlock does
     * not write it again.
     */
    boolean preparedForLastBlock = false;
    boolean endSignalSent = false;
    boolean rebootsignalSent = false;


    public AkyOtaUtil(BluetoothGatt bluetoothGatt, OtaFile upgradeFile) throws IOException {
        this.bluetoothGatt = bluetoothGatt;
        this.upgradeFile = upgradeFile;
        upgradeFile.initCrc();
        // Every upload starts with 240-byte blocks, each split into chunks of the default chunk
        // size.
        setFileBlockSize(240);
    }
    private int getSpotaMemDev() {
        return 0x13000000;
    }

    private int getMemParamsSPI() {
        return 0x03000104;
    }

    public void setFileBlockSize(int blockSize) {
        upgradeFile.setFileBlockSize(blockSize, BleParam.DEFAULT_FILE_CHUNK_SIZE);
    }

    public void enableNotifications() {

        LogUtils.d("Enable SPOTA_SERV_STATUS notifications");
            // Request the best possible connection interval
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.d("Connection parameters update request (high)");
            // requestConnectionPriority exists only from API 21, hence the version check.
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        // Enable notifications for SPOTA_SERV_STATUS
        BluetoothGattCharacteristic statusCharacteristic = bluetoothGatt.getService(BleParam.SPOTA_SERVICE_UUID)
                .getCharacteristic(BleParam.SPOTA_SERV_STATUS_UUID);
        bluetoothGatt.setCharacteristicNotification(statusCharacteristic, true);

        BluetoothGattDescriptor descriptor = statusCharacteristic.getDescriptor(BleParam.CLIENT_CONFIG_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // setCharacteristicNotification only enables delivery on the phone. Writing the client
        // configuration descriptor is what asks the peripheral to send notifications.
        bluetoothGatt.writeDescriptor(descriptor);
    }

    public void setSpotaGpioMap() {
        int memParamsSPI = getMemParamsSPI();
        LogUtils.d("setSpotaGpioMap: " + String.format("%#010x", memParamsSPI));
        BluetoothGattCharacteristic gpioMapCharacteristic = bluetoothGatt.getService(BleParam.SPOTA_SERVICE_UUID)
                .getCharacteristic(BleParam.SPOTA_GPIO_MAP_UUID);
        gpioMapCharacteristic.setValue(memParamsSPI, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        bluetoothGatt.writeCharacteristic(gpioMapCharacteristic);
    }

    public void setSpotaMemDev(String mDeviceAddress) {
        LogUtils.d("Uploading " + upgradeFile.getFileName() + " to " + mDeviceAddress + ".\nPlease wait until the process is completed.");
        LogUtils.d(String.format("Firmware CRC: %#04x", 0xFF & upgradeFile.getCrc()));
        LogUtils.d("Upload size: " + upgradeFile.getNumberOfBytes() + " bytes");
        LogUtils.d("Chunk size: " + upgradeFile.getFileChunkSize() + " bytes");
        LogUtils.d("Acquire wake lock");
        uploadStart = new Date().getTime();

        BluetoothGattCharacteristic memDevCharacteristic = bluetoothGatt.getService(BleParam.SPOTA_SERVICE_UUID)
                .getCharacteristic(BleParam.SPOTA_MEM_DEV_UUID);

        int spotaMemDev = getSpotaMemDev();
        memDevCharacteristic.setValue(spotaMemDev, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        bluetoothGatt.writeCharacteristic(memDevCharacteristic);

        LogUtils.d("setSpotaMemDev: " + String.format("%#010x", spotaMemDev));
    }

    public void setPatchLength() {
        int patchLength = upgradeFile.getFileBlockSize();
        if (lastBlock || upgradeFile.getNumberOfBytes() < upgradeFile.getFileBlockSize()) {
            // The last block, or a single block shorter than the block size, carries only the
            // remainder. For example, 1000 bytes in 240-byte blocks gives 1000 % 240 = 40.
            patchLength = upgradeFile.getNumberOfBytes() % upgradeFile.getFileBlockSize();
            // When the file size divides evenly by the block size, handleNextBlock skips this
            // call, so the full block length stays in force for the last block.
            preparedForLastBlock = true;
        }
        LogUtils.d("setPatchLength: " + patchLength + " - " + String.format("%#06x", patchLength));

        BluetoothGattCharacteristic patchLengthCharacteristic = bluetoothGatt.getService(BleParam.SPOTA_SERVICE_UUID)
                .getCharacteristic(BleParam.SPOTA_PATCH_LEN_UUID);
        // The length is written as 16 bits, so block sizes above 65535 cannot be expressed.
        patchLengthCharacteristic.setValue(patchLength, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        bluetoothGatt.writeCharacteristic(patchLengthCharacteristic);
    }

    /**
     * Advances the upload by one write and returns true only when called after the end signal has
     * gone out. Blocks before the last are sent chunk by chunk. On the last block, the remainder
     * length is written first if needed, then its chunks, then the end signal.
     */
    public boolean handleNextBlock() {
        if (!lastBlock) {
            sendBlock();
        } else {
            if (!preparedForLastBlock && upgradeFile.getNumberOfBytes() % upgradeFile.getFileBlockSize() != 0) {
                setPatchLength();
            } else {
                if (!lastBlockSent) {
                    sendBlock();
                } else {
                    if (endSignalSent) {
                        return true;
                    } else {
                        sendEndSignal();
                    }
                }
            }
        }
        return false;
    }

    public float getProgress() {
        // Share of blocks already completed: 2 done of 5 gives 40.
        return ((float) blockCounter / upgradeFile.getNumberOfBlocks()) * 100;
    }

    /**
     * Sends the next chunk of the currently processed block and returns the progress in percent.
     */
    public float sendBlock() {
        // Counts the block being sent as already done, so every chunk of the first of 5 blocks
        // reports 20.
        float progress = (((float) (blockCounter + 1)) / upgradeFile.getNumberOfBlocks()) * 100;
        byte[] chunk;
        // Once the last block has gone out, nothing is written and only the progress is returned.
        if (!lastBlockSent) {
            byte[][] currentBlock = upgradeFile.getBlock(blockCounter);
            chunkCounter++;
            // Kept in a separate variable because chunkCounter is reset to -1 below when this is
            // the block's last chunk.
            int chunkIndex = chunkCounter;
            if (chunkCounter == 0) {
                LogUtils.d("Current block: " + (blockCounter + 1) + " of " + upgradeFile.getNumberOfBlocks());
            }

            boolean endOfBlock = false;
            if (chunkCounter == currentBlock.length - 1) {
                chunkCounter = -1;
                endOfBlock = true;
            }
            // get chunk of data to send
            chunk = currentBlock[chunkIndex];

            LogUtils.d("Sending block " + (blockCounter + 1) + ", chunk " + (chunkIndex + 1) + " of " + currentBlock.length + ", size " + chunk.length);

            BluetoothGattCharacteristic patchDataCharacteristic = bluetoothGatt.getService(BleParam.SPOTA_SERVICE_UUID)
                    .getCharacteristic(BleParam.SPOTA_PATCH_DATA_UUID);
            patchDataCharacteristic.setValue(chunk);
            patchDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            boolean b = bluetoothGatt.writeCharacteristic(patchDataCharacteristic);
            LogUtils.d("writeCharacteristic: " + b);
            // last chunk of the block was sent
            if (endOfBlock) {
                // Take 3 blocks: after block 0 the counter becomes 1, and after block 1 it becomes
                // 2 and lastBlock is set. After block 2 only lastBlockSent is set, and the counter
                // stays at 2. A single block is flagged as last right here, so it goes straight to
                // lastBlockSent.
                if (upgradeFile.getNumberOfBlocks() == 1) {
                    lastBlock = true;
                }
                if (!lastBlock) {
                    blockCounter++;
                } else {
                    lastBlockSent = true;
                }
                if (blockCounter + 1 == upgradeFile.getNumberOfBlocks()) {
                    lastBlock = true;
                }
            }
        }
        return progress;
    }
    public void sendEndSignal() {
        LogUtils.d("sendEndSignal");
        //Send End Signal
        BluetoothGattCharacteristic memDevCharacteristic = bluetoothGatt.getService(BleParam.SPOTA_SERVICE_UUID)
                .getCharacteristic(BleParam.SPOTA_MEM_DEV_UUID);
        memDevCharacteristic.setValue(END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        bluetoothGatt.writeCharacteristic(memDevCharacteristic);
        // Makes the next handleNextBlock call return true.
        endSignalSent = true;
    }

    /**
     * handleNextBlock never calls this, so the reboot has to be requested on its own.
     */
    public void sendRebootSignal() {
        LogUtils.d("sendRebootSignal");
        //Send Reboot Signal
        BluetoothGattCharacteristic memDevCharacteristic = bluetoothGatt.getService(BleParam.SPOTA_SERVICE_UUID)
                .getCharacteristic(BleParam.SPOTA_MEM_DEV_UUID);
        memDevCharacteristic.setValue(REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        bluetoothGatt.writeCharacteristic(memDevCharacteristic);
        rebootsignalSent = true;
    }

    /**
     * Returns -1 between blocks; otherwise it is the index of the last chunk sent in the current
     * block.
     */
    public int getChunkCounter() {
        return chunkCounter;
    }
}
