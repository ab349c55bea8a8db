/*
 * Checks PermissionMgr against Robolectric's permission grants. Checking follows the application's
 * grants, and a forced request with code 121 reports its answer to the script through
 * OnNativeEventCallback. An optional request with code 122 reports nothing, and openAppSettings
 * opens this package's details screen. Each request is settled with the Permissions helper, in the
 * way the system delivers an answer.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionMgrTest {
    private AppActivity activity;

    @Before
    public void launchAndAnswerTheStartupRequest() {
        activity = Robolectric.setupActivity(AppActivity.class);
        // The activity asks for permissions on start. Answering that request here takes it out of
        // the queue, so each test's own Permissions.answer settles the test's own request.
        Permissions.answer(activity, false);
    }

    @Test
    public void checkPermissionFollowsGrants() {
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionMgr.checkPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionMgr.checkPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void forcedRequestAnswersTheScript() {
        PermissionMgr.requestPermission(Manifest.permission.CAMERA);
        assertEquals(121, shadowOf(activity).getLastRequestedPermission().requestCode);
        Permissions.answer(activity, true);

        // Exactly one callback is expected, so denying the start-up request in the setup sent
        // nothing to the script.
        assertEquals(List.of("{\"permission\":\"android.permission.CAMERA\",\"granted\":true,\"respMsgKey\":\"OnForcePermResponse\"}"),
                Script.callbacks());
    }

    @Test
    public void optionalRequestTellsTheScriptNothing() {
        PermissionMgr.requestOptionalPermission(Manifest.permission.CAMERA);
        assertEquals(122, shadowOf(activity).getLastRequestedPermission().requestCode);
        Permissions.answer(activity, false);

        assertTrue(Script.callbacks().isEmpty());
    }

    @Test
    public void openAppSettingsShowsTheAppsDetails() {
        PermissionMgr.openAppSettings();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.cocos.game"), settings.getData());
    }
}
