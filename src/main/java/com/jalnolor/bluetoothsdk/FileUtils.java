/*
 * Stream helpers: compareFile reads two files in 512-byte chunks and throws RuntimeException on a
 * size or content mismatch, and copy moves every byte from an input stream to an output stream.
 */
package com.jalnolor.bluetoothsdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileUtils {
    public static void compareFile(String path1, String path2) throws IOException {
        try (InputStream is1 = new FileInputStream(path1);
             InputStream is2 = new FileInputStream(path2)) {

            // Fails before any read when the streams report different available() counts; for
            // fresh FileInputStreams this compares file lengths.
            if (is1.available() != is2.available()) {
                throw new RuntimeException("is1 size  !=  is2 size");
            }

            System.out.println("==========  compare  size ======" + is1.available());

            int step = 512;
            byte[] buf1 = new byte[step];
            byte[] buf2 = new byte[step];
            int len = 0;
            int totalLen = 0;
            while (len != -1) {
                len = is1.read(buf1);
                // totalLen is advanced by the count read from the second file only.
                len = is2.read(buf2);
                totalLen += len;
                // Compares the whole 512-byte buffers, and the exception message reports the
                // running total reached at the failing chunk.
                if (!Arrays.equals(buf1, buf2)) {
                    throw new RuntimeException("not equal in " + totalLen);
                }

            }
        }
    }


    /**
     * Copies in 1024-byte chunks until end of stream, then closes both streams, also after an
     * error. Callers must not reuse them afterward.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                // Writes only len bytes, so a short final read does not emit leftover bytes from
                // the previous chunk.
                os.write(buffer, 0, len);
            }
        } finally {
            is.close();
            os.close();
        }
    }
}
