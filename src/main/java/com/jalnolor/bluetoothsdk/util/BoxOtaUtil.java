/*
 * Uploads a firmware file over one GATT characteristic as a sequence of small command frames, each
 * starting with an opcode byte: 0xef asks for available space, then 0xfd starts, 0xfe gives the
 * file size, 0xff gives the block count and chunk size, 0xfb carries a chunk, and 0xfc ends a
 * block. Each call writes at most one frame. The boolean flags and the block and chunk counters
 * record what has gone out, so repeated calls to handleNextHeadBlock, then handleNextBlock and
 * sendCurrentBlock, step through the header, every chunk of a block, and that block's end frame.
 * Android allows one pending GATT write at a time, so each call has to wait for the previous write
 * to complete.
 */
package com.jalnolor.bluetoothsdk.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.jalnolor.bluetoothsdk.model.OtaFile;

import java.io.IOException;
import java.util.Date;

public class BoxOtaUtil {
    /**
     * Block size in bytes, with MTU used as the chunk size. 16000 / 250 = 64 chunks per full
     * block, so chunk indices 0..63 fit the one-byte index in a chunk frame.
     */
    private final static int PART = 16000;
    private final static int MTU = 250;
    private final static int BLOCK_INDEX_ERROR = -1;

    private BluetoothGatt bluetoothGatt;

    private BluetoothGattCharacteristic bleSendCharacteristic;
    private BluetoothGattCharacteristic bleReceiveCharacteristic;
    private OtaFile upgradeFile; // 固件bin文件
    /**
     * Both counters start at -1 so that the first increment lands on index 0.
     */
    private int blockCounter = BLOCK_INDEX_ERROR;
    private int chunkCounter = BLOCK_INDEX_ERROR;
    boolean lastBlock = false;
    boolean availableSpaceSent = false;
    boolean headBlockSent = false;
    boolean headFileSizeSent = false;
    boolean headBlockSizeSent = false;
    /**
     * Starting true, with lastChunk also true, makes sendCurrentBlock return false until sendPart
     * has prepared a block.
     */
    boolean endSignalSent = true;
    boolean lastChunk = true;
    private int availableSpace;

    private long uploadStart; // 升级开始时间 毫秒

    public BoxOtaUtil(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bleSendCharacteristic, BluetoothGattCharacteristic bleReceiveCharacteristic, OtaFile upgradeFile) throws IOException {
        this.bluetoothGatt = bluetoothGatt;
        this.bleSendCharacteristic = bleSendCharacteristic;
        this.bleReceiveCharacteristic = bleReceiveCharacteristic;
        this.upgradeFile = upgradeFile;
        // init must run before the sizes are set, and an IOException from it aborts construction.
        this.upgradeFile.init();
        setFileBlockSize();
    }

    /**
     * 设置文件分块大小
     */
    public void setFileBlockSize() {
        int fileBlockSize = PART;
        int fileChunkSize = MTU;
        upgradeFile.setFileBlockSize(fileBlockSize, fileChunkSize);
    }

