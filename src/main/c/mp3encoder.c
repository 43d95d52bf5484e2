/*
 * Native side of com.module.callrecorder.mp3lame.MP3Encoder on LAME (libmp3lame). The encoder
 * handle is kept in the object's m_native_pointer field.
 */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

static lame_global_flags *get_encoder(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "m_native_pointer", "J");
    return (lame_global_flags *) (intptr_t) (*env)->GetLongField(env, self, field);
}

static void set_encoder(JNIEnv *env, jobject self, lame_global_flags *encoder) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "m_native_pointer", "J");
    (*env)->SetLongField(env, self, field, (jlong) (intptr_t) encoder);
}

/* Constant bit rate at bitRate kbps, sample rate kept; quality is LAME's 0 (best) to 9 (fastest). */
JNIEXPORT void JNICALL Java_com_module_callrecorder_mp3lame_MP3Encoder_native_1init(
        JNIEnv *env, jobject self, jint sampleRate, jint channelCount, jint bitRate, jint quality,
        jint encoderPreset) {
    lame_global_flags *encoder = lame_init();
    lame_set_in_samplerate(encoder, sampleRate);
    lame_set_out_samplerate(encoder, sampleRate);
    lame_set_num_channels(encoder, channelCount);
    lame_set_mode(encoder, channelCount == 1 ? MONO : JOINT_STEREO);
    lame_set_VBR(encoder, vbr_off);
    lame_set_brate(encoder, bitRate);
    lame_set_quality(encoder, quality);
    lame_set_bWriteVbrTag(encoder, 0);
    lame_init_params(encoder);
    set_encoder(env, self, encoder);
}

/* Returns the number of MP3 bytes written into outputBuffer, or a negative LAME error. */
JNIEXPORT jint JNICALL Java_com_module_callrecorder_mp3lame_MP3Encoder_native_1encode(
        JNIEnv *env, jobject self, jshortArray left, jshortArray right, jint sampleCount,
        jbyteArray outputBuffer) {
    lame_global_flags *encoder = get_encoder(env, self);
    if (encoder == NULL) return -1;
    jshort *leftSamples = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *rightSamples = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *output = (*env)->GetByteArrayElements(env, outputBuffer, NULL);
    int result = lame_encode_buffer(encoder, leftSamples, rightSamples, sampleCount,
            (unsigned char *) output, (*env)->GetArrayLength(env, outputBuffer));
    (*env)->ReleaseByteArrayElements(env, outputBuffer, output, 0);
    (*env)->ReleaseShortArrayElements(env, right, rightSamples, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, leftSamples, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_com_module_callrecorder_mp3lame_MP3Encoder_native_1flush(
        JNIEnv *env, jobject self, jbyteArray outputBuffer) {
    lame_global_flags *encoder = get_encoder(env, self);
    if (encoder == NULL) return -1;
    jbyte *output = (*env)->GetByteArrayElements(env, outputBuffer, NULL);
    int result = lame_encode_flush(encoder, (unsigned char *) output,
            (*env)->GetArrayLength(env, outputBuffer));
    (*env)->ReleaseByteArrayElements(env, outputBuffer, output, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_com_module_callrecorder_mp3lame_MP3Encoder_native_1close(
        JNIEnv *env, jobject self) {
    lame_global_flags *encoder = get_encoder(env, self);
    if (encoder == NULL) return 0;
    set_encoder(env, self, NULL);
    return lame_close(encoder);
}
