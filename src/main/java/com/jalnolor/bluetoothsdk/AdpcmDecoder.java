/*
 * Decodes 4-bit IMA ADPCM into 16-bit little-endian PCM. Each input byte yields two samples, high
 * nibble first, and each sample adds or subtracts a difference built from a step size looked up in
 * STEP_TABLE. The predictor and step index live in the public state object and carry over between
 * convert calls. Consecutive chunks of one stream must therefore pass through the same decoder, in
 * order.
 */
package com.jalnolor.bluetoothsdk;

/**
 * <h3>ADPCM解码器</h3>
 */
public class AdpcmDecoder implements ByteConverter {

    /**
     * 解码状态
     */
    public DecoderState state = new DecoderState();

    public static class DecoderState {

        /**
         * 步长表索引
         */
        public int stepIndex = 0;
        /**
         * predictor
         */
        public int predictor = 0;

    }

    @Override
    public byte[] convert(byte[] source) {
        byte[] data = new byte[2];
        //每个字节含两个4位样本，每个样本解码为16位(2字节)
        byte[] target = new byte[source.length * 4];
        int i;
        for (i = 0; i < source.length; i++) {

            //低4位
            data[1] = (byte) (source[i] & 0xf);
            //高4位
            data[0] = (byte) ((source[i] >> 4) & 0xf);

            // 遍历各个节点进行解码 decode
            for (int j = 0; j < 2; j++) {

                int step = STEP_TABLE[state.stepIndex];
                int diff = 0;

                // calculate the difference and insert it
                if ((data[j] & 4) > 0) diff += step;
                if ((data[j] & 2) > 0) diff += step >> 1;
                if ((data[j] & 1) > 0) diff += step >> 2;
                // Worked example: at stepIndex 0 the step is 7, and nibble 5 (bits 4 and 1) gives
                // diff 7 + 1 + 0 = 8, so the predictor rises by 8 and stepIndex moves up by 4.
                diff += step >> 3;

                //第4位为符号位
                if ((data[j] & 8) > 0) state.predictor -= diff;
                else state.predictor += diff;

                //限制在16位有符号范围内
                if (state.predictor > 32767) state.predictor = 32767;
                else if (state.predictor < -32768) state.predictor = -32768;

                // adjust index into step predictor_table
                state.stepIndex += INDEX_ADJUST_TABLE[data[j]];
                // Clamping to 0..88 keeps the next STEP_TABLE lookup in bounds, since the table's
                // last index is 88.
                if (state.stepIndex < 0) state.stepIndex = 0;
                if (state.stepIndex > 88) state.stepIndex = 88;

                // Sample k = i*2+j starts at byte 2k, low byte first; for example, i=1 and j=0
                // write bytes 4 and 5.
                int n = 2/*bytes per sample*/ * (i * 2 + j);
                target[n] = (byte) (state.predictor & 0x00ff);
                target[n + 1] = (byte) ((state.predictor >> 8) & 0x00ff);
            }
        }

        return target;
    }

    public static final int[] INDEX_ADJUST_TABLE =
            {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    public static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

}
