/*
 * Maps small int codes to Android permission names through the PERMISSIONS array, so code 3 reads
 * index 3, ACCESS_FINE_LOCATION. checkPermission reports whether one permission is still missing.
 * getPermission asks the user for permissions when its code's permission is missing, and reuses
 * that code as the request code.
 */
package com.solrabex.calendar.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class PermissionHelper {

    public static final int READ_EXTERNAL_STORAGE = 0;
    public static final int WRITE_EXTERNAL_STORAGE = 1;
    public static final int INTERNET = 2;
    public static final int ACCESS_FINE_LOCATION = 3;
    public static final int ACCESS_COARSE_LOCATION = 4;
    public static final int READ_CALENDAR = 5;

    /**
     * Indexed by the constants above, so inserting or reordering an entry shifts the meaning of
     * every code.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CALENDAR,
    };

    /**
     * Checks whether the given permission is still missing.
     * 检测app是否缺少指定的权限
     *
     * @return true if the permission is not granted
     */
    public static boolean checkPermission(Context context, int permission) {

        // Check if the permission has been granted
        boolean missing = ActivityCompat.checkSelfPermission(context, PERMISSIONS[permission]) != PackageManager.PERMISSION_GRANTED;
        // Logs the result at error level on every check.
        Log.e("checkPermissions", missing + "");
        return missing;

    }

    /**
     * wake up requestPermissions if need
     * 获取权限
     */
    public static void getPermission(Activity activity, int requestCode) {
        // A code outside 0 to 5 throws ArrayIndexOutOfBoundsException, which is caught and printed
        // here, whereas checkPermission lets it propagate.
        try {
            boolean missing = ActivityCompat.checkSelfPermission(activity, PERMISSIONS[requestCode]) != PackageManager.PERMISSION_GRANTED;
            if (missing) {
                // Requests the whole array, not only the missing permission; the answer reaches
                // the activity's onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
