/*
 * Converts little-endian 16-bit PCM bytes to a higher sample rate by polyphase interpolation.
 * configure sets the rates and a fixed-point step. convert unpacks the bytes, runs filter, and
 * repacks what filter left in state.outputBuffer. filter slides input into an 8-sample history per
 * channel and, for each output sample, blends two adjacent rows of INTERP_COEFFICIENTS by a
 * fractional position. History and accumulator persist across convert calls. When the input rate
 * is not below the output rate, nothing is filtered and convert returns an empty array.
 */
package com.jalnolor.bluetoothsdk;

/**
 * 数据解码
 */

public class ResamplingFilter implements ByteConverter {
    public static final int INPUT_BITS = 13;
    public static final int OUTPUT_BITS = 13;
    public static final int BLOCK_SIZE = 896;
    public static final int GAIN_SHIFT = 8;
    public static final int FULL_SCALE = 1 << INPUT_BITS;
    public static final int DECIMATION_FACTOR = 4;
    public static final int WINDOW_SIZE = DECIMATION_FACTOR * 8;
    public static final int CHANNEL_COUNT = 2;
    public static final int BUFFER_SIZE = 16 * 192;
    public static final int ROUND_SHIFT = 8;
    public static final int SHIFT_BITS = INPUT_BITS + ROUND_SHIFT - OUTPUT_BITS;

    public static final int PHASE_COUNT = 24;
    /**
     * Nine rows of eight weights each. filter reads row phaseIndex and row phaseIndex+1, so
     * phaseIndex must stay within 0 to 7. Row 4's weights sum to 32768, which matches the final
     * shift by 15.
     */
    public static final int[] INTERP_COEFFICIENTS = {
            0, 0, 0, 32767,
            1, 0, 0, 0,
            -22, 347, -2263, 31759,
            3482, -584, 50, -1,
            -25, 484, -3379, 28865,
            8069, -1378, 134, -2,
            -20, 472, -3559, 24465,
            13443, -2275, 248, -6,
            -12, 374, -3090, 19112,
            19112, -3090, 374, -12,
            -6, 248, -2275, 13443,
            24465, -3559, 472, -20,
            -2, 134, -1378, 8069,
            28865, -3379, 484, -25,
            -1, 50, -584, 3482,
            31759, -2263, 347, -22,
            0, 0, 0, 0,
            32767, 1, 0, 0
    };

    public FilterState state = new FilterState();

    public ResamplingFilter(int inRate, int outRate, int channels) {
        configure(inRate, outRate, channels);
    }

    @Override
    public byte[] convert(byte[] bytes) {
        int[] inShorts = new int[bytes.length / 2];
        for (int i = 0, j = 0; i < bytes.length; i += 2, j++) {
            // Two bytes make one sample, low byte first. The result is 0 to 65535 and becomes
            // signed only when filter casts it to short.
            inShorts[j] = bytes[i] & 0xFF | ((bytes[i + 1] & 0xFF) << 8);
        }

        state.outputCount = 0;
        // Overwritten by filter, which sets it to the input length.
        state.remainingSamples = state.channelCount * WINDOW_SIZE;

        // only upsampling is filtered
        if (state.inputRate < state.outputRate) {
            filter(inShorts);
        }

        // For stereo, outputCount counts both channels, so it is halved to frames; for example, 10
        // shorts become 5 frames and 20 bytes.
        int channelsDivide = state.channelCount == 1 ? state.outputCount : state.outputCount >> 1;
        byte[] bytes1 = new byte[channelsDivide * state.channelCount * 2];
        for (int index = 0, j = 0; index < channelsDivide * state.channelCount; index++, j += 2) {
            short value = state.outputBuffer[index];
            // Samples are written back low byte first, matching the input order.
            bytes1[j] = (byte) (value & 0xFF);
            bytes1[j + 1] = (byte) ((value >> 8) & 0xFF);
        }
        return bytes1;
    }

    public static class FilterState {
        public int[] history = new int[25];
        public int[] historyRight = new int[25];
        public int inputRate = 0;
        public int outputRate = 0;
        public int stepFactor = 0;
        public int phaseIndex = 0;
        public int fraction = 0;
        public int accumulator = 0;
        public int channelCount = 0;
        public short[] outputBuffer = new short[BUFFER_SIZE * 2];
        public int outputCount = 0;
        public int remainingSamples = 0;
    }

