/*
 * Splits a 16-bit value into its high and low bytes and rebuilds it. For example, -2 splits into
 * 0xFF and 0xFE, and buildUint16 joins them back to -2.
 */
package com.jalnolor.bluetoothsdk.util;

public class Conversion {
    public Conversion() {
    }

    /**
     * 二进制的低8位
     */
    public static byte loUint16(short value) {
        return (byte) (value & 255);
    }

    /**
     * 二进制的高8位 右移8位
     */
    public static byte hiUint16(short value) {
        return (byte) (value >> 8);
    }

    public static short buildUint16(byte high, byte low) {
        return (short) ((high << 8) + (low & 255));
    }
}
