/*
 * The native side of org.lansavel.voip.media.impl.SpeexPreprocessing: echo cancellation and
 * preprocessing (denoise, VAD, residual echo suppression) of 16-bit little-endian mono frames,
 * over libspeexdsp. The state is global, one set per process; nativeInit frees and rebuilds it.
 * Each call's engine inits it while another call's threads may be using it, so every entry point
 * holds one lock.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define CLASS(name) Java_org_lansavel_voip_media_impl_SpeexPreprocessing_##name

static SpeexEchoState *echo_state;
static SpeexPreprocessState *preprocess_state;
static int frame_size; /* samples */
static int gain_shift;
static spx_int16_t *rec, *play, *out;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void read_frame(JNIEnv *env, jbyteArray array, jint offset, spx_int16_t *samples)
{
	jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
	const uint8_t *p = (const uint8_t *)bytes + offset;
	for (int i = 0; i < frame_size; i++)
		samples[i] = (spx_int16_t)(p[2 * i] | (p[2 * i + 1] << 8));
	(*env)->ReleasePrimitiveArrayCritical(env, array, bytes, JNI_ABORT);
}

static void write_frame(JNIEnv *env, jbyteArray array, jint offset, const spx_int16_t *samples)
{
	jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
	uint8_t *p = (uint8_t *)bytes + offset;
	for (int i = 0; i < frame_size; i++) {
		p[2 * i] = (uint8_t)(samples[i] & 0xff);
		p[2 * i + 1] = (uint8_t)((samples[i] >> 8) & 0xff);
	}
	(*env)->ReleasePrimitiveArrayCritical(env, array, bytes, 0);
}

static void destroy(void)
{
	if (preprocess_state)
		speex_preprocess_state_destroy(preprocess_state);
	if (echo_state)
		speex_echo_state_destroy(echo_state);
	free(rec);
	free(play);
	free(out);
	preprocess_state = NULL;
	echo_state = NULL;
	rec = play = out = NULL;
}

/* frameSize is the number of samples a frame. */
JNIEXPORT void JNICALL CLASS(nativeInit)(JNIEnv *env, jclass cls, jint frameSize, jint sampleRate, jint filterLength)
{
	pthread_mutex_lock(&lock);
	destroy();
	frame_size = frameSize;
	gain_shift = 0;
	echo_state = speex_echo_state_init(frameSize, filterLength > 0 ? filterLength : frameSize * 10);
	speex_echo_ctl(echo_state, SPEEX_ECHO_SET_SAMPLING_RATE, &sampleRate);
	preprocess_state = speex_preprocess_state_init(frameSize, sampleRate);
	rec = calloc(frameSize, sizeof(spx_int16_t));
	play = calloc(frameSize, sizeof(spx_int16_t));
	out = calloc(frameSize, sizeof(spx_int16_t));
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLASS(nativeDestroy)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	destroy();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLASS(nativeSpeexEchoCancellation)(JNIEnv *env, jclass cls, jbyteArray recorded,
		jint recordedOffset, jbyteArray playback, jint playbackOffset, jbyteArray output, jint outputOffset)
{
	pthread_mutex_lock(&lock);
	if (echo_state) {
		read_frame(env, recorded, recordedOffset, rec);
		read_frame(env, playback, playbackOffset, play);
		if (gain_shift > 0)
			for (int i = 0; i < frame_size; i++)
				rec[i] = (spx_int16_t)(rec[i] >> gain_shift);
		speex_echo_cancellation(echo_state, rec, play, out);
		write_frame(env, output, outputOffset, out);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLASS(nativeSpeexPreprocessCtl)(JNIEnv *env, jclass cls, jint id, jint value)
{
	pthread_mutex_lock(&lock);
	if (preprocess_state)
		speex_preprocess_ctl(preprocess_state, id, &value);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLASS(nativeSpeexPreprocessSetEchoState)(JNIEnv *env, jclass cls, jboolean set)
{
	pthread_mutex_lock(&lock);
	if (preprocess_state)
		speex_preprocess_ctl(preprocess_state, SPEEX_PREPROCESS_SET_ECHO_STATE, set ? echo_state : NULL);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLASS(nativeSetPreEchoCancellerGainReduction)(JNIEnv *env, jclass cls, jint shift)
{
	gain_shift = shift;
}

JNIEXPORT void JNICALL CLASS(nativeSpeexPreprocessRun)(JNIEnv *env, jclass cls, jbyteArray frame, jint offset)
{
	pthread_mutex_lock(&lock);
	if (preprocess_state) {
		read_frame(env, frame, offset, rec);
		speex_preprocess_run(preprocess_state, rec);
		write_frame(env, frame, offset, rec);
	}
	pthread_mutex_unlock(&lock);
}
