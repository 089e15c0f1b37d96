package com.velralio.mobilesdk;

/**
 * QRActivity for FragmentActivity hosts (the support library is not on the classpath, so it is a plain Activity).
 */
public abstract class QRFragmentActivity extends QRActivity {
}
