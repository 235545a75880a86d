/*
 * Stand-in for the native synthesizer that com.braravik.model.Player drives (a renderer and an
 * audio device, not rebuilt here). It starts at once, renders no samples, and prints each MIDI
 * message it is given in hex on standard error (Java's System.err), where a synthesizer would
 * sound it.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_braravik_model_Player_init(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_braravik_model_Player_getRate(JNIEnv *env, jobject self)
{
	return 44100;
}

JNIEXPORT jint JNICALL Java_com_braravik_model_Player_getChannels(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_braravik_model_Player_write(JNIEnv *env, jobject self, jbyteArray data)
{
	char line[3 * 64 + 16] = "synth:";
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int at = 6;
	for (jsize i = 0; i < length && i < 64; i++)
		at += sprintf(line + at, " %02X", (unsigned char)bytes[i]);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject err = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err),
		"println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
	return length;
}

JNIEXPORT jshortArray JNICALL Java_com_braravik_model_Player_render(JNIEnv *env, jobject self)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_braravik_model_Player_stop(JNIEnv *env, jobject self)
{
	return 0;
}
