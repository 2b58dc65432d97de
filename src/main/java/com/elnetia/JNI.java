/*
 * Exposes static native methods, backed by a library loaded once at class initialization.
 */
package com.elnetia;

public class JNI {

    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("LifeguardFetalSDK");
    }

    public static native int DecodeBLE(byte[] recBuf, short[] Buf, int length);

    public static native void ResetDecode();
    public static native int GetSigQua();

}
