/*
 * Stand-in for the native game library "game" (the cocos2d-x game), which is not rebuilt here.
 * It implements only the natives that Java calls; each logs its name and arguments through
 * android.util.Log under the tag "game".
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring msg = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, d, tag, msg);
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t size) {
	const char *chars;
	if (s == NULL) {
		snprintf(out, size, "null");
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_m_1seven_GameUtil_endDirector(JNIEnv *env, jclass cls) {
	logCall(env, "endDirector()");
}

JNIEXPORT void JNICALL Java_m_1seven_GameUtil_gameLogout(JNIEnv *env, jclass cls) {
	logCall(env, "gameLogout()");
}

JNIEXPORT void JNICALL Java_m_1seven_SocketUtil_sendSdkToken(JNIEnv *env, jclass cls, jstring code, jstring method) {
	char c[256], m[256], text[600];
	copyString(env, code, c, sizeof c);
	copyString(env, method, m, sizeof m);
	snprintf(text, sizeof text, "sendSdkToken(%s, %s)", c, m);
	logCall(env, text);
}

JNIEXPORT void JNICALL Java_m_1seven_SocketUtil_callCheckVersion(JNIEnv *env, jclass cls) {
	logCall(env, "callCheckVersion()");
}
