/*
 * Stand-in for the native fetal-heart decoder libLifeguardFetalSDK.so, which can't be had here.
 * It decodes 4-bit IMA ADPCM packets (high nibble first, as AdpcmDecoder does) into 16-bit
 * samples, keeps the decoder state between packets, and rates the signal of the last packet.
 */
#include <jni.h>
#include <stdlib.h>

static const int INDEX_ADJUST[16] = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
static const int STEPS[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
    337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
    2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
    15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

static int predictor = 0;
static int stepIndex = 0;
static int signalQuality = 0;

static short decodeNibble(int code) {
    int step = STEPS[stepIndex];
    int diff = step >> 3;
    if (code & 4) diff += step;
    if (code & 2) diff += step >> 1;
    if (code & 1) diff += step >> 2;
    predictor += (code & 8) ? -diff : diff;
    if (predictor > 32767) predictor = 32767;
    if (predictor < -32768) predictor = -32768;
    stepIndex += INDEX_ADJUST[code];
    if (stepIndex < 0) stepIndex = 0;
    if (stepIndex > 88) stepIndex = 88;
    return (short) predictor;
}

/* Decodes length bytes of recBuf into buf and returns the number of samples written. */
JNIEXPORT jint JNICALL Java_com_elnetia_JNI_DecodeBLE(JNIEnv *env, jclass clazz, jbyteArray recBuf, jshortArray buf, jint length) {
    jsize inLength = (*env)->GetArrayLength(env, recBuf);
    jsize outLength = (*env)->GetArrayLength(env, buf);
    if (length > inLength) length = inLength;
    if (length * 2 > outLength) length = outLength / 2;
    jbyte *in = (*env)->GetByteArrayElements(env, recBuf, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, buf, NULL);
    long amplitude = 0;
    for (int i = 0; i < length; i++) {
        out[i * 2] = decodeNibble((in[i] >> 4) & 0xf);
        out[i * 2 + 1] = decodeNibble(in[i] & 0xf);
        amplitude += labs(out[i * 2]) + labs(out[i * 2 + 1]);
    }
    /* Quality 0 to 100: the mean amplitude against a quarter of full scale. */
    signalQuality = length > 0 ? (int) (amplitude / (length * 2) * 100 / 8192) : 0;
    if (signalQuality > 100) signalQuality = 100;
    (*env)->ReleaseByteArrayElements(env, recBuf, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buf, out, 0);
    return length * 2;
}

JNIEXPORT void JNICALL Java_com_elnetia_JNI_ResetDecode(JNIEnv *env, jclass clazz) {
    predictor = 0;
    stepIndex = 0;
    signalQuality = 0;
}

JNIEXPORT jint JNICALL Java_com_elnetia_JNI_GetSigQua(JNIEnv *env, jclass clazz) {
    return signalQuality;
}
