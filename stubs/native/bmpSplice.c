/* Stand-in for the native library bmpSplice (JPEG tile splicer): forwards SpliceJpgs' natives to com.velralio.stub.splice.BmpSplice. */
#include <jni.h>
#include <stdarg.h>

static jint call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, "com/velralio/stub/splice/BmpSplice");
    if (c == NULL) return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL) return -1;
    va_list a;
    va_start(a, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, a);
    va_end(a);
    return r;
}

JNIEXPORT jint JNICALL Java_com_velralio_smartprint_util_SpliceJpgs_init(JNIEnv *env, jclass k, jint w, jint h) {
    return call(env, "init", "(II)I", w, h);
}

JNIEXPORT jint JNICALL Java_com_velralio_smartprint_util_SpliceJpgs_splice(JNIEnv *env, jclass k, jstring f, jint sx, jint sy, jint ex, jint ey) {
    return call(env, "splice", "(Ljava/lang/String;IIII)I", f, sx, sy, ex, ey);
}

JNIEXPORT jint JNICALL Java_com_velralio_smartprint_util_SpliceJpgs_save(JNIEnv *env, jclass k, jstring f) {
    return call(env, "save", "(Ljava/lang/String;)I", f);
}
