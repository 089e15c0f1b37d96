package com.velralio.smartprint.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velralio.smartprint.activity.DocumentPrintActivity;
import com.velralio.smartprint.activity.PhotoPreviewActivity;

import java.io.File;
import java.util.ArrayList;

public final class ShareIntentUtil {

    private ShareIntentUtil() {
    }

    /**
     * create share intent chooser.
     *
     * @param action the action type
     * @param title  the title
     * @param path   the file array path.
     * @return return the intent chooser.
     */
    public static Intent createChooser(String action, String title, ArrayList<String> path) {
        // The path list must be non-empty, because its first item sets the MIME type for every
        // file. ACTION_SEND shares only that first file, and any other action attaches the Uris of
        // every path.
        Intent intentShare = new Intent();
        intentShare.setAction(action);
        FileType mFileType = FileUtil.getFileType(path.get(0));
        String mimeType = FileUtil.getMimeType(mFileType);
        if (action.equals(Intent.ACTION_SEND)) {
            File file = new File(path.get(0));
            Uri uri = Uri.parse("file://" + file.getPath());
            intentShare.setType(mimeType);
            intentShare.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < path.size(); i++) {
                File file = new File(path.get(i));
                Uri uri = Uri.parse("file://" + file.getPath());
                uris.add(uri);
            }
            intentShare.setType(mimeType);
            intentShare.putExtra(Intent.EXTRA_STREAM, uris);
        }
        return Intent.createChooser(intentShare, title);
    }

    /**
     * enable or disable PhotoPreviewActivity and DocumentPrintActivity.
     *
     * @param context   application context
     * @param isEnabled activity is enable or disable
     */
    public static void setComponentEnabledSetting(Context context, boolean isEnabled) {
        PackageManager packageManager = context.getPackageManager();
        int enabledSetting = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the app process running while the component state changes.
        packageManager.setComponentEnabledSetting(new ComponentName(context, PhotoPreviewActivity.class), enabledSetting, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, DocumentPrintActivity.class), enabledSetting, PackageManager.DONT_KILL_APP);
    }
}