    public final void configure(int inRate, int outRate, int channels) {
        state.channelCount = channels;
        state.inputRate = inRate;
        state.outputRate = outRate;

        // Reconfiguring discards the history and buffered output, so the next convert starts from
        // zeros.
        state.history = new int[25];
        state.historyRight = new int[25];
        state.outputBuffer = new short[BUFFER_SIZE * 2];

        state.outputCount = 0;
        state.remainingSamples = 0;

        state.fraction = 0;
        state.phaseIndex = 0;
        state.accumulator = 0;

        // Only the else branch feeds filter, which runs only when inRate < outRate. There,
        // stepFactor = 2^27 / outRate + 1 turns an accumulator below outRate into a 27-bit
        // position; outRate 16000 gives 8389.
        if (inRate > outRate) {
            state.stepFactor = (outRate << 13) / inRate;
            state.phaseIndex = (outRate * 2 << ROUND_SHIFT) / inRate;
            state.fraction = (1 << 24) / outRate;
        } else {
            state.stepFactor = (1 << 27) / outRate + 1;
        }
    }

    public final short clamp(int v, short min, short max) {
        short t = 0;
        // The labeled block lets each bound exit early, keeping the result within the short range
        // passed in.
        e:
        {
            if (v < min) {
                t = min;
                break e;
            }
            if (v > max) {
                t = max;
                break e;
            }
            t = (short) v;
        }
        return t;
    }

    public final void filter(int[] shorts) {
        final int[] history = state.history;
        final int[] histRight = state.historyRight;
        final int extraRightChannel = state.channelCount - 1;
        final int stepFactor = state.stepFactor;

        // Counts individual shorts, so stereo consumes two per input step.
        state.remainingSamples = shorts.length;

        // Exits only from inside, when a new input sample is needed and none remain. When the
        // accumulator is below outputRate, an output is computed before that check.
        for (; ; ) {
            int[] outSamples = new int[2];
            outSamples[0] = 0;
            outSamples[1] = 0;
            // accumulator tracks time in rate units: each output adds inputRate, and each consumed
            // input step subtracts outputRate. For 8000 to 16000 it goes 0, 8000, then 16000,
            // which consumes one sample and returns to 0, giving two outputs per input.
            for (; state.accumulator >= state.outputRate; ) {
                if (state.remainingSamples <= 0) {
                    return;
                }

                for (int i = 0; i < 7; i++) {
                    history[i] = history[i + 1];
                }

                // The cast to short reinterprets the unsigned value from convert as signed 16-bit.
                history[7] = (short) shorts[shorts.length - state.remainingSamples];
                state.remainingSamples--;

                if (extraRightChannel > 0) {
                    for (int i = 0; i < 7; i++) {
                        histRight[i] = histRight[i + 1];
                    }

                    histRight[7] = (short) shorts[shorts.length - state.remainingSamples];
                    state.remainingSamples--;
                }

                state.accumulator -= state.outputRate;
            }


            // The top bits of accumulator*stepFactor pick the row and the next 8 bits the blend.
            // For 8000 to 16000 at accumulator 8000: 8000*8389 = 67112000, >>24 gives 4, and
            // (>>16)&0xFF gives 0, so row 4 alone is used.
            state.phaseIndex = state.accumulator * stepFactor >> 24;
            state.fraction = state.accumulator * stepFactor >> 16 & 0xFF;

            for (int i = 0; i < WINDOW_SIZE / DECIMATION_FACTOR; i++) {
                // Each weight is a linear blend: this row's value times (256 - fraction) plus the
                // next row's value times fraction, rounded by +128 and >>8.
                int interpCoeff = INTERP_COEFFICIENTS[state.phaseIndex * WINDOW_SIZE / DECIMATION_FACTOR + i] *
                        (256 - state.fraction) + INTERP_COEFFICIENTS[((state.phaseIndex + 1) * WINDOW_SIZE / DECIMATION_FACTOR + i)] *
                        state.fraction + 128 >> 8;

                outSamples[0] += history[i] * interpCoeff;

                if (extraRightChannel > 0) {
                    outSamples[1] += histRight[i] * interpCoeff;
                }
            }

            // The shift by 15 brings the weighted sum back to sample scale before clamping to the
            // short range.
            outSamples[0] = outSamples[0] >> 15;

            short sound = clamp(outSamples[0], (short) 0x8000, (short) 0x7fff);
            state.outputBuffer[state.outputCount++] = sound;

            if (extraRightChannel > 0) {
                outSamples[1] = outSamples[1] >> 15;
                short soundRight = clamp(outSamples[1], (short) 0x8000, (short) 0x7fff);
                state.outputBuffer[state.outputCount++] = soundRight;
            }

            state.accumulator += state.inputRate;
        }
    }
}
