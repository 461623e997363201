/*
 * Checks and requests write access to external storage for an activity. requestPermissions asks
 * only when hasPermission is false. The activity must pass its permission callback to
 * onRequestPermissionsResult, which recognises the answer by the private request code.
 */
package com.lormebex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    private static final int PERMISSIONS_REQUEST_RW_EXTERNAL_STORAGE = 7788;

    public static boolean hasPermission(Context context) {
        // Before Android 6.0 the permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        else
            return true;
    }

    public static void requestPermissions(Activity act) {
        if (hasPermission(act))
            return;

        ActivityCompat.requestPermissions(act, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_RW_EXTERNAL_STORAGE);
    }

    public static boolean shouldShowRequstPermissionRationale(Activity act) {
        return ActivityCompat.shouldShowRequestPermissionRationale(act,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean onRequestPermissionsResult(int requestCode,
                                                     @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as denied. Only
        // the first result is read because just one permission is requested.
        return requestCode == PERMISSIONS_REQUEST_RW_EXTERNAL_STORAGE &&
                (grantResults.length > 0) && (grantResults[0] ==
                PackageManager.PERMISSION_GRANTED);
    }
}
