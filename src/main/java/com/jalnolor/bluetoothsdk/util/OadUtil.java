/*
 * Streams a firmware image to a BLE peripheral over GATT. sendOadHead writes a 12-byte image
 * header to the header characteristic, sets mProgramming and resets the shared progress in
 * mProgInfo. After that, sendNextBlock or sendBlock write 18-byte packets, a 2-byte block index
 * plus 16 file bytes, to the block characteristic. Progress advances only when writeCharacteristic
 * accepts a write, so a rejected block is resent from the same offset. resetBlockIndex and
 * sendBlock's iBlock argument move the position, and getCurrentIndex reports the next block to
 * send.
 */
package com.jalnolor.bluetoothsdk.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.jalnolor.bluetoothsdk.model.OadFile;

public class OadUtil {
    /**
     * Shared by all instances; sendBlock overwrites it with the shortened group size when a group
     * would run past the last block.
     */
    public static int SUM = 16; // OAD block send in group

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic oadHeadReqCharacteristic;
    private BluetoothGattCharacteristic oadBlockReqCharacteristic;
    private ProgInfo mProgInfo = new ProgInfo();
    private OadFile mOadFile;
    /**
     * Reused for every packet: bytes 0 and 1 hold the block index, bytes 2 to 17 the block data.
     */
    private final byte[] mOadBuffer = new byte[ProgInfo.OAD_BUFFER_SIZE];

    public boolean OAD_COMPLETE = false;
    public boolean mProgramming = false;
    private int nBlock = 0;
    public int oadIndex = 0;
    public int oadCountNum = 0;
    /**
     * Delay between write retries in sendBlock; once sendBlock lowers it to 1, it stays at 1 for
     * later groups.
     */
    public long sleepMillis = 3;

    public OadUtil(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic oadHeadReqCharacteristic, BluetoothGattCharacteristic oadBlockReqCharacteristic, OadFile oadFile) {
        this.bluetoothGatt = bluetoothGatt;
        this.oadHeadReqCharacteristic = oadHeadReqCharacteristic;
        this.oadBlockReqCharacteristic = oadBlockReqCharacteristic;
        this.mOadFile = oadFile;
    }

    public void
    sendOadHead(){
        mProgramming = true;
        // Bytes 0 to 1 hold the version and 2 to 3 the length, each written with loUint16 then
        // hiUint16; 4 to 7 hold the file's UID, and 8 to 11 are fixed constants.
        byte[] oadHead = new byte[12];
        oadHead[0] = Conversion.loUint16(mOadFile.getVer());
        oadHead[1] = Conversion.hiUint16(mOadFile.getVer());

        oadHead[2] = Conversion.loUint16(mOadFile.getLen());
        oadHead[3] = Conversion.hiUint16(mOadFile.getLen());

        System.arraycopy(mOadFile.getUid(), 0, oadHead, 4, 4);
        oadHead[8] = 12;
        oadHead[9] = 0;
        oadHead[10] = 15;
        oadHead[11] = 0;
        oadHeadReqCharacteristic.setValue(oadHead);
        boolean result = bluetoothGatt.writeCharacteristic(oadHeadReqCharacteristic);
        String head = BleUtils.byte2hex(oadHead);
        LogUtils.i("ww-----onCharacteristicChanged OAD_REQUEST startProgramming!######3==>" + head + "-->result:" + result);


        // The block count is the file length divided by HAL_FLASH_WORD_SIZE, e.g. 4096 bytes gives
        // 1024; the short cast wraps for counts above 32767.
        mProgInfo.init(mOadFile.getLen());
        nBlock = mProgInfo.nBlocks;
    }



    /**
     * Precondition: iBytes plus 16 must stay within the file buffer, or arraycopy throws.
     */
    public boolean sendNextBlock(){
        mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
        mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
        System.arraycopy(mOadFile.getFileBuffer(), mProgInfo.iBytes, mOadBuffer, 2, ProgInfo.OAD_BLOCK_SIZE);
        oadBlockReqCharacteristic.setValue(mOadBuffer);
        boolean result = bluetoothGatt.writeCharacteristic(oadBlockReqCharacteristic);
        if (result) {
            mProgInfo.iBlocks++;
            mProgInfo.iBytes += ProgInfo.OAD_BLOCK_SIZE;
        }
        return result;

    }

    public void resetBlockIndex(short index){
        mProgInfo.iBlocks = index;
        // E.g. index 5 gives byte offset 80.
        mProgInfo.iBytes = index * ProgInfo.OAD_BLOCK_SIZE;
    }

    /**
     * Writes sum minus successCount consecutive blocks starting at iBlock, shrinking sum so the
     * group stops at nBlock; e.g. iBlock 1016, sum 16 and nBlock 1024 give sum 8. When a block
     * still fails after its retries, it stores the number of unsent blocks in oadCountNum and
     * returns.
     */
    public void sendBlock(short iBlock,int sum,int successCount){
        mProgInfo.iBlocks = iBlock;
        mProgInfo.iBytes = iBlock*ProgInfo.OAD_BLOCK_SIZE;
        int failCon = 0;
        int againTimas = 0;
        int sumTimes = 6;
        nBlock = getnBlock();
        if (iBlock + sum > nBlock) {
            sum = nBlock - iBlock;
            SUM = sum;
        }


        for (int i = successCount; i < sum; i++) {
            mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
            mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
            System.arraycopy(mOadFile.getFileBuffer(), mProgInfo.iBytes, mOadBuffer, 2, ProgInfo.OAD_BLOCK_SIZE);
            oadBlockReqCharacteristic.setValue(mOadBuffer);
            boolean success = false;
            // Blocks the calling thread and retries, up to sumTimes tries, until the stack accepts
            // the write, sleeping sleepMillis between tries.
            do {
                success = bluetoothGatt.writeCharacteristic(oadBlockReqCharacteristic);
                if (!success) {
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            } while (!success && ++failCon < sumTimes);
            if (success) {
                failCon = 0;
                mProgInfo.iBlocks++;
                mProgInfo.iBytes += ProgInfo.OAD_BLOCK_SIZE;
            } else {
                // The do-while exits without success only once failCon has reached sumTimes, so
                // this branch lowers sleepMillis to 1 and then returns at the check below; e.g.
                // sum 16, successCount 0 and a failure at i 3 give oadCountNum 16 - 2 - 1 + 0 =
                // 13.
                if (failCon > 2 || againTimas>8) {
                    sleepMillis = 1;
                }
                i--;
                againTimas++;
                failCon++;
                if (failCon >= sumTimes) {
                    oadCountNum = sum - i - 1 + successCount;
                    return;
                }
                LogUtils.e("ww-----onCharacteristicChanged progress!###### 写数据失败 重试次数 " + againTimas + " 单次重试 " + failCon + " 休眠时间 " + sleepMillis);
            }
        }
    }


    public static class ProgInfo {
        int iBytes = 0;
        short iBlocks = 0;
        short nBlocks = 0;
        int iTimeElapsed = 0;
        int mTick = 0;

        private static final int OAD_BUFFER_SIZE = 2 + 16;
        private static final int OAD_BLOCK_SIZE = 16;
        private static final int HAL_FLASH_WORD_SIZE = 4;
        private static final int OAD_IMG_HDR_SIZE = 8;
        public static final int FILE_BUFFER_SIZE = 256 * 1024;

        public void init(int fileLen) {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;
            nBlocks = (short) (fileLen / HAL_FLASH_WORD_SIZE);
        }
    }

    public int getnBlock(){
        return nBlock;
    }


    public short getCurrentIndex(){
        return mProgInfo.iBlocks;
    }

}
