/*
 * Checks VelveTecSDK against the stub VelveTecClient, which refuses every licence and reports the
 * device's own address. Each test launches AppActivity with location and both providers switched
 * on, and clears any client the SDK's shared instance kept from an earlier test. Script.heard
 * first runs the work posted to the main looper, then returns every line evaluated so far in the
 * test, so its counts add up across calls. Private fields are read and set by reflection.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import com.velvetec.client.VelveTecClient;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class VelveTecSDKTest {
    private static final String FAILURE = "VelveTecLocationFailure('2', 'Licence refused: key')";

    private AppActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void launchWithLocationOn() throws Exception {
        activity = Robolectric.setupActivity(AppActivity.class);
        // VelveTecSDK is one shared instance, so its client is set back to null before each test.
        field("velveTecClient").set(VelveTecSDK.getInstance(), null);
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void initAsksForLocationAndBluetoothAndTakesTheAnswer() throws Exception {
        // Peeking leaves the start-up request, code 1, waiting for the answer below.
        assertEquals(1, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals(false, field("mIsPermissionsGranted").get(VelveTecSDK.getInstance()));

        String[] asked = Permissions.answer(activity, true);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN), List.of(asked));
        assertEquals(true, field("mIsPermissionsGranted").get(VelveTecSDK.getInstance()));
    }

    @Test
    public void startVelveTecCreatesTheClientOnTheUiThread() throws Exception {
        Thread gameThread = new Thread(() -> VelveTecSDK.startVelveTec(""));
        gameThread.start();
        gameThread.join();
        // The client is not made on the calling thread; it appears only after the main looper has
        // run, which Script.heard makes happen.
        assertNull(field("velveTecClient").get(VelveTecSDK.getInstance()));

        Script.heard();
        assertNotNull(field("velveTecClient").get(VelveTecSDK.getInstance()));
    }

    @Test
    public void clientExceptionReachesTheScript() throws Exception {
        // With no context, the stub client's getInstance throws INVALID_CONTEXT, and the script is
        // told the error's name.
        field("mContext").set(VelveTecSDK.getInstance(), null);
        VelveTecSDK.startVelveTec("");

        assertEquals(List.of("VelveTecClientException('INVALID_CONTEXT')"), Script.heard());
    }

    @Test
    public void geolocationRequestEndsInTheLicenceRefusal() throws Exception {
        VelveTecSDK.startVelveTec("");
        VelveTecClient client = (VelveTecClient) field("velveTecClient").get(VelveTecSDK.getInstance());

        // Each request is answered once the looper runs, and the licence "key" is refused with
        // code 2, which gives FAILURE. Setting isIpChange to true adds the geo_ip_detect custom
        // field, and a later request with it set to false removes the field again.
        assertTrue(VelveTecSDK.requestGeolocation(request(true, false)));
        assertEquals("gc_ip_change_detect", client.getCustomFields().get("geo_ip_detect"));
        assertEquals(List.of(FAILURE), Script.heard());
        VelveTecSDK.requestGeolocation(request(false, false));
        assertFalse(client.getCustomFields().containsKey("geo_ip_detect"));
        // A parameter holding only the licence key is turned down: false is returned and nothing
        // more is heard, so the count stays at two failures.
        assertFalse(VelveTecSDK.requestGeolocation("{\"licenseKey\":\"key\"}"));
        assertEquals(List.of(FAILURE, FAILURE), Script.heard());

        VelveTecSDK.getInstance().onGeolocationAvailable("d'1");
        // A single quote in the location data is escaped with a backslash, which keeps it inside
        // the script's quoted string.
        assertEquals("VelveTecLocationSuccess('d\\'1')", Script.heard().get(2));
    }

    @Test
    public void ipServiceReportsTheDeviceAddressOnceUntilStopped() {
        VelveTecSDK.startVelveTec("");
        VelveTecSDK.startIpService();
        VelveTecSDK.startIpService();
        List<String> heard = Script.heard();
        assertEquals(1, heard.size());
        // The address depends on the machine running the test, so either an address or a failure
        // JSON is accepted. The second start added nothing while the service was already running.
        assertTrue(heard.get(0).matches("GeoComplyIP(Changed\\('[0-9.]+'\\)|Failed\\('\\{.*\\}'\\))"));

        VelveTecSDK.stopIpService();
        VelveTecSDK.startIpService();
        assertEquals(2, Script.heard().size());

        VelveTecSDK.getInstance().onMyIpFailure(5, "m", 7);
        assertEquals("GeoComplyIPFailed('{\"code\":5,\"message\":\"m\",\"timestamp\":7}')", Script.heard().get(2));
    }

    @Test
    public void cancelAnswersWhetherARequestWasInProgress() {
        VelveTecSDK.startVelveTec("");
        // The first cancel finds nothing running. The second comes before the looper has run the
        // request, so it ends the request, its posted work returns early, and no licence failure
        // is heard.
        VelveTecSDK.cancelGeolcationRequest("why");
        VelveTecSDK.requestGeolocation(request(false, false));
        VelveTecSDK.cancelGeolcationRequest("why");

        assertEquals(List.of("VelveTecRequestCanceled(false, 'No geolocation request is in progress')",
                "VelveTecRequestCanceled(true, 'OTHERS: why')"), Script.heard());
    }

    @Test
    public void requestIsInProgressUntilTheClientAnswers() {
        assertFalse(VelveTecSDK.isRequestInProgress());
        VelveTecSDK.startVelveTec("");
        assertFalse(VelveTecSDK.isRequestInProgress());

        VelveTecSDK.requestGeolocation(request(false, false));
        assertTrue(VelveTecSDK.isRequestInProgress());
        Script.heard();
        assertFalse(VelveTecSDK.isRequestInProgress());
    }

    @Test
    public void openLocationSettingsShowsTheSystemScreen() {
        VelveTecSDK.openLocationSettings();

        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void disabledLocationServicesReachTheScriptUnlessTheRequestCancels() {
        locations.setLocationEnabled(false);
        VelveTecSDK.startVelveTec("");
        VelveTecSDK.requestGeolocation(request(false, false));
        // With location off, both services are reported, as [0,1]. The request was not set to
        // cancel, so the licence failure still follows.
        assertEquals(List.of("VelveTecLocationDisabled('{\"services\":[0,1]}')", FAILURE), Script.heard());

        VelveTecSDK.requestGeolocation(request(false, true));
        // When set to cancel on disabled services, the second request ends quietly: nothing is
        // added to the two lines heard, and no request is left in progress.
        assertEquals(2, Script.heard().size());
        assertFalse(VelveTecSDK.isRequestInProgress());
    }

    private static String request(boolean isIpChange, boolean cancelOnDisabled) {
        return "{\"licenseKey\":\"key\",\"userId\":\"u\",\"phoneNo\":\"\",\"geolocationReason\":\"login\",\"isIpChange\":"
                + isIpChange + ",\"enableIpChangeService\":false,\"cancelRequestOnLocationDisabled\":" + cancelOnDisabled + "}";
    }

    private static Field field(String name) throws Exception {
        Field field = VelveTecSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
