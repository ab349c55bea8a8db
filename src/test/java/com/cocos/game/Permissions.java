/*
 * Settles a permission request that an activity under Robolectric has recorded, for the
 * PermissionMgr and VelveTecSDK tests.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;

// The user's answer to an activity's pending permission request, delivered as the system delivers it.
final class Permissions {
    /**
     * These are the extra keys under which the platform's request intent carries the names asked
     * for, and the result intent carries one result for each name.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    static String[] answer(Activity activity, boolean granted) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // Granting before the result is delivered lets checks made while handling the result
            // see the permissions as granted.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        return names;
    }
}
