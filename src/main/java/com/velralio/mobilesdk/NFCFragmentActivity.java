package com.velralio.mobilesdk;

/**
 * NFCActivity for FragmentActivity hosts (the support library is not on the classpath, so it is a plain Activity).
 */
public class NFCFragmentActivity extends NFCActivity {
}
