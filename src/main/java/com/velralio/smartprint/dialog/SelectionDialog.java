/*
 * Wraps an AlertDialog.Builder to show a titled list of choices. setTitle and setItems must come
 * before show, which creates a dialog that the back key or an outside touch can dismiss.
 */
package com.velralio.smartprint.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SelectionDialog {

    AlertDialog.Builder mBuilder;

    public SelectionDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public void setTitle(String title) {
        mBuilder.setTitle(title);
    }

    public void setItems(String[] list, DialogInterface.OnClickListener listener) {
        mBuilder.setItems(list, listener);
    }

    public void show() {
        AlertDialog mDialog = mBuilder.create();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

}
