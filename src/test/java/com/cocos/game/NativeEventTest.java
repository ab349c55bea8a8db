/*
 * Exercises NativeEvent against a freshly launched AppActivity under Robolectric with native
 * graphics. The areas covered are the in-app browser panel and its file chooser, the call_native
 * bridge and its script callbacks, the stored advertising id, the restart intent,
 * accelerometer-driven rotation, and PNG encoding, gallery saving and FileProvider sharing. Script
 * is the helper that calls into NativeEvent and records what the engine heard. Each test starts
 * from its own activity and an emptied FileProvider cache.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cocos.lib.CocosWebViewHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeEventTest {
    // Opaque black, white, green and magenta, as RGBA bytes: colours whose red and blue are equal, since
    // Robolectric's native bitmaps take copyPixelsFromBuffer's bytes in the host's order, not Android's.
    private static final byte[] RGBA = {0, 0, 0, -1, -1, -1, -1, -1, 0, -1, 0, -1, -1, 0, -1, -1};
    /**
     * Expected pixels in row-major order for a 2×2 image. assertPixels maps index i to (i % 2, i /
     * 2), so GREEN is checked at (0, 1).
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.GREEN, Color.MAGENTA};

    private AppActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.setupActivity(AppActivity.class);
        // FileProvider keeps the folders of the first test's app; each test has its own.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is reached by reflection and cleared before each
        // test.
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
    }

    @Test
    public void inAppBrowserLaysItsPanelOverTheActivityAndCloses() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // An ftp URL and an empty URL are both rejected without adding a view.
        NativeEvent.showInAppBrowserWithURL("ftp://x", "Title");
        NativeEvent.showInAppBrowserWithURL("", "Title");
        assertEquals(before, content.getChildCount());

        NativeEvent.showInAppBrowserWithURL("example.org/page", "Title");
        LinearLayout panel = (LinearLayout) content.getChildAt(before);
        LinearLayout header = (LinearLayout) panel.getChildAt(0);
        assertEquals("Title", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("https://example.org/page", shadowOf((WebView) panel.getChildAt(3)).getLastLoadedUrl());

        // The header's first child closes the panel and removes it from the content view.
        header.getChildAt(0).performClick();
        assertEquals(before, content.getChildCount());
        // hideInAppBrowser removes an open panel just as the close button does.
        NativeEvent.showInAppBrowserWithURL("https://example.org", "");
        NativeEvent.hideInAppBrowser();
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void fileChooserResultsReachThePage() {
        NativeEvent.showInAppBrowserWithURL("example.org", "Files");
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(3);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        ShadowActivity shadow = shadowOf(activity);

        // The chrome client takes the callback and starts a chooser for a result under request
        // code 10501. A single picked file arrives as the result Intent's data.
        assertTrue(client.onShowFileChooser(webView, received::add, new Params()));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(10501, chooser.requestCode);
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(first));

        client.onShowFileChooser(webView, received::add, new Params());
        // Several picked files arrive as ClipData, and the page receives all of them in clip
        // order.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);

        client.onShowFileChooser(webView, received::add, new Params());
        // A cancelled chooser hands the page null, not an empty array.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[] {first}, received.get(0));
        assertArrayEquals(new Uri[] {first, second}, received.get(1));
        assertNull(received.get(2));
    }

    @Test
    public void callNativeReturnsSyncResultsAndRunsAsyncCallsOnTheUiThread() throws Exception {
        // A synchronous method's return value is passed straight back; testCall answers num plus
        // one.
        String sync = Script.call("NativeCallTest", "testCall", "{\"num\":1,\"title\":\"t\"}");
        assertEquals(2, new JSONObject(sync).getInt("num"));

        String[] async = new String[1];
        // Called from a thread other than the UI thread, an async method returns "" at once. By
        // the time the thread has been joined, its single callback has been recorded.
        Thread gameThread = new Thread(() -> async[0] = NativeEvent.call_native(Script.message("NativeCallTest", "testCallAsyn", "{}", 0)));
        gameThread.start();
        gameThread.join();
        assertEquals("", async[0]);
        assertEquals(1, Script.callbacks().size());

        // A message naming a class but no method gives "".
        assertEquals("", NativeEvent.call_native("{\"object\":\"com.cocos.game.NativeCallTest\"}"));
        // A method that returns nothing also gives "".
        assertEquals("", Script.call("NativeEventTest$Silent", "ping", ""));
    }

    @Test
    public void testCallEchoesNumPlusOneWithTheSampleFields() {
        assertEquals("{\"num\":2,\"loginname\":\"testuser\",\"password\":\"userpass\",\"email\":\"testuser@mail.example\","
                + "\"sign_date\":\"2008-07-16\"}", Script.call("NativeCallTest", "testCall", "{\"num\":1,\"title\":\"t\"}"));
        // Without a title, testCall answers "" instead of the sample record.
        assertEquals("", Script.call("NativeCallTest", "testCall", "{\"num\":1}"));
    }

    @Test
    public void testCallAsynAnswersTheScriptUnderTheGivenKey() {
        assertEquals("testCallAsyn called", Script.call("NativeCallTest", "testCallAsyn", ""));

        // The callback carries the key passed as the function's argument under respMsgKey.
        assertEquals(List.of("{\"ret\":1,\"msg\":\"callback_msg\",\"respMsgKey\":\"key\"}"), Script.callbacks());
    }

    @Test
    public void callbackToScriptHandsEncodedJsonToTheEngine() {
        NativeEvent.callback_to_script("key", "{\"a\":\"b c\"}");

        // respMsgKey is added to the payload, which is then form-URL-encoded (a space becomes "+")
        // and wrapped in an optionally chained call to OnNativeEventCallback.
        assertEquals("window?.OnNativeEventCallback?.(\"%7B%22a%22%3A%22b+c%22%2C%22respMsgKey%22%3A%22key%22%7D\");",
                Script.heard().get(0));
    }

    @Test
    public void advertisingIdFallsBackToAUuidKeptInPreferences() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("AdvertisingIdStorage", Context.MODE_PRIVATE);
        String first = null;
        // Retrieval runs in the background, so the test polls up to 200 × 50 ms = 10 s until the
        // stored preference and the getter agree. Under Robolectric the fallback is a random
        // version-4 UUID.
        for (int i = 0; i < 200 && (first == null || !first.equals(NativeEvent.getAdvertisingId())); i++) {
            Thread.sleep(50);
            first = prefs.getString("AdvertisingId", null);
        }
        assertEquals(first, NativeEvent.getAdvertisingId());
        assertEquals(4, UUID.fromString(first).version());

        String kept = UUID.randomUUID().toString();
        // commit writes synchronously, so the next retrieval finds this value and keeps it instead
        // of making a new one.
        prefs.edit().putString("AdvertisingId", kept).commit();
        NativeEvent.retrieveAdvertisingId(activity);
        for (int i = 0; i < 200 && !kept.equals(NativeEvent.getAdvertisingId()); i++) {
            Thread.sleep(50);
        }
        assertEquals(kept, NativeEvent.getAdvertisingId());
    }

    @Test
    public void webviewBackgroundColourReachesTheEngine() {
        NativeEvent.setWebviewBGColor("#12345678");

        assertEquals("#12345678", CocosWebViewHelper.getDefaultColor());
    }

    @Test
    public void hardRestartStartsTheLauncherAnewBeforeTheProcessEnds() {
        SecurityManager previous = System.getSecurityManager();
        // The manager turns System.exit into an exception so the test JVM survives.
        // checkPermission allows everything else, including restoring the previous manager in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            NativeEvent.hardRestart();
            fail("the process did not end");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }

        // Before exiting, hardRestart starts AppActivity with CLEAR_TASK, so the relaunch begins a
        // fresh task.
        Intent restart = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void autoRotateFollowsTheDeviceAndReturnsToPortrait() {
        SensorManager sensors = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // A registered accelerometer must exist before triggerAutoRotate is switched on.
        shadowOf(sensors).addSensor(accelerometer);

        NativeEvent.triggerAutoRotate(true);
        // Gravity along y reads as upright, giving portrait; gravity along x gives landscape.
        tilt(sensors, accelerometer, 0, 9.8f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        tilt(sensors, accelerometer, 9.8f, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Laid flat on a table.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 9.8f}).setTimestamp(System.nanoTime()).build());
        // With gravity only along z, neither axis dominates and the last orientation is kept.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        NativeEvent.triggerAutoRotate(false);
        // Switching auto-rotate off forces portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // After auto-rotate is off, tilting changes nothing and sends no further message.
        tilt(sensors, accelerometer, 9.8f, 0);

        // Over the whole sequence the engine hears exactly two orientation messages, carrying 1
        // then 2.
        assertEquals(List.of("window?.onNativeEventMessage?.('NativeDeviceOrientationDidChangedCallback', 1);",
                "window?.onNativeEventMessage?.('NativeDeviceOrientationDidChangedCallback', 2);"), Script.heard());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void attributionReadyTellsTheScriptOnReload() {
        NativeEvent.setReceiveAttributionDataReady(false);
        NativeEvent.reloadReferralCode();
        // While attribution data is not ready, reloadReferralCode tells the script nothing.
        assertTrue(Script.heard().isEmpty());

        NativeEvent.setReceiveAttributionDataReady(true);
        NativeEvent.reloadReferralCode();
        assertEquals(List.of("window?.onNativeEventMessage?.('GetAttributionDataSuccess', 1);"), Script.heard());
    }

    @Test
    public void deleteWebDataRuns() {
        // Only checks that clearing web data does not throw.
        NativeEvent.deleteWebData();
    }

    @Test
    public void rgbaBufferEncodesToAPngOfItsPixels() {
        // The 16 bytes are a 2×2 RGBA image, encoded to a PNG and returned as Base64.
        byte[] png = Base64.decode(NativeEvent.encodeBufferToBase64FromString(Base64.encodeToString(RGBA, Base64.NO_WRAP), 2, 2), Base64.NO_WRAP);

        assertPixels(BitmapFactory.decodeByteArray(png, 0, png.length));
        // For 3×2 the buffer is short (24 bytes needed, 16 given), and the result is "".
        assertEquals("", NativeEvent.encodeBufferToBase64FromString(Base64.encodeToString(RGBA, Base64.NO_WRAP), 3, 2));
    }

    @Test
    public void base64ImageIsSavedToTheGallery() {
        NativeEvent.saveImageFromBase64(Script.png(COLORS), "saved.png");
        // The toast is posted to the main looper, so it appears only after idling.
        ShadowLooper.idleMainLooper();

        assertGalleryRow("saved.png");
        assertEquals("Image saved to Gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageFromUrlIsDownloadedAndSavedToTheGallery() throws Exception {
        byte[] image = Base64.decode(Script.png(COLORS), Base64.NO_WRAP);
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        int sdk = Build.VERSION.SDK_INT;
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
            NativeEvent.saveImageFromURL(url, "url.png");
            // The download runs off the main thread, so the test waits for its toast.
            awaitToasts(1);
            // Android 9 knows the gallery's volume only as "external".
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            NativeEvent.saveImageFromURL(url, "old.png");
            awaitToasts(2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            server.stop(0);
        }

        assertGalleryRow("url.png");
        assertEquals("Image saved to Gallery", ShadowToast.getTextOfLatestToast());
        // The second save, made under P, inserts into EXTERNAL_CONTENT_URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(1).getUri());
    }

    @Test
    public void imageIsSharedThroughTheFileProvider() {
        assertEquals("true", NativeEvent.shareImage(Script.png(COLORS)));

        assertSharedPng();
    }

    @Test
    public void rgbaFileIsSavedToTheGalleryAndDeleted() throws Exception {
        File pixels = rgbaFile();

        // The raw file is consumed: it is deleted after saving, so a second call on the same path
        // answers "false".
        assertEquals("true", NativeEvent.encodeImageBufferAndSave(pixels.getPath(), 2, 2, "file.png"));
        assertFalse(pixels.exists());
        assertGalleryRow("file.png");
        assertEquals("false", NativeEvent.encodeImageBufferAndSave(pixels.getPath(), 2, 2, "file.png"));
    }

    @Test
    public void rgbaFileIsSharedAndDeleted() throws Exception {
        File pixels = rgbaFile();

        // Sharing consumes the file the same way, and a repeat call answers "false".
        assertEquals("true", NativeEvent.encodeImageBufferAndShare(pixels.getPath(), 2, 2));
        assertFalse(pixels.exists());
        assertSharedPng();
        assertEquals("false", NativeEvent.encodeImageBufferAndShare(pixels.getPath(), 2, 2));
    }

    /**
     * Polls for up to 10 s, idling the main looper each time so toasts posted from background work
     * actually run.
     */
    private static void awaitToasts(int count) throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Gravity goes on x or y with z at zero, so one axis clearly dominates.
     */
    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, 0}).setTimestamp(System.nanoTime()).build());
    }

    /**
     * Writes the shared 16-byte RGBA sample into the cache directory for the buffer-file methods.
     */
    private File rgbaFile() throws Exception {
        File pixels = new File(activity.getCacheDir(), "pixels.rgba");
        try (FileOutputStream out = new FileOutputStream(pixels)) {
            out.write(RGBA);
        }
        return pixels;
    }

    private static void assertPixels(Bitmap bitmap) {
        for (int i = 0; i < COLORS.length; i++) {
            assertEquals(COLORS[i], bitmap.getPixel(i % 2, i / 2));
        }
    }

    /**
     * Reads only the first insert, so in the URL test it checks url.png, not the later old.png.
     */
    private void assertGalleryRow(String name) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(name, row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    /**
     * The chooser wraps the send Intent, whose stream must be a FileProvider URI. The test reads
     * the file by joining the URI's path to the cache directory, then checks its pixels.
     */
    private void assertSharedPng() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(com.cocos.lib.R.string.share_image_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri image = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cocos.game.fileProvider", image.getAuthority());
        assertPixels(BitmapFactory.decodeFile(new File(activity.getCacheDir(), image.getPath()).getPath()));
    }

    // A bridge method that returns nothing.
    public static final class Silent {
        public void ping(String functionName, String str) {
        }
    }

    /**
     * Minimal chooser parameters: multiple-file mode, image types and a plain ACTION_GET_CONTENT
     * intent, with no title or filename hint.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN_MULTIPLE;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] {"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT);
        }
    }
}
