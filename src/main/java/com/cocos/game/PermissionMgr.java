/*
 * Thin static wrappers around the current activity's permission calls, plus a shortcut to this
 * app's system settings page.
 */
package com.cocos.game;

import android.content.Intent;
import android.net.Uri;

import com.cocos.lib.GlobalObject;

public class PermissionMgr {

    // Permission request response callback event
    public static final String FORCE_PERMISSION_RESPONSE_EVENT = "OnForcePermResponse";
    /**
     * Distinct request codes let a permission result handler tell forced requests from optional
     * ones.
     */
    public static final int FORCE_PERMISSION_REQUEST_CODE = 121;
    public static final int OPTIONAL_PERMISSION_REQUEST_CODE = 122;

    // Start the settings window of generic application
    public static void openAppSettings() {
        Intent intent = new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS");
        // A package URI for this app makes the settings screen open on its own details page.
        intent.setData(Uri.fromParts("package", GlobalObject.getActivity().getPackageName(), null));
        GlobalObject.getActivity().startActivity(intent);
    }

    // Check whether the permissions have been allowed.
    public static int checkPermission(String permissionName) {
        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return GlobalObject.getActivity().checkSelfPermission(permissionName);
    }

    // Request Permissions
    public static void requestPermission(String permissionName) {
        // Requests one permission at a time; the result arrives asynchronously with this code.
        GlobalObject.getActivity().requestPermissions(new String[]{permissionName}, FORCE_PERMISSION_REQUEST_CODE);
    }

    // Request Optional Permissions
    public static void requestOptionalPermission(String permissionName) {
        GlobalObject.getActivity().requestPermissions(new String[]{permissionName}, OPTIONAL_PERMISSION_REQUEST_CODE);
    }
}
