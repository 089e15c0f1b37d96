/* Stand-in for the native scanner library libRScanLib: JNI glue handing each ScanJni call on to com.velralio.stub.scan.RScanLib. */
#include <jni.h>

static jclass lib(JNIEnv *e) {
    return (*e)->FindClass(e, "com/velralio/stub/scan/RScanLib");
}

JNIEXPORT jlong JNICALL Java_com_velralio_smartprint_scan_ScanJni_RScanLibInitialize(JNIEnv *e, jobject o, jstring address) {
    jclass c = lib(e);
    return c ? (*e)->CallStaticLongMethod(e, c, (*e)->GetStaticMethodID(e, c, "initialize", "(Ljava/lang/String;)J"), address) : 0;
}

JNIEXPORT void JNICALL Java_com_velralio_smartprint_scan_ScanJni_RScanLibScan(JNIEnv *e, jobject o, jlong h, jstring dir,
        jint color, jint dpi, jint source, jint sides, jint longSide, jint lateral, jint faceX, jint backX, jint ahead,
        jint type, jint login, jint codeSet, jint auth, jstring userId, jstring account, jstring password,
        jstring pageCb, jstring errorCb, jstring endCb) {
    jclass c = lib(e);
    if (c) {
        (*e)->CallStaticVoidMethod(e, c, (*e)->GetStaticMethodID(e, c, "scan",
                "(Ljava/lang/Object;JLjava/lang/String;IIIIIIIIIIIIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"), o, h, dir, color, dpi, source, sides, longSide,
                lateral, faceX, backX, ahead, type, login, codeSet, auth, userId, account, password, pageCb, errorCb, endCb);
    }
}

static void call(JNIEnv *e, const char *name, jlong h) {
    jclass c = lib(e);
    if (c) {
        (*e)->CallStaticVoidMethod(e, c, (*e)->GetStaticMethodID(e, c, name, "(J)V"), h);
    }
}

JNIEXPORT void JNICALL Java_com_velralio_smartprint_scan_ScanJni_RScanLibCancel(JNIEnv *e, jobject o, jlong h) {
    call(e, "cancel", h);
}

JNIEXPORT void JNICALL Java_com_velralio_smartprint_scan_ScanJni_RScanLibFinalize(JNIEnv *e, jobject o, jlong h) {
    call(e, "release", h);
}
