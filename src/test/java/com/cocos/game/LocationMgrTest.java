/*
 * Drives LocationMgr through the script bridge, Script.call, against a Robolectric AppActivity. It
 * covers the last reported fix, the haveGPS permission round trip and its callbacks, the checkNear
 * distance rule, starting and stopping updates with the activity's lifecycle, and the emulator
 * guard in init. Before every test, location services and the network provider are switched on.
 * Each test then grants, denies or withholds permission itself.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationMgrTest {
    /**
     * Both permissions are granted together, so either one that LocationMgr checks is present.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ShadowLocationManager locations;

    @Before
    public void locationServicesOn() {
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void getLocationReportsTheLastFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Robolectric.setupActivity(AppActivity.class);
        // Before any fix arrives, getLocation reports zeros rather than an empty string.
        assertEquals("{\"longitude\":0,\"latitude\":0}", Script.call("LocationMgr", "getLocation", ""));

        shadowOf(LocationMgr.locationManager).simulateLocation(fix(12.5, 41.9));
        // The simulated fix is delivered through the main looper, so it must be idled before the
        // listener sees it.
        ShadowLooper.idleMainLooper();

        JSONObject location = new JSONObject(Script.call("LocationMgr", "getLocation", ""));
        assertEquals(12.5, location.getDouble("longitude"), 0);
        assertEquals(41.9, location.getDouble("latitude"), 0);
    }

    @Test
    public void haveGpsAsksForPermissionAndTellsTheScriptTheAnswer() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        // Settles the permission request left pending by launch; otherwise LocationMgr's own
        // request below would be turned down at once.
        Permissions.answer(activity, false);
        String showTP = "{\"showTP\":true}";

        // With no permission, haveGPS answers "false" at once and asks for permission under
        // netGps_code. The user's later answer arrives as an on_haveGPS_result callback.
        assertEquals("false", Script.call("LocationMgr", "haveGPS", showTP));
        assertEquals(AppActivity.netGps_code, shadowOf(activity).getLastRequestedPermission().requestCode);
        Permissions.answer(activity, false);
        assertEquals(List.of("{\"msg\":\"false\",\"respMsgKey\":\"on_haveGPS_result\"}"), Script.callbacks());

        Script.call("LocationMgr", "haveGPS", showTP);
        // A grant produces a "true" callback, and from then on the synchronous call answers
        // "true".
        Permissions.answer(activity, true);
        assertEquals("{\"msg\":\"true\",\"respMsgKey\":\"on_haveGPS_result\"}", Script.callbacks().get(1));
        assertEquals("true", Script.call("LocationMgr", "haveGPS", showTP));

        // With permission held but location switched off, both the return value and the callback
        // are false.
        locations.setLocationEnabled(false);
        assertEquals("false", Script.call("LocationMgr", "haveGPS", showTP));
        assertEquals("{\"msg\":\"false\",\"respMsgKey\":\"on_haveGPS_result\"}", Script.callbacks().get(2));
    }

    @Test
    public void checkNearIsTrueUnderThirtyMetres() {
        // One degree of latitude is about 111 km, so 0.00009° is about 10 m apart and 0.0009°
        // about 100 m. The two land either side of the 30 m threshold.
        assertEquals("true", Script.call("LocationMgr", "checkNear", points(0.00009)));
        assertEquals("false", Script.call("LocationMgr", "checkNear", points(0.0009)));
        // Missing coordinates give an empty answer rather than true or false.
        assertEquals("", Script.call("LocationMgr", "checkNear", "{\"f32Latitude1\":1}"));
    }

    @Test
    public void updatesStartWhenTheActivityResumesWithPermissionAndStopWhenItEnds() {
        // Without permission, launch registers no listener.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        ShadowLocationManager manager = shadowOf(LocationMgr.locationManager);
        assertTrue(manager.getLocationUpdateListeners().isEmpty());

        shadowOf(controller.get().getApplication()).grantPermissions(LOCATION);
        // Granting permission and then resuming lets onResume's updateHaveGps register exactly one
        // listener.
        controller.pause().resume();
        assertEquals(1, manager.getLocationUpdateListeners().size());

        // Destroy removes the listener, so a later fix is not recorded and getLocation still
        // reports zeros.
        controller.pause().stop().destroy();
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
        manager.simulateLocation(fix(3, 4));
        assertEquals("{\"longitude\":0,\"latitude\":0}", Script.call("LocationMgr", "getLocation", ""));
    }

    @Test
    public void initDoesNothingOnAnEmulator() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        // Robolectric's default Build is not seen as an emulator.
        assertEquals(0, AppActivity.emulatorCheck());
        ShadowActivity.PermissionsRequest lastRequest = shadowOf(activity).getLastRequestedPermission();

        // A fingerprint beginning "generic" makes emulatorCheck return 1, and init then issues no
        // new permission request.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A/1:userdebug/dev-keys");
        assertEquals(1, AppActivity.emulatorCheck());
        LocationMgr.init();
        assertSame(lastRequest, shadowOf(activity).getLastRequestedPermission());

        // A device-like fingerprint makes init request permission again, so a new request object
        // appears.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/UQ1A/1:user/release-keys");
        LocationMgr.init();
        assertNotSame(lastRequest, shadowOf(activity).getLastRequestedPermission());
    }

    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // Sets a current timestamp so the fix looks fresh.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String points(double latitudeApart) {
        // Only latitude differs, so the distance depends on latitudeApart alone.
        return "{\"f32Latitude1\":48.0,\"f32Longitude1\":2.0,\"f32Latitude2\":" + (48.0 + latitudeApart) + ",\"f32Longitude2\":2.0}";
    }
}
