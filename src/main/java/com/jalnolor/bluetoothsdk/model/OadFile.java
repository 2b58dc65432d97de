package com.jalnolor.bluetoothsdk.model;

import android.content.Context;

import com.jalnolor.bluetoothsdk.util.Conversion;
import com.jalnolor.bluetoothsdk.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 固件升级文件读取类
 */
public class OadFile {
    /**
     * Images longer than 256 KiB are cut off, and bytes past the end of the file stay zero.
     */
    private final byte[] mFileBuffer = new byte[256 * 1024]; // read into a 256kB buffer.
    short ver, len;
    Character imgType;
    byte[] uid = new byte[4];

    public short getVer() {
        return ver;
    }

    public void setVer(short ver) {
        this.ver = ver;
    }

    public short getLen() {
        return len;
    }

    public void setLen(short len) {
        this.len = len;
    }

    public Character getImgType() {
        return imgType;
    }

    public void setImgType(Character imgType) {
        this.imgType = imgType;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    public byte[] getFileBuffer() {
        return mFileBuffer;
    }

    /**
     * With isAssets, path is an asset name; otherwise it is a file system path. The header fields
     * are filled after the read.
     */
    public boolean loadFile(Context mContext, String path, boolean isAssets) throws Exception {
        InputStream inStream;
        try {
            if (isAssets) {
                //读取assets文件下的文件,path是文件名
                inStream = mContext.getAssets().open(path);
            } else {
                File file = new File(path);
                //读取文件系统上的文件
                inStream = new FileInputStream(file);
            }
            // A read may return fewer bytes than asked, so reading goes on until the buffer is full
            // or the stream ends.
            int total = 0;
            int len;
            while (total < mFileBuffer.length
                    && (len = inStream.read(mFileBuffer, total, mFileBuffer.length - total)) != -1) {
                total += len;
            }
            inStream.close();
        } catch (IOException e) {
            LogUtils.e("File open failed: " + path + ". IOException e = " + e.getMessage());
            // Rethrown as a new IOException carrying the path and the original message.
            throw new IOException("File open failed: " + path + ". IOException e = " + e.getMessage());
        }

        // Version number is 2 bytes little endian starting at byte offset 4 of the image. (bit 0 is image type bit)
        this.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        // Length is 2 bytes little endian starting at byte offset 6 of the image.
        this.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);

        // Bytes 0x35, 0x12 at offsets 4 and 5 give version 0x1235. Bit 0 is set, so the image is
        // 'B'; an even version means 'A'. Values above 0x7FFF become negative shorts, and the bit
        // test still holds.
        this.imgType = (1 == (this.ver & 0x01)) ? 'B' : 'A';

        // User ID is the 4 bytes starting at byte offset 8.
        System.arraycopy(mFileBuffer, 0x08, this.uid, 0, 4);

        LogUtils.i("Image " + this.imgType + " selected.\n");

        // Failure shows as an exception.
        return true;
    }
}
