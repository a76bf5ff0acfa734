package com.quaratec.bioguide.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Runs permission checks so that mCallback receives results in the same form on every API level.
 */
public class PermissionsHelper {
    private Activity mActivity;
    private ActivityCompat.OnRequestPermissionsResultCallback mCallback;

    public PermissionsHelper(Activity activity, ActivityCompat.OnRequestPermissionsResultCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /***
     * Version of determinePermission that checks only for one permission.
     * See {@link PermissionsHelper#determinePermissions(String[], int)}
     */
    public void determinePermission(String permission, final int requestCode) {
        determinePermissions(new String[]{permission}, requestCode);
    }

    /***
     * For newer Androids, this method checks permissions and then sends out a request only for
     * the permissions that have not been granted yet. If all permissions are already granted,
     * the Callback is called directly with the checked results.
     * For older Androids, this method does not check the permissions and the Callback is simply
     * called with an all-granted permissions result.
     */
    @SuppressLint("NewApi")
    public void determinePermissions(String[] permissions, final int requestCode) {
        // Results stay index-aligned with permissions.
        int[] permissionResults = new int[permissions.length];

        // Below M, permissions are granted at install time, so all of them are reported as granted
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                permissionResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            mCallback.onRequestPermissionsResult(requestCode, permissions, permissionResults);
        }
        else {
            int i=0;
            ArrayList<String> askPermissions = new ArrayList<>(0);
            for (String permission : permissions) {
                permissionResults[i] = mActivity.checkSelfPermission(permission);
                if (permissionResults[i] == PackageManager.PERMISSION_DENIED) {
                    askPermissions.add(permission);
                }
                i++;
            }

            // If nothing is denied, the callback gets the checked results right away. Otherwise
            // only the denied permissions are requested, and the framework delivers their results
            // to the activity's onRequestPermissionsResult.
            if (askPermissions.size() == 0) {
                mCallback.onRequestPermissionsResult(requestCode, permissions, permissionResults);
            } else {
                ActivityCompat.requestPermissions(mActivity, askPermissions.
                        toArray(new String[askPermissions.size()]), requestCode);
            }
        }
    }
}
