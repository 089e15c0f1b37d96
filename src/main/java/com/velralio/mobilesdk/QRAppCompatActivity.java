package com.velralio.mobilesdk;

/**
 * QRActivity for AppCompat hosts (the support library is not on the classpath, so it is a plain Activity).
 */
public abstract class QRAppCompatActivity extends QRActivity {
}
