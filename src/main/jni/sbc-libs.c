/*
 * sbc-libs: JNI side of com.samsung.jni.SBCdec. mSBC decoding is handed on to libsbc.
 *
 * SBCdec holds no native handle, so each instance's decoder is kept here, found by the object
 * (weak global reference). process gets the 54 bytes that follow a frame's sync header
 * (AD 00 00) and writes one frame of 16-bit little-endian PCM (120 samples, 240 bytes).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sbc/sbc.h>

#define MSBC_HEADER_LEN 3
#define MSBC_FRAME_LEN 57
#define MSBC_PCM_LEN 240

struct decoder {
    jweak owner;
    sbc_t sbc;
    struct decoder *next;
};

static struct decoder *decoders;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Called with lock held. Returns the link that points at obj's decoder, or at NULL. */
static struct decoder **find(JNIEnv *env, jobject obj)
{
    struct decoder **d = &decoders;
    while (*d && !(*env)->IsSameObject(env, (*d)->owner, obj))
        d = &(*d)->next;
    return d;
}

JNIEXPORT void JNICALL Java_com_samsung_jni_SBCdec_init_1msbc(JNIEnv *env, jobject obj)
{
    struct decoder *d = calloc(1, sizeof(*d));
    if (d == NULL || sbc_init_msbc(&d->sbc, 0) < 0) {
        free(d);
        return;
    }
    d->sbc.endian = SBC_LE;
    d->owner = (*env)->NewWeakGlobalRef(env, obj);
    pthread_mutex_lock(&lock);
    d->next = decoders;
    decoders = d;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_samsung_jni_SBCdec_process(JNIEnv *env, jobject obj,
        jbyteArray data, jbyteArray decode)
{
    uint8_t frame[MSBC_FRAME_LEN] = { 0xAD, 0x00, 0x00 };
    uint8_t pcm[MSBC_PCM_LEN] = { 0 };  /* a frame that does not decode gives silence */
    jsize in_len = (*env)->GetArrayLength(env, data);
    jsize out_len = (*env)->GetArrayLength(env, decode);
    size_t written = 0;
    ssize_t ret = -1;
    struct decoder *d;

    if (in_len > MSBC_FRAME_LEN - MSBC_HEADER_LEN)
        in_len = MSBC_FRAME_LEN - MSBC_HEADER_LEN;
    if (out_len > MSBC_PCM_LEN)
        out_len = MSBC_PCM_LEN;
    (*env)->GetByteArrayRegion(env, data, 0, in_len, (jbyte *) frame + MSBC_HEADER_LEN);

    pthread_mutex_lock(&lock);
    d = *find(env, obj);
    if (d != NULL)
        ret = sbc_decode(&d->sbc, frame, MSBC_HEADER_LEN + in_len, pcm, sizeof(pcm), &written);
    pthread_mutex_unlock(&lock);

    (*env)->SetByteArrayRegion(env, decode, 0, out_len, (jbyte *) pcm);
    return ret < 0 ? (jint) ret : (jint) written;
}

JNIEXPORT void JNICALL Java_com_samsung_jni_SBCdec_deinit_1msbc(JNIEnv *env, jobject obj)
{
    struct decoder **link, *d;

    pthread_mutex_lock(&lock);
    link = find(env, obj);
    d = *link;
    if (d != NULL)
        *link = d->next;
    pthread_mutex_unlock(&lock);
    if (d == NULL)
        return;
    sbc_finish(&d->sbc);
    (*env)->DeleteWeakGlobalRef(env, d->owner);
    free(d);
}
