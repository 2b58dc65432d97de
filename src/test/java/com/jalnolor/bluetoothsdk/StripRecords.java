package com.jalnolor.bluetoothsdk;

/**
 * Strip-box records as the box stores them: batch id at 0, date at 1, C at 11, T at 15, T2 at 19,
 * T3 at 23.
 */
public class StripRecords {

    public static Byte[] record(int batchId, long c, long t) {
        byte[] bytes = bytes(batchId, c, t);
        Byte[] record = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            record[i] = bytes[i];
        }
        return record;
    }

    public static byte[] bytes(int batchId, long c, long t) {
        byte[] record = new byte[27];
        record[0] = (byte) batchId;
        byte[] date = {26, 12, 1, 8, 0, 0};
        System.arraycopy(date, 0, record, 1, 6);
        put(record, 11, c);
        put(record, 15, t);
        put(record, 19, t / 2);
        put(record, 23, t / 4);
        return record;
    }

    private static void put(byte[] record, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            record[offset + i] = (byte) (value >> (8 * (3 - i)));
        }
    }
}
