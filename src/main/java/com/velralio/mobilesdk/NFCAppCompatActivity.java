package com.velralio.mobilesdk;

/**
 * NFCActivity for AppCompat hosts (the support library is not on the classpath, so it is a plain Activity).
 */
public class NFCAppCompatActivity extends NFCActivity {
}
