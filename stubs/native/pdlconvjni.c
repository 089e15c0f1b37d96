/* Stand-in for the native PDL converter library pdlconvjni: forwards PdlConverter's natives to com.velralio.stub.pdl.PdlConverterStandIn. */
#include <jni.h>
#include <stdarg.h>

#define S "Ljava/lang/String;"
#define G "Lcom/velralio/smartprint/print/GloriaInfo;"
#define CONV "(ILjava/lang/Object;" S "Ljava/lang/Object;" G "IZZ)I"
#define F(name) JNICALL Java_com_velralio_smartprint_print_PdlConverter_##name

static jmethodID find(JNIEnv *e, jclass *c, const char *name, const char *sig) {
    *c = (*e)->FindClass(e, "com/velralio/stub/pdl/PdlConverterStandIn");
    return *c ? (*e)->GetStaticMethodID(e, *c, name, sig) : NULL;
}

static jint ci(JNIEnv *e, const char *name, const char *sig, ...) {
    jclass c;
    jmethodID m = find(e, &c, name, sig);
    if (m == NULL) return -1;
    va_list a;
    va_start(a, sig);
    jint r = (*e)->CallStaticIntMethodV(e, c, m, a);
    va_end(a);
    return r;
}

static jobject co(JNIEnv *e, const char *name, const char *sig, ...) {
    jclass c;
    jmethodID m = find(e, &c, name, sig);
    if (m == NULL) return NULL;
    va_list a;
    va_start(a, sig);
    jobject r = (*e)->CallStaticObjectMethodV(e, c, m, a);
    va_end(a);
    return r;
}

JNIEXPORT jint F(init)(JNIEnv *e, jclass k, jstring dir, jstring lib) {
    return ci(e, "init", "(" S S ")I", dir, lib);
}

JNIEXPORT void F(free)(JNIEnv *e, jclass k) {
    ci(e, "free", "()I");
}

JNIEXPORT void F(setIsCancle)(JNIEnv *e, jclass k, jint c) {
    ci(e, "setIsCancle", "(I)I", c);
}

JNIEXPORT jint F(setCallback)(JNIEnv *e, jclass k, jobject cb) {
    return ci(e, "setCallback", "(Lcom/velralio/smartprint/print/ConvertListener;)I", cb);
}

JNIEXPORT jint F(convertForJpeg)(JNIEnv *e, jclass k, jint pdl, jstring in, jstring out, jstring dir, jstring tmp,
        jobject info, jint page, jboolean first, jboolean last) {
    return ci(e, "convert", CONV, pdl, in, out, info, NULL, page, first, last);
}

JNIEXPORT jint F(convertForBmp)(JNIEnv *e, jclass k, jint pdl, jobject bmp, jstring out, jstring dir, jstring tmp,
        jobject info, jint page, jboolean first, jboolean last) {
    return ci(e, "convert", CONV, pdl, bmp, out, info, NULL, page, first, last);
}

JNIEXPORT jint F(convertAndLprSendForJpg)(JNIEnv *e, jclass k, jint pdl, jstring in, jstring out, jstring dir,
        jstring tmp, jobject info, jobject g, jint page, jboolean first, jboolean last) {
    return ci(e, "convert", CONV, pdl, in, out, info, g, page, first, last);
}

JNIEXPORT jint F(convertAndLprSendForBmp)(JNIEnv *e, jclass k, jint pdl, jobject bmp, jstring out, jstring dir,
        jstring tmp, jobject info, jobject g, jint page, jboolean first, jboolean last) {
    return ci(e, "convert", CONV, pdl, bmp, out, info, g, page, first, last);
}

JNIEXPORT jint F(gloriaPdfSend)(JNIEnv *e, jclass k, jstring path, jobject g) {
    return ci(e, "gloriaPdfSend", "(" S G ")I", path, g);
}

JNIEXPORT jstring F(encryptPassword)(JNIEnv *e, jclass k, jstring pw, jstring user, jstring key) {
    return co(e, "encryptPassword", "(" S S S ")" S, pw, user, key);
}

JNIEXPORT jstring F(GetPJL)(JNIEnv *e, jclass k, jint id, jlong n, jstring s) {
    return co(e, "GetPJL", "(IJ" S ")" S, id, n, s);
}

JNIEXPORT jstring F(GetStartCommand)(JNIEnv *e, jclass k) {
    return co(e, "GetStartCommand", "()" S);
}

JNIEXPORT jstring F(GetEndCommand)(JNIEnv *e, jclass k) {
    return co(e, "GetEndCommand", "()" S);
}
