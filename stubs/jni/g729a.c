/*
 * Stand-in for the native G.729 Annex A codec that voiceage.g729a.G729A fronts: a JNI shim over
 * Debian's libbcg729, written for this project. The state arrays that the Java side allocates
 * (queryBlockSize bytes) hold the pointer to a bcg729 channel.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <bcg729/decoder.h>
#include <bcg729/encoder.h>

#define CLASS(name) Java_voiceage_g729a_G729A_##name
#define STATE_BYTES 16

static void store(JNIEnv *env, jintArray state, void *pointer)
{
	jint words[STATE_BYTES / 4] = { 0 };
	memcpy(words, &pointer, sizeof(pointer));
	(*env)->SetIntArrayRegion(env, state, 0, sizeof(pointer) / 4, words);
}

static void *load(JNIEnv *env, jintArray state)
{
	jint words[STATE_BYTES / 4] = { 0 };
	void *pointer;
	(*env)->GetIntArrayRegion(env, state, 0, sizeof(pointer) / 4, words);
	memcpy(&pointer, words, sizeof(pointer));
	return pointer;
}

JNIEXPORT jint JNICALL CLASS(DIFg729aqueryBlockSize)(JNIEnv *env, jobject self)
{
	return STATE_BYTES;
}

JNIEXPORT jint JNICALL CLASS(EIFg729aqueryBlockSize)(JNIEnv *env, jobject self)
{
	return STATE_BYTES;
}

JNIEXPORT void JNICALL CLASS(DIFg729ainit)(JNIEnv *env, jobject self, jintArray state)
{
	store(env, state, initBcg729DecoderChannel());
}

JNIEXPORT void JNICALL CLASS(EIFg729ainit)(JNIEnv *env, jobject self, jintArray state)
{
	store(env, state, initBcg729EncoderChannel(0));
}

/* Decodes one 10-byte frame into 80 samples; bfi marks a lost frame. */
JNIEXPORT void JNICALL CLASS(DIFg729adecode)(JNIEnv *env, jobject self, jintArray state, jbyteArray in,
		jshortArray out, jint bfi)
{
	uint8_t bits[10];
	int16_t signal[80];
	(*env)->GetByteArrayRegion(env, in, 0, 10, (jbyte *)bits);
	bcg729Decoder(load(env, state), bits, 10, (uint8_t)bfi, 0, 0, signal);
	(*env)->SetShortArrayRegion(env, out, 0, 80, signal);
}

/* Encodes 80 samples into one 10-byte frame. */
JNIEXPORT void JNICALL CLASS(EIFg729aencode)(JNIEnv *env, jobject self, jintArray state, jshortArray in,
		jbyteArray out)
{
	int16_t signal[80];
	uint8_t bits[10];
	uint8_t length = 0;
	(*env)->GetShortArrayRegion(env, in, 0, 80, signal);
	bcg729Encoder(load(env, state), signal, bits, &length);
	(*env)->SetByteArrayRegion(env, out, 0, 10, (jbyte *)bits);
}
