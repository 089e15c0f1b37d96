package com.velralio.mobilesdk;

import android.app.Activity;

/**
 * A QR screen of the app itself; it calls the reader's init and terminate on its own.
 */
public interface QRActivityInterfaceForInternal extends QRActivityInterface {

    int getLayoutId();

    Activity getActivity();
}
