/*
 * Stand-in for the game's native engine (libapp). It is not the engine: each JNI function only
 * reports its name and arguments through android.util.Log under the tag "engine", and
 * nativeGetDataForNoah answers as the engine does once it has its data.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void report(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
}

static void reportTouch(JNIEnv *env, const char *name, jint id, jdouble x, jdouble y)
{
    char text[128];
    snprintf(text, sizeof text, "%s %d %.1f %.1f", name, id, x, y);
    report(env, text);
}

/* name, then "id x y" for each pointer */
static void reportPointers(JNIEnv *env, const char *name, jint count,
                           jintArray ids, jdoubleArray xs, jdoubleArray ys)
{
    char text[1024];
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jdouble *x = (*env)->GetDoubleArrayElements(env, xs, NULL);
    jdouble *y = (*env)->GetDoubleArrayElements(env, ys, NULL);
    int length = snprintf(text, sizeof text, "%s %d", name, count);
    for (int i = 0; i < count && length < (int)sizeof text; i++)
        length += snprintf(text + length, sizeof text - length, " %d %.1f %.1f", id[i], x[i], y[i]);
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, ys, y, JNI_ABORT);
    report(env, text);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBApplication_nativeOnLowMemory(JNIEnv *env, jobject self)
{
    report(env, "nativeOnLowMemory");
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBApplication_nativeOnTerminate(JNIEnv *env, jobject self)
{
    report(env, "nativeOnTerminate");
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeResume(JNIEnv *env, jobject self, jfloat density)
{
    char text[64];
    snprintf(text, sizeof text, "nativeResume %.2f", density);
    report(env, text);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativePause(JNIEnv *env, jobject self)
{
    report(env, "nativePause");
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchDown(JNIEnv *env, jobject self, jint id, jdouble x, jdouble y)
{
    reportTouch(env, "nativeTouchDown", id, x, y);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchMove(JNIEnv *env, jobject self, jint count, jintArray ids, jdoubleArray xs, jdoubleArray ys)
{
    reportPointers(env, "nativeTouchMove", count, ids, xs, ys);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchUp(JNIEnv *env, jobject self, jint id, jdouble x, jdouble y)
{
    reportTouch(env, "nativeTouchUp", id, x, y);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlSurfaceView_nativeTouchCancel(JNIEnv *env, jobject self, jint count, jintArray ids, jdoubleArray xs, jdoubleArray ys)
{
    reportPointers(env, "nativeTouchCancel", count, ids, xs, ys);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlRenderer_nativeSurfaceCreated(JNIEnv *env, jobject self)
{
    report(env, "nativeSurfaceCreated");
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlRenderer_nativeSurfaceChanged(JNIEnv *env, jobject self, jint width, jint height)
{
    char text[64];
    snprintf(text, sizeof text, "nativeSurfaceChanged %d %d", width, height);
    report(env, text);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_amblib_AMBGlRenderer_nativeDrawFrame(JNIEnv *env, jobject self)
{
    report(env, "nativeDrawFrame");
}

/* the user agent, a tab and the report URL; "" until the URL is known (system property app.report.url) */
JNIEXPORT jstring JNICALL Java_jp_ne_obbelor_googleplay_1heaven_MainActivity_nativeGetDataForNoah(JNIEnv *env, jobject self)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring url = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "app.report.url"));
    if (url == NULL)
        return (*env)->NewStringUTF(env, "");
    jclass glue = (*env)->FindClass(env, "jp/ne/obbelor/framework/AFNativeGlue");
    jmethodID createUserAgent = (*env)->GetStaticMethodID(env, glue, "createUserAgent", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring ua = (*env)->CallStaticObjectMethod(env, glue, createUserAgent, NULL);
    const char *uaText = (*env)->GetStringUTFChars(env, ua, NULL);
    const char *urlText = (*env)->GetStringUTFChars(env, url, NULL);
    char data[2048];
    snprintf(data, sizeof data, "%s\t%s", uaText, urlText);
    (*env)->ReleaseStringUTFChars(env, ua, uaText);
    (*env)->ReleaseStringUTFChars(env, url, urlText);
    report(env, "nativeGetDataForNoah");
    return (*env)->NewStringUTF(env, data);
}
