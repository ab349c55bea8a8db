/*
 * Hosts the Cocos game screen and starts the app's native helpers. onCreate publishes the activity
 * in mActivity and hands the system location service to LocationMgr. It then starts, in this
 * order, performance reporting, tools, VelveTecSDK, LocationMgr and advertising-id retrieval.
 * Later lifecycle events feed the same helpers: onResume re-checks GPS, onDestroy stops
 * LocationMgr, and activity and permission results are forwarded. Permission results go to
 * VelveTecSDK first, then to either the location flow or the script, chosen by request code.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends CocosActivity {
    public static Activity mActivity;
    // Request code of LocationMgr's location permission request.
    public static final int netGps_code = LocationMgr.OPENGPS;

    // 1 when Build describes an emulator, else 0.
    public static int emulatorCheck() {
        // Any one of these Build markers is enough. For example, a fingerprint beginning
        // "generic/sdk_gphone64…" returns 1.
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
        return emulator ? 1 : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static is set before any helper below starts, and nothing here clears it on destroy.
        mActivity = this;
        // LocationMgr reads this static, so it must be assigned before LocationMgr.init and the
        // updateHaveGps in onResume run.
        LocationMgr.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        PerformanceReport.init(this);
        ToolsMgr.init();
        VelveTecSDK.getInstance().init(this);
        // While VelveTecSDK's permission request is pending, LocationMgr's own is turned down at once;
        // updateHaveGps in onResume catches up once the user has answered.
        LocationMgr.init();
        NativeEvent.retrieveAdvertisingId(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationMgr.updateHaveGps();
    }

    @Override
    protected void onDestroy() {
        // LocationMgr stops before the engine tears down the activity; once destroyed, the app
        // registers no location listener.
        LocationMgr.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NativeEvent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        VelveTecSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One granted entry is enough. Fine denied with coarse granted still counts as granted. An
        // empty grantResults, as from a cancelled dialog, counts as refused and the script is told
        // false.
        if (requestCode == netGps_code) {
            boolean granted = false;
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                LocationMgr.updateHaveGps();
            } else {
                LocationMgr.callScript(false);
            }
        } else if (requestCode == PermissionMgr.FORCE_PERMISSION_REQUEST_CODE) {
            // The loop is bounded by both arrays, so mismatched lengths cannot index past either
            // one.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("permission", permissions[i]);
                    jsonObj.put("granted", grantResults[i] == PackageManager.PERMISSION_GRANTED);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each permission becomes its own event. If building the JSON throws, the partly
                // filled object is still sent.
                NativeEvent.callback_to_script(PermissionMgr.FORCE_PERMISSION_RESPONSE_EVENT, jsonObj.toString());
            }
        }
    }
}
