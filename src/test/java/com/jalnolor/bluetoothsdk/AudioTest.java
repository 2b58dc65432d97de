/*
 * Checks the audio helpers under plain JUnit: the ADPCM decoder, the resampling filter, the Util
 * sample and byte conversions, and the native JNI decoder against the Java one. PACKET is the one
 * 8-byte input shared by the ADPCM and native tests, so both decode exactly the same codes.
 */
package com.jalnolor.bluetoothsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnetia.JNI;
import com.jalnolor.bluetoothsdk.util.Util;

import org.junit.Test;

import java.util.Arrays;

/**
 * Plain JVM tests: the decoders need no Android, and the native stand-in loads from
 * java.library.path.
 */
public class AudioTest {
    private static final byte[] PACKET = {0x17, 0x7F, (byte) 0x88, 0x3C, 0x51, (byte) 0xA6, 0x04, 0x70};

    @Test
    public void adpcmKeepsItsStateAcrossPackets() {
        // Each input byte yields two 16-bit samples, so 8 bytes give 32 output bytes. Feeding the
        // two halves to one decoder must reproduce the two 16-byte halves of the whole, which only
        // holds if the decoder's state carries over between convert calls.
        byte[] whole = new AdpcmDecoder().convert(PACKET);
        AdpcmDecoder decoder = new AdpcmDecoder();
        byte[] first = decoder.convert(Arrays.copyOfRange(PACKET, 0, 4));
        byte[] second = decoder.convert(Arrays.copyOfRange(PACKET, 4, 8));
        assertEquals(PACKET.length * 4, whole.length);
        assertArrayEquals(Arrays.copyOfRange(whole, 16, 32), second);
        assertArrayEquals(Arrays.copyOfRange(whole, 0, 16), first);
        // Code 1 at step 7: 7 >> 3 = 0, plus 7 >> 2 = 1.
        assertEquals(1, Util.toShortArray(whole)[0]);
    }

    @Test
    public void resamplingUpsamplesMonoAndStereo() {
        short[] mono = new short[160];
        for (int i = 0; i < mono.length; i++) {
            mono[i] = (short) (Math.sin(i / 8.0) * 8000);
        }
        byte[] monoOut = new ResamplingFilter(8000, 16000, 1).convert(Util.toByteArray(mono));
        // Doubling the rate doubles the sample count, allowing a difference of two samples.
        assertEquals(mono.length * 2, Util.toShortArray(monoOut).length, 2);

        short[] stereo = new short[mono.length * 2];
        for (int i = 0; i < mono.length; i++) {
            stereo[i * 2] = mono[i];
            stereo[i * 2 + 1] = (short) -mono[i];
        }
        short[] stereoOut = Util.toShortArray(new ResamplingFilter(8000, 16000, 2).convert(Util.toByteArray(stereo)));
        // Interleaved stereo has two shorts per frame, hence the tolerance of four.
        assertEquals(stereo.length * 2, stereoOut.length, 4);
        // The right channel is the negated left, so each output pair must stay opposite. The first
        // 20 shorts, ten frames, are skipped.
        for (int i = 20; i < stereoOut.length; i += 2) {
            assertEquals(-stereoOut[i], stereoOut[i + 1], 2);
        }
    }

    @Test
    public void byteConversionsRoundTrip() {
        short[] samples = {0x1234, -2, 0, Short.MAX_VALUE};
        byte[] little = Util.toByteArray(samples);
        // toByteArray is little-endian, so 0x1234 stores 0x34 first.
        assertEquals(0x34, little[0]);
        assertArrayEquals(samples, Util.toShortArray(little));
        byte[] big = {0x12, 0x34, (byte) 0xFF, (byte) 0xFE, 0x01};
        // toShortArray2 reads big-endian pairs: 0xFF 0xFE gives -2, and the odd trailing byte 0x01
        // is dropped.
        assertArrayEquals(new short[]{0x1234, -2}, Util.toShortArray2(big));
    }

    @Test
    public void nativeDecoderMatchesAdpcmAndRatesTheSignal() {
        // Resetting first keeps state from another test out of the output. After a reset the
        // rating reads 0, and decoding the same packet again repeats the first result exactly.
        JNI.ResetDecode();
        short[] samples = new short[PACKET.length * 2];
        assertEquals(samples.length, JNI.DecodeBLE(PACKET, samples, PACKET.length));
        assertArrayEquals(Util.toShortArray(new AdpcmDecoder().convert(PACKET)), samples);
        assertTrue(JNI.GetSigQua() > 0);
        JNI.ResetDecode();
        assertEquals(0, JNI.GetSigQua());
        short[] again = new short[samples.length];
        JNI.DecodeBLE(PACKET, again, PACKET.length);
        assertArrayEquals(samples, again);
    }
}
