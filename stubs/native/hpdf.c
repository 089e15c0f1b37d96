/* Stand-in for the native PDF library libhpdf (with its JNI glue): ScanJni.PDFConvert handed on to com.velralio.stub.scan.Hpdf. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_velralio_smartprint_scan_ScanJni_PDFConvert(JNIEnv *e, jobject o, jstring dir, jobjectArray names,
        jstring pdfName, jintArray angles) {
    jclass c = (*e)->FindClass(e, "com/velralio/stub/scan/Hpdf");
    return c ? (*e)->CallStaticIntMethod(e, c, (*e)->GetStaticMethodID(e, c, "convert",
            "(Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;[I)I"), dir, names, pdfName, angles) : 0;
}
