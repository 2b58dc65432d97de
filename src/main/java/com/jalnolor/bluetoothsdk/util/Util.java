/*
 * Converts between 16-bit sample arrays and byte arrays: toByteArray and toShortArray use
 * little-endian order, while toShortArray2 uses big-endian order.
 */
package com.jalnolor.bluetoothsdk.util;

public class Util {

    /**
     * Each short becomes two bytes, low byte first; e.g. 0x1234 gives 0x34 then 0x12.
     */
    public static byte[] toByteArray(short[] samples) {
        int size = samples.length;
        byte[] bytes = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }

        return bytes;
    }


    public static short[] toShortArray2(final byte buffer[]) {
        int i = 0, index = 0;
        short[] sSamples = new short[buffer.length / 2];

        // An odd trailing byte is ignored, since the result holds length / 2 shorts; e.g. bytes
        // 0x12, 0x34 give 0x1234.
        while (index + 1 <buffer.length) {
            int ret = (buffer[index] & 0xFF) << 8 | (buffer[index+1] & 0xFF);
            sSamples[i] = (short)ret;

            ++i;
            index += 2;
        }

        return sSamples;
    }


    public static short[] toShortArray(final byte buffer[]){

        int index=0;
        int i =0;
        short[] sSamples = new short[buffer.length / 2];
        while (index + 1 < buffer.length) {
            // The second byte of each pair is the high byte; e.g. bytes 0x34, 0x12 give 0x1234.
            int ret = (buffer[index+1] & 0xFF) << 8 | (buffer[index] & 0xFF);
            sSamples[i] = (short)ret;
            ++i;
            index += 2;
        }
        return sSamples;
    }


}
