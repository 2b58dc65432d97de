package com.jalnolor.bluetoothsdk;

/**
 * <h3>字节转换接口</h3>
 */
public interface ByteConverter {
    /**
     * 字节转换
     */
    byte[] convert(byte[] source);

}