    /**
     * Only requests high connection priority, on API 21 and later. It does not enable any
     * notification itself.
     */
    public void enableNotifications() {
        LogUtils.d("Enable SPOTA_SERV_STATUS notifications");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.d("Connection parameters update request (high)");
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * Writes the whole array as one characteristic value, so a frame must fit in a single write.
     */
    public void sendData(byte[] data) {
        bleSendCharacteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(bleSendCharacteristic);
    }

    public void setAvailableSpace(int availableSpace) {
        this.availableSpace = availableSpace;
    }

    /**
     * A single-byte query frame. It is not part of the handleNextHeadBlock sequence, so it has to
     * be sent separately.
     */
    public void getAvailableSpace() {
        this.availableSpaceSent = true;
        byte[] data = new byte[1];
        data[0] = (byte) 0xef; // 239
        sendData(data);
    }

    public void setOtaStart() {
        this.headBlockSent = true;
        LogUtils.d("Uploading " + upgradeFile.getFileName() + "\nPlease wait until the process is completed.");
        this.uploadStart = new Date().getTime();
        byte[] data = new byte[1];
        data[0] = (byte) 0xfd; // 253
        sendData(data);
    }

    /**
     * The file size is sent big-endian in 4 bytes. For example, 70000 (0x00011170) is sent as fe
     * 00 01 11 70.
     */
    public void setOtaFileSize() {
        this.headFileSizeSent = true;
        int otaFileSize = upgradeFile.getNumberOfBytes();
        LogUtils.d("otaFileSize: " + otaFileSize + " - " + otaFileSize);
        byte[] data = new byte[5];
        data[0] = (byte) 0xfe; // 254
        data[1] = (byte) ((otaFileSize >> 24) & 0xFF);
        data[2] = (byte) ((otaFileSize >> 16) & 0xFF);
        data[3] = (byte) ((otaFileSize >> 8) & 0xFF);
        data[4] = (byte) (otaFileSize & 0xFF);
        sendData(data);
    }

    /**
     * Block count and chunk size are each sent as a 16-bit big-endian pair. For example, 5 blocks
     * of 250-byte chunks gives ff 00 05 00 fa. Only the low 16 bits of each value survive.
     */
    public void setOtaPartSize() {
        this.headBlockSizeSent = true;
        int otaPartSize = upgradeFile.getNumberOfBlocks();
        int otaChunkPartSize = upgradeFile.getFileChunkSize();
        LogUtils.d("otaPartSize: " + otaPartSize + " - " + otaChunkPartSize);
        byte[] data = new byte[5];
        data[0] = (byte) 0xff; // 255
        data[1] = ((byte) (otaPartSize / 256));
        data[2] = ((byte) (otaPartSize % 256));
        data[3] = ((byte) (otaChunkPartSize / 256));
        data[4] = ((byte) (otaChunkPartSize % 256));
        sendData(data);
    }

    /**
     * Sends the byte length of the block and its index. For example, block 4 of a 70000-byte file
     * spans 64000..70000, so the frame is fc 17 70 00 04 (6000 = 0x1770).
     */
    public void setOtaPartEnd(int startRange, int endRange, int currentPart) {
        endSignalSent = true;
        int otaPartSize = endRange - startRange;
        byte[] data = new byte[5];
        data[0] = (byte) 0xfc;
        data[1] = ((byte) (otaPartSize / 256));
        data[2] = ((byte) (otaPartSize % 256));
        data[3] = ((byte) (currentPart / 256));
        data[4] = ((byte) (currentPart % 256));
        sendData(data);
    }

    /**
     * Sends start, file size and block size in that fixed order, one per call, and returns false
     * once all three have gone out.
     */
    public boolean handleNextHeadBlock() {
        if (!headBlockSent) {
            setOtaStart();
            return true;
        } else if (!headFileSizeSent) {
            setOtaFileSize();
            return true;
        } else if (!headBlockSizeSent) {
            setOtaPartSize();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves to the next block index and sends its first chunk. After the last block has been
     * started, it returns false even if that block's chunks are still being sent through
     * sendCurrentBlock.
     */
    public boolean handleNextBlock() {
        if (!lastBlock) {
            blockCounter += 1;
            return sendPart(blockCounter);
        } else {
            return false;
        }
    }

    /**
     * For example, with 5 blocks and blockCounter 1, progress is 2 / 5 * 100 = 40. Before any
     * block, -1 + 1 gives 0.
     */
    public float getProgress() {
        return ((float) (blockCounter + 1) / upgradeFile.getNumberOfBlocks()) * 100F;
    }

    /**
     * Resets the per-block state for any index, so it can also resend a given block directly.
     */
    public boolean sendPart(int currentBlock) {
        endSignalSent = false;
        lastChunk = false;
        blockCounter = currentBlock;
        chunkCounter = BLOCK_INDEX_ERROR;
        // For example, with 5 blocks, sendPart(4) marks the last block because 4 + 1 >= 5.
        if (currentBlock + 1 >= upgradeFile.getNumberOfBlocks()) lastBlock = true;
        return sendCurrentBlock();
    }

    /**
     * Each call either sends the next chunk, then the block-end frame after the final chunk, or
     * returns false once both are done.
     */
    public boolean sendCurrentBlock() {
        if (!lastChunk) {
            byte[][] currentBlock = upgradeFile.getBlock(blockCounter);
            this.chunkCounter += 1;
            // lastChunk is set while the final chunk is being sent, so the next call goes to the
            // end-frame branch.
            if (this.chunkCounter == (currentBlock.length - 1))
                this.lastChunk = true;
            byte[] followingChunk = currentBlock[this.chunkCounter];
            byte[] data = new byte[followingChunk.length + 2];
            data[0] = (byte) 0xfb;
            // The chunk index is truncated to one byte, so blocks above 256 chunks would repeat
            // indices. A 250-byte chunk makes a 252-byte frame.
            data[1] = (byte) this.chunkCounter;
            for (int i = 0; i < followingChunk.length; i++) {
                data[i + 2] = followingChunk[i];
            }
            sendData(data);
            return true;
        } else if (!endSignalSent) {
            int otaPartNr = blockCounter;
            int otaCurrentStartRange = otaPartNr * upgradeFile.getFileBlockSize();
            int otaCurrentEndRange = (otaPartNr + 1) * upgradeFile.getFileBlockSize();

            // The final block is clipped to the file length, so its end frame reports only the
            // bytes that actually remain.
            if (otaCurrentEndRange > upgradeFile.getNumberOfBytes())
                otaCurrentEndRange = upgradeFile.getNumberOfBytes();

            setOtaPartEnd(otaCurrentStartRange, otaCurrentEndRange, otaPartNr);
            return true;
        } else return false;
    }

    public int getChunkCounter() {
        return chunkCounter;
    }
}
