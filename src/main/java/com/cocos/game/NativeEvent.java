/*
 * Bridges the Cocos script side and Android features. A JSON message passed to call_native names a
 * class and a method, which are run by reflection either on the calling thread or on the UI
 * thread; callback_to_script later sends a reply by evaluating a script call on the game thread.
 * The other public static entry points share static state: an in-app browser overlay whose file
 * chooser links onShowFileChooser and onActivityResult through one pending callback; an
 * advertising ID cached in a field; an orientation listener that maps sensor angles to requested
 * orientations and tells the script; and helpers that turn base64 or raw RGBA pixels into PNGs to
 * save to the gallery or share. Many entry points read AppActivity.mActivity and return early when
 * it is null.
 */
package com.cocos.game;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.CocosWebViewHelper;
import com.cocos.lib.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeEvent {
    /**
     * Log tag for every Log call in this class.
     */
    public static final String TAG = "NativeEvent";
    public static final String TRIGGER_AUTO_ROTATE = "triggerAutoRotate";
    /**
     * Built on the first enable and then reused: later enable and disable calls toggle this one
     * instance instead of creating a new one.
     */
    private static OrientationEventListener orientationListener = null;
    /**
     * Written by registerOrientationChangedEvent and read by onOrientationChanged, so sensor
     * readings that arrive after it is cleared are dropped.
     */
    private static boolean triggerAutoRotate = false;
    /**
     * Last orientation requested from the activity. It starts as UNSPECIFIED, which getOrientation
     * never returns, so the first valid reading always counts as a change and is reported.
     */
    private static int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Gate for reloadReferralCode: until set to true, that method does nothing.
     */
    private static boolean isReceiveAttributionDataReady = false;

    /**
     * Marks the in-app browser's chooser result. onActivityResult returns false for any other code
     * so the caller can handle that result itself.
     */
    private static final int IN_APP_BROWSER_FILE_CHOOSER_REQUEST_CODE = 10501;

    /**
     * Root of the one overlay that can be shown at a time. It stays non-null from a successful
     * show until hideInAppBrowser removes it.
     */
    private static LinearLayout inAppBrowserContainer;
    private static WebView inAppBrowserWebView;
    /**
     * At most one pending WebView file request. Each stored callback is answered once, with null
     * on cancel, and then cleared.
     */
    private static ValueCallback<Uri[]> inAppBrowserFilePathCallback;

    public static void showInAppBrowserWithURL(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String normalizedUrl = url.trim();
        if (normalizedUrl.isEmpty()) {
            return;
        }

        // Auto-add https:// if no scheme is present
        if (!normalizedUrl.contains("://")) {
            normalizedUrl = "https://" + normalizedUrl;
        }

        Uri uri;
        try {
            uri = Uri.parse(normalizedUrl);
        } catch (Exception ignored) {
            return;
        }

        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return;
        }

        final AppActivity activity = (AppActivity) AppActivity.mActivity;
        if (activity == null) {
            return;
        }

        // Effectively final copy so the UI-thread lambda can capture the normalized URL.
        final String finalUrl = normalizedUrl;

        activity.runOnUiThread(() -> {
            try {
                // Already on the UI thread here, so the runOnUiThread inside hideInAppBrowser runs
                // at once. The old overlay and any pending chooser are gone before the new overlay
                // replaces the fields.
                hideInAppBrowser();

                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // Converts dp to pixels, and the int cast truncates. At density 3.0 the header is
                // 144 px, the progress bar 9 px and the separator 3 px. At density 0.75 the 1 dp
                // separator would truncate to 0, which Math.max raises to 1 px.
                int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
                int progressHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
                int separatorHeight = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));

                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(Color.WHITE);
                // Pads the top by the system window inset so the header sits below the status bar.
                // The insets are returned unchanged so other views still receive them.
                root.setOnApplyWindowInsetsListener((v, insets) -> {
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    return insets;
                });

                LinearLayout header = new LinearLayout(activity);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                root.addView(header, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        headerHeight));

                TextView closeButton = new TextView(activity);
                closeButton.setText("✕");
                closeButton.setTextColor(Color.BLACK);
                closeButton.setTextSize(20);
                closeButton.setGravity(Gravity.CENTER);
                closeButton.setOnClickListener(v -> hideInAppBrowser());
                // The close button is a square as wide as the header is tall.
                header.addView(closeButton, new LinearLayout.LayoutParams(headerHeight, LinearLayout.LayoutParams.MATCH_PARENT));

                TextView titleView = new TextView(activity);
                titleView.setText(title);
                titleView.setTextColor(Color.BLACK);
                titleView.setTextSize(16);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setGravity(Gravity.CENTER);
                // Width 0 with weight 1 lets the title take all header width left over by the two
                // fixed-width side views.
                header.addView(titleView, new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1));

                // Empty view as wide as the close button, so the title is centred across the whole
                // header and not just the space to the right of the button.
                View rightPlaceholder = new View(activity);
                header.addView(rightPlaceholder, new LinearLayout.LayoutParams(headerHeight, LinearLayout.LayoutParams.MATCH_PARENT));

                View separator = new View(activity);
                separator.setBackgroundColor(Color.parseColor("#E0E0E0"));
                root.addView(separator, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        separatorHeight));

                // Horizontal bar with range 0 to 100, matching the percentage that
                // onProgressChanged reports.
                ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                root.addView(progressBar, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        progressHeight));

                WebView webView = new WebView(activity);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setMediaPlaybackRequiresUserGesture(false);
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                android.webkit.CookieManager.getInstance().setAcceptCookie(true);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                // With a plain WebViewClient, link navigations stay inside this WebView and are
                // not handed to an external browser app.
                webView.setWebViewClient(new WebViewClient());
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        progressBar.setProgress(newProgress);
                        // The bar hides once loading reaches 100 and shows again when a new load
                        // reports lower progress.
                        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String pageTitle) {
                        // Uses the page's own title only when the caller passed no title. The
                        // title captured from the outer method stays fixed for the life of the
                        // overlay.
                        if (TextUtils.isEmpty(title)) {
                            titleView.setText(pageTitle);
                        }
                    }

                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                            FileChooserParams fileChooserParams) {
                        // A request still pending from an earlier chooser is answered with null
                        // first, so the page is not left waiting for it.
                        if (inAppBrowserFilePathCallback != null) {
                            inAppBrowserFilePathCallback.onReceiveValue(null);
                        }
                        inAppBrowserFilePathCallback = filePathCallback;

                        Intent intent = fileChooserParams.createIntent();
                        String[] acceptTypes = fileChooserParams.getAcceptTypes();
                        if (acceptTypes != null && acceptTypes.length > 0 && !TextUtils.isEmpty(acceptTypes[0])) {
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                        } else if (TextUtils.isEmpty(intent.getType())) {
                            intent.setType("*/*");
                        }
                        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        intent.addFlags(
                                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // The picked files arrive through the activity's result, and the
                            // activity must forward it to onActivityResult, or the stored callback
                            // is only answered on the next chooser or on hide.
                            activity.startActivityForResult(
                                    Intent.createChooser(intent, "Choose file"),
                                    IN_APP_BROWSER_FILE_CHOOSER_REQUEST_CODE);
                            return true;
                        } catch (android.content.ActivityNotFoundException e) {
                            // With no app able to pick files, the request is answered with null
                            // and false is returned so the WebView does not wait for a result.
                            Log.e(TAG, "Cannot open in-app browser file chooser", e);
                            inAppBrowserFilePathCallback.onReceiveValue(null);
                            inAppBrowserFilePathCallback = null;
                            return false;
                        }
                    }
                });
                // Height 0 with weight 1 lets the WebView fill all vertical space below the
                // header, separator and progress bar.
                root.addView(webView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1));

                // addContentView places the overlay on top of the activity's existing content,
                // which stays underneath.
                activity.getWindow().addContentView(root, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                webView.loadUrl(finalUrl);

                // The fields are set last. If any earlier step throws, the catch below swallows
                // the error and the fields keep their null values.
                inAppBrowserContainer = root;
                inAppBrowserWebView = webView;
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Posts work to the UI thread. It answers any pending chooser with null, detaches the overlay
     * from its parent, then destroys the WebView. When no overlay is shown, only the null checks
     * run.
     */
    public static void hideInAppBrowser() {
        AppActivity activity = (AppActivity) AppActivity.mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                cancelInAppBrowserFileChooser();
                if (inAppBrowserContainer != null) {
                    ViewGroup parent = (ViewGroup) inAppBrowserContainer.getParent();
                    if (parent != null) {
                        parent.removeView(inAppBrowserContainer);
                    }
                    inAppBrowserContainer = null;
                }
                if (inAppBrowserWebView != null) {
                    // Destroyed only after it has been removed from the view tree, then the field
                    // is cleared so the next show starts from scratch.
                    inAppBrowserWebView.destroy();
                    inAppBrowserWebView = null;
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Returns true whenever the request code is the chooser's, even when nothing is pending, so
     * the caller treats the result as handled.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != IN_APP_BROWSER_FILE_CHOOSER_REQUEST_CODE) {
            return false;
        }
        if (inAppBrowserFilePathCallback == null) {
            return true;
        }

        Uri[] results = null;
        // A cancelled picker, or one that returns no data, leaves results null, which the WebView
        // treats as no selection.
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Several picked files arrive as ClipData and one file as getData; parseResult is the
            // last fallback. Picking three files gives a ClipData with three items and an array of
            // three URIs.
            if (clipData != null && clipData.getItemCount() > 0) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[] { data.getData() };
            } else {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
        }

        // The callback receives exactly one value and is then cleared, so a later chooser starts
        // clean.
        inAppBrowserFilePathCallback.onReceiveValue(results);
        inAppBrowserFilePathCallback = null;
        return true;
    }

    /**
     * Answers a pending file request with null and clears it. Used by hideInAppBrowser before the
     * WebView is destroyed.
     */
    private static void cancelInAppBrowserFileChooser() {
        if (inAppBrowserFilePathCallback != null) {
            inAppBrowserFilePathCallback.onReceiveValue(null);
            inAppBrowserFilePathCallback = null;
        }
    }

    public static void init() {

    }

    /**
     * Expects a JSON object with string keys param, respMsgKey, object and method and an int key
     * isSync. A missing key throws JSONException, which is logged, and "" is returned. With isSync
     * 1 the target runs on the calling thread and its string result is returned. Any other value
     * posts the call to the UI thread and returns "" at once, so any reply has to come back
     * through callback_to_script under respMsgKey.
     */
    public static String call_native(String msg) {
        try {
            JSONObject jsobj = new JSONObject(msg);
            final String param = jsobj.getString("param");
            final int isSync = jsobj.getInt("isSync");
            final String respMsgKey = jsobj.getString("respMsgKey");
            final String objectName = jsobj.getString("object");
            final String method = jsobj.getString("method");
            if (isSync == 1) {
                return runByGLThread(objectName, method, respMsgKey, param);
            } else {
                // The target's return value is discarded on this path.
                AppActivity.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runByUIThread(objectName, method, respMsgKey, param);
                    }
                });
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * On the game thread, parses jsonStr ("" becomes {}), adds respMsgKey, URL-encodes the result
     * and evaluates window?.OnNativeEventCallback?.("..."). For jsonStr {"ok":1} and key k1 the
     * argument becomes %7B%22ok%22%3A1%2C%22respMsgKey%22%3A%22k1%22%7D. Encoding keeps quotes
     * from breaking the script string literal, and URLEncoder turns spaces into "+".
     */
    public static void callback_to_script(String respMsgKey, String jsonStr) {

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // If parsing fails this stays "", and the script callback receives an empty
                // string.
                String jsonStrResp = "";
                JSONObject json = null;
                try {
                    if (jsonStr.equals("")) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(jsonStr);
                    }
                    json.put("respMsgKey", respMsgKey);
                    jsonStrResp = json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String callScriptJS = "window?.OnNativeEventCallback?.(\"" + URLEncoder.encode(jsonStrResp, "UTF-8") + "\");";
                    // Evaluation is queued as a further game-thread task instead of running inline
                    // in this one.
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            CocosJavascriptJavaBridge.evalString(callScriptJS);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // runByUIThread这种方法是在主线程中调用的方法，

    public static String runByUIThread(String objName, String methodName, String respMsgKey, String param) {

        // Same reflective call as runByGLThread. The only difference is the thread, which
        // call_native picks.
        return runReflectObject(objName, methodName, respMsgKey, param);
    }

    // runByGLThread这种方法是在cocos线程中调用的方法
    public static String runByGLThread(String objName, String methodName, String respMsgKey, String param) {
        // Runs synchronously on whatever thread called call_native, and its result goes straight
        // back to the caller.
        return runReflectObject(objName, methodName, respMsgKey, param);
    }

    /**
     * Loads the class by its fully qualified name and creates a fresh instance through its public
     * no-argument constructor. It then looks up a public method with two String parameters and
     * calls it with (respMsgKey, param). Because each call gets a new instance, only static state
     * lasts between calls. The checked reflection failures listed below are logged and give "",
     * which looks the same as a target that returned null or "".
     */
    private static String runReflectObject(String objName, String methodName, String respMsgKey, String param) {
        try {
            Log.d(TAG, "objName = " + objName + "; methodName = " + methodName + "; resKey = " + respMsgKey + "; param = " + param);
            Class clazz = Class.forName(objName);
            clazz.getDeclaredFields(); // 获取所有字段
            Object obj = clazz.newInstance();
            // getMethod finds inherited public methods too, but only with exactly the parameter
            // types (String, String).
            Method method = clazz.getMethod(methodName, new Class[] { String.class, String.class });
            Object res = method.invoke(obj, respMsgKey, param);
            // A non-String result is turned into text with toString.
            return res == null ? "" : res.toString();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
        }
        return "";
    }

    /**
     * SharedPreferences file and key for the fallback identifier, which is kept across launches.
     */
    private static final String PREF_NAME = "AdvertisingIdStorage";
    private static final String KEY_APP_DEVICE_ID = "AdvertisingId";
    /**
     * Cached result, set only by the background thread in retrieveAdvertisingId. It stays null
     * until that thread finishes.
     */
    private static String advertisingId = null;

    /**
     * Works on a new thread because the advertising ID lookup blocks. The order is: the platform
     * ID when ad tracking is not limited and the ID passes the checks; else a valid stored
     * fallback; else a new random UUID, which is stored. A user with limited ad tracking therefore
     * keeps the same stored UUID across launches. Calling getAdvertisingId before this thread ends
     * returns null.
     */
    public static void retrieveAdvertisingId(Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;

                // Attempt to retrieve the advertising ID using the AdvertisingIdClient
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // When the user has limited ad tracking, the platform ID is not used and the
                    // fallback path decides.
                    if (idInfo != null && !idInfo.isLimitAdTrackingEnabled()) {
                        String candidateId = idInfo.getId();
                        if (isValidUuid4(candidateId) && !isZeroUuid(candidateId)) {
                            result = candidateId;
                        }
                    }
                } catch (Exception ignored) {
                    // Silently handle any errors - we'll use fallback logic below
                }

                // If we don't have a valid ID yet, use our fallback strategy
                if (result == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    String storedId = prefs.getString(KEY_APP_DEVICE_ID, null);

                    // UUID.randomUUID produces version 4 UUIDs, so a fallback written earlier
                    // passes isValidUuid4 and is reused. A stored value that is missing or
                    // malformed is replaced.
                    if (storedId != null && isValidUuid4(storedId)) {
                        result = storedId;
                    } else {
                        // Generate a new UUID as our app device identifier
                        String newId = UUID.randomUUID().toString();
                        // apply writes in the background, and the new ID is used at once without
                        // waiting for the write.
                        prefs.edit().putString(KEY_APP_DEVICE_ID, newId).apply();
                        result = newId;
                    }
                }

                // Written once per run, after the full fallback chain, so readers see either null
                // or a final value.
                advertisingId = result;
            }
        });
        thread.start();
    }

    // Helper method to check if the advertising ID is the all-zero UUID
    private static boolean isZeroUuid(String uuid) {
        return "00000000-0000-0000-0000-000000000000".equals(uuid);
    }

    // Helper method to verify if a string is a valid UUID version 4
    private static boolean isValidUuid4(String input) {
        // Null is rejected before matching, because String.matches cannot be called on null.
        if (input == null)
            return false;
        // Eight, four, four, four and twelve hex digits separated by hyphens. The third group must
        // start with 4 (the version) and the fourth with 8, 9, a or b (the variant), in either
        // case. matches checks the whole string, so "123e4567-e89b-42d3-a456-426614174000" passes
        // and the same string with 12d3 as its third group fails.
        String pattern = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$";
        return input.matches(pattern);
    }

    /**
     * Null until retrieveAdvertisingId has been called and its thread has finished.
     */
    public static String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Forwards the colour string unchanged to the Cocos WebView helper.
     */
    public static void setWebviewBGColor(String bgColor) {
        CocosWebViewHelper.setDefaultColor(bgColor);
    }

    // hard restart
    public static void hardRestart() {
        // With no activity there is no context to relaunch from, so the process only exits.
        if (AppActivity.mActivity == null) {
            Runtime.getRuntime().exit(0);
            return;
        }

        try {
            // Restart the application
            Context context = AppActivity.mActivity.getApplicationContext();
            // Gets the package's launcher intent. makeRestartActivityTask turns it into an intent
            // that clears the task and starts that activity as its new root. The exit that follows
            // ends this process, so the relaunch begins fresh. If any step throws, the error is
            // logged and the process still exits.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName componentName = intent.getComponent();
            Intent restartIntent = Intent.makeRestartActivityTask(componentName);
            context.startActivity(restartIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Terminate the current process
        Runtime.getRuntime().exit(0);
    }

    // Trigger auto rotate feature
    public static void triggerAutoRotate(boolean isEnable) {
        // Public entry: true starts or resumes orientation tracking, false stops it and locks the
        // activity to portrait if a listener had been created.
        Log.d(TAG, "triggerAutoRotate: " + isEnable);
        registerOrientationChangedEvent(isEnable);
    }

    /**
     * The no-argument form always passes false, so it switches tracking off.
     */
    public static void registerOrientationChangedEvent() {
        Log.d(TAG, "registerOrientationChangedEvent");
        registerOrientationChangedEvent(false);
    }

    private static void registerOrientationChangedEvent(boolean isEnable) {
        // The flag is set before the activity check, so even with no activity, later sensor events
        // follow the new value.
        triggerAutoRotate = isEnable;
        if (AppActivity.mActivity == null) {
            return;
        }

        // Disabling only touches an existing listener: it stops the readings and requests
        // portrait. currentOrientation is left as it was.
        if (!triggerAutoRotate && orientationListener != null) {
            // Disable orientation listener if triggerAutoRotate is false
            orientationListener.disable();
            AppActivity activity = (AppActivity) AppActivity.mActivity;
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return;
        }
        // Disable request when no listener was ever created: nothing to undo.
        if (!triggerAutoRotate) {
            return;
        }

        // Enable orientation listener if triggerAutoRotate is true
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            // Reuses the existing listener when the device can detect orientation. Otherwise a new
            // listener is built below.
            orientationListener.enable();
            return;
        }

        Context context = AppActivity.mActivity.getApplicationContext();
        if (context == null) {
            return;
        }

        // Every sensor reading, in degrees, is handed to onOrientationChanged, which applies the
        // flag and the change filter.
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                NativeEvent.onOrientationChanged(orientation);
            }
        };

        // On a device without a usable sensor the listener is created but never enabled, and the
        // next enable request builds another one.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Set by the attribution flow. Until it is true, reloadReferralCode ignores calls.
     */
    public static void setReceiveAttributionDataReady(boolean isReady) {
        isReceiveAttributionDataReady = isReady;
    }

    /**
     * Re-sends the attribution success message to the script on the game thread. It needs both the
     * ready flag and a live activity.
     */
    public static void reloadReferralCode() {
        if (!isReceiveAttributionDataReady) {
            return;
        }
        AppActivity activity = (AppActivity) AppActivity.mActivity;
        if (activity == null) {
            return;
        }
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                String js = "window?.onNativeEventMessage?.('GetAttributionDataSuccess', 1);";
                CocosJavascriptJavaBridge.evalString(js);
            }
        });
    }

    private static void onOrientationChanged(int orientation) {
        // A device lying flat has no rotation: it keeps its orientation.
        if (!triggerAutoRotate || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

        // Reached only while tracking is on and the reading has a known angle.
        AppActivity activity = (AppActivity) AppActivity.mActivity;
        if (activity == null) {
            return;
        }

        // Maps the angle to one of three orientations. A reading of 100 gives REVERSE_LANDSCAPE
        // and a reading of 30 gives PORTRAIT.
        int newOrientation = getOrientation(orientation);
        // Small movements inside one angle band map to the same orientation and stop here, so the
        // activity and script are told only about real changes.
        if (newOrientation == currentOrientation) {
            return;
        }

        currentOrientation = newOrientation;
        activity.setRequestedOrientation(currentOrientation);

        // getOrientation returns only portrait or a landscape value, so each change sends the
        // script 1 for portrait or 2 for either landscape.
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Portrait mode
            Log.d(TAG, "triggerAutoRotate: onOrientationChanged PORTRAIT");
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    String js = "window?.onNativeEventMessage?.('NativeDeviceOrientationDidChangedCallback', 1);";
                    CocosJavascriptJavaBridge.evalString(js);
                }
            });
        } else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            // Landscape mode
            Log.d(TAG, "triggerAutoRotate: onOrientationChanged LANDSCAPE");
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    String js = "window?.onNativeEventMessage?.('NativeDeviceOrientationDidChangedCallback', 2);";
                    CocosJavascriptJavaBridge.evalString(js);
                }
            });
        }
    }

    /**
     * Clears all HTML5 storage that WebStorage manages for every origin. Cookies are outside
     * WebStorage and are left as they are.
     */
    public static void deleteWebData() {
        WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();
    }

    // Method to encode RGBA buffer to Base64 PNG string
    public static String encodeBufferToBase64FromString(String base64RgbaPixels, int imageWidth, int imageHeight) {
        // Returns "" for null input or a non-positive size. The decoded data must hold exactly
        // width × height × 4 bytes: a 2×2 image needs 16 bytes, which is 24 base64 characters.
        if (base64RgbaPixels == null || imageWidth <= 0 || imageHeight <= 0) {
            return "";
        }

        byte[] rgbaPixels = Base64.decode(base64RgbaPixels, Base64.NO_WRAP);
        int pixelCount = imageWidth * imageHeight;
        if (rgbaPixels.length != pixelCount * 4) {
            return "";
        }

        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        // Copies the bytes straight into the bitmap's memory with no reordering, so the input is
        // expected in the byte order that ARGB_8888 uses in memory, which is R, G, B, A.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbaPixels));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The PNG bytes are already in the stream, so the bitmap's pixel memory can be released
        // before encoding to base64.
        bitmap.recycle();

        // NO_WRAP keeps the result on one line with no line breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    // Save bitmap to gallery
    private static boolean saveBitmapToGallery(Bitmap bitmap, String fileName) {
        // Adds a PNG entry to the shared image collection and writes the bitmap into it. It
        // returns true only when an entry URI was created and the write, the pending-flag update
        // and the notification finished without an exception. A null or empty name becomes "IMG_"
        // plus the current millisecond time plus ".png".
        if (bitmap == null)
            return false;

        try {
            // Generate filename if empty
            String imageFileName = (fileName == null || fileName.isEmpty())
                    ? "IMG_" + System.currentTimeMillis() + ".png"
                    : fileName;

            // Media store values for gallery entry
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");

            // Get ContentResolver and URI
            android.content.ContentResolver resolver = AppActivity.mActivity.getContentResolver();
            android.net.Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ uses a relative path and the pending flag
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                        "Pictures/" + AppActivity.mActivity.getPackageName());
                // While IS_PENDING is 1, other apps cannot see the entry. It is reset to 0 only
                // after the bytes have been written.
                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
                uri = resolver.insert(android.provider.MediaStore.Images.Media.getContentUri(
                        android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            } else {
                // Android 9 and below
                uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            // Save bitmap if URI is valid
            if (uri != null) {
                // try-with-resources closes the stream before the pending flag is cleared, so the
                // entry becomes visible only when it is complete.
                try (java.io.OutputStream stream = resolver.openOutputStream(uri)) {
                    // Compress to PNG format (lossless)
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
                }

                // Finalize entry for Android 10+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Clearing first means the update changes only IS_PENDING and rewrites none of
                    // the insert values.
                    values.clear();
                    values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }

                // Notify gallery app
                resolver.notifyChange(uri, null);

                // Show toast on UI thread
                AppActivity.mActivity.runOnUiThread(() -> {
                    // The toast is posted to the UI thread so the method can be called from any
                    // thread.
                    android.widget.Toast.makeText(
                            AppActivity.mActivity,
                            "Image saved to Gallery",
                            android.widget.Toast.LENGTH_SHORT).show();
                });

                return true;
            }
        } catch (Exception e) {
            // Log save error
            Log.e(TAG, "Error saving bitmap to gallery: " + e.getMessage());
        }

        return false;
    }

    // Save image from base64 string
    public static void saveImageFromBase64(String base64Data, String fileName) {
        // DEFAULT decoding accepts line breaks in the input. BitmapFactory accepts any format it
        // can decode, and the image is always saved as PNG. Undecodable data saves nothing and
        // reports nothing, and the save result is not returned.
        try {
            // Decode base64 to byte array
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            if (bitmap != null) {
                saveBitmapToGallery(bitmap, fileName);
                bitmap.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving image from base64: " + e.getMessage());
        }
    }

    // Save image from URL
    public static void saveImageFromURL(String imageUrl, String fileName) {
        // Downloads and saves on a new thread, because network I/O cannot run on the main thread.
        // The MediaStore steps repeat those in saveBitmapToGallery inline. Any exception is logged
        // and nothing is reported back to the caller.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                java.net.URL url = new java.net.URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // The response body is decoded as an image whatever its content type. If it cannot
                // be decoded, bitmap is null and nothing is saved.
                Bitmap bitmap = BitmapFactory.decodeStream(input);

                if (bitmap != null) {
                    // Generate filename if empty
                    String imageFileName = fileName.isEmpty() ? "IMG_" + System.currentTimeMillis() + ".png" : fileName;

                    // Content values for MediaStore
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

                    // Android 10+ storage handling
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                                "Pictures/" + AppActivity.mActivity.getPackageName());
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    }

                    // Save image
                    android.content.ContentResolver resolver = AppActivity.mActivity.getContentResolver();
                    // The collection is chosen by SDK level, the same way as in
                    // saveBitmapToGallery.
                    android.net.Uri imageUri = resolver.insert(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? android.provider.MediaStore.Images.Media.getContentUri(
                                    android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY)
                            : android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);

                    if (imageUri != null) {
                        try (java.io.OutputStream stream = resolver.openOutputStream(imageUri)) {
                            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
                        }

                        // Android 10+ finalization
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            values.clear();
                            values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                            resolver.update(imageUri, values, null, null);
                        }

                        // Notify gallery app
                        resolver.notifyChange(imageUri, null);

                        // Show toast on UI thread
                        AppActivity.mActivity.runOnUiThread(() -> {
                            android.widget.Toast.makeText(
                                    AppActivity.mActivity,
                                    "Image saved to Gallery",
                                    android.widget.Toast.LENGTH_SHORT).show();
                        });
                    }

                    // Recycled whether or not an entry URI was obtained.
                    bitmap.recycle();
                }

                input.close();
                connection.disconnect();

            } catch (Exception e) {
                Log.e(TAG, "Error saving image from URL: " + e.getMessage());
            } finally {
                // Closes the connection and its stream when saving failed part way.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // Share bitmap via Android share dialog
    private static String shareBitmap(Bitmap bitmap) {
        // Writes the bitmap as a PNG into cache/images and opens the system share chooser with a
        // FileProvider content URI. The manifest must declare a provider with the authority
        // package name + ".fileProvider" whose paths cover that folder, or getUriForFile throws
        // and "false" is returned. "true" means only that the chooser was started, not that
        // anything was shared. The cached PNG is not deleted here.
        if (bitmap == null)
            return "false";

        try {
            // Create images subdirectory in app cache for FileProvider
            String imageFileName = "IMG_" + System.currentTimeMillis() + ".png";
            java.io.File imagesFolder = new java.io.File(AppActivity.mActivity.getCacheDir(), "images");
            // The return value is not checked: false also covers a folder that already exists, and
            // a real failure shows up when the file is opened.
            imagesFolder.mkdirs();

            java.io.File imageFile = new java.io.File(imagesFolder, imageFileName);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            // Create share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");

            String authority = AppActivity.mActivity.getPackageName() + ".fileProvider";
            Uri imageUri = FileProvider.getUriForFile(AppActivity.mActivity, authority, imageFile);
            // Lets the receiving app read the content URI without any storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            // Start share dialog
            String shareTitle = AppActivity.mActivity.getString(R.string.share_image_title);
            AppActivity.mActivity.startActivity(Intent.createChooser(shareIntent, shareTitle));

            return "true";
        } catch (Exception e) {
            Log.e(TAG, "Error sharing bitmap: " + e.getMessage());
        }

        return "false";
    }

    // Share image from base64 string
    public static String shareImage(String base64Data) {
        try {
            // Decode base64 to bitmap
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // shareBitmap returns "false" for a null bitmap, so bad base64 image data ends there
            // rather than in the catch.
            String result = shareBitmap(bitmap);

            if (bitmap != null) {
                bitmap.recycle();
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error sharing image from base64: " + e.getMessage());
        }

        return "false";
    }

    /**
     * Packs RGBA bytes into ARGB ints for setPixels, which takes colours that are not
     * premultiplied. The & 0xFF turns signed bytes into 0 to 255, so the bytes (255, 0, 0, 128)
     * become 0x80FF0000. Returns null when the length is not exactly width × height × 4.
     */
    private static Bitmap createBitmapFromRgbaBuffer(byte[] rgbaBytes, int imageWidth, int imageHeight,
            boolean flipVertical) {
        if (rgbaBytes == null || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }

        int pixelCount = imageWidth * imageHeight;
        if (rgbaBytes.length != pixelCount * 4) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        int[] colors = new int[pixelCount];
        int rowStride = imageWidth * 4;

        for (int y = 0; y < imageHeight; y++) {
            // With flipVertical, output row y reads source row height − 1 − y. For a 2×2 image,
            // output row 0 reads the source row starting at byte 8.
            int sourceY = flipVertical ? (imageHeight - 1 - y) : y;
            int sourceRowOffset = sourceY * rowStride;
            for (int x = 0; x < imageWidth; x++) {
                int offset = sourceRowOffset + x * 4;
                int red = rgbaBytes[offset] & 0xFF;
                int green = rgbaBytes[offset + 1] & 0xFF;
                int blue = rgbaBytes[offset + 2] & 0xFF;
                int alpha = rgbaBytes[offset + 3] & 0xFF;
                // Output is always written top-down. Only the source row is flipped.
                colors[y * imageWidth + x] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
        }

        bitmap.setPixels(colors, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        return bitmap;
    }

    /**
     * Reads exactly width × height × 4 bytes with one read call: a 100×50 image needs 20000 bytes.
     * A shorter file, or a read that returns fewer bytes, gives null. Bytes past that length are
     * ignored. Errors are logged and return null.
     */
    private static Bitmap createBitmapFromRgbaFile(String pixelsFilePath, int imageWidth, int imageHeight,
            boolean flipVertical) {
        try {
            File pixelsFile = new File(pixelsFilePath);
            if (!pixelsFile.exists() || imageWidth <= 0 || imageHeight <= 0) {
                return null;
            }

            FileInputStream input = new FileInputStream(pixelsFile);
            byte[] rgbaPixels = new byte[imageWidth * imageHeight * 4];
            int bytesRead = input.read(rgbaPixels);
            input.close();

            if (bytesRead != rgbaPixels.length) {
                return null;
            }

            return createBitmapFromRgbaBuffer(rgbaPixels, imageWidth, imageHeight, flipVertical);
        } catch (Exception e) {
            Log.e(TAG, "Error reading RGBA file: " + e.getMessage());
            return null;
        }
    }

    // Encode RGBA buffer from file path, save to gallery and delete source file
    public static String encodeImageBufferAndSave(String pixelsFilePath, int imageWidth, int imageHeight,
            String fileName) {
        // Builds the bitmap from the raw file without flipping and saves it to the gallery. The
        // source file is then deleted, whatever the save outcome, and "true" or "false" is
        // returned as text for the script side.
        if (pixelsFilePath == null || imageWidth <= 0 || imageHeight <= 0) {
            return "false";
        }

        try {
            Bitmap bitmap = createBitmapFromRgbaFile(pixelsFilePath, imageWidth, imageHeight, false);
            boolean saved = saveBitmapToGallery(bitmap, fileName);
            if (bitmap != null) {
                bitmap.recycle();
            }

            try {
                File sourceFile = new File(pixelsFilePath);
                // The result of delete is not checked, so a file that could not be removed is left
                // behind silently.
                sourceFile.delete();
            } catch (Exception ignored) {
            }

            return saved ? "true" : "false";
        } catch (Exception e) {
            Log.e(TAG, "Error saving image from file: " + e.getMessage());
        }

        return "false";
    }

    // Encode RGBA buffer from file path, share and delete source file
    public static String encodeImageBufferAndShare(String pixelsFilePath, int imageWidth, int imageHeight) {
        // Same steps as encodeImageBufferAndSave, but the bitmap is shared. The source file can be
        // deleted right away because the share uses the PNG copy written to the cache.
        if (pixelsFilePath == null || imageWidth <= 0 || imageHeight <= 0) {
            return "false";
        }

        try {
            Bitmap bitmap = createBitmapFromRgbaFile(pixelsFilePath, imageWidth, imageHeight, false);
            String shareResult = shareBitmap(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }

            try {
                File sourceFile = new File(pixelsFilePath);
                sourceFile.delete();
            } catch (Exception ignored) {
            }

            return shareResult;
        } catch (Exception e) {
            Log.e(TAG, "Error sharing image from file: " + e.getMessage());
        }

        return "false";
    }

    // Get screen orientation from the device rotation angle
    private static int getOrientation(int accelerometerRotation) {
        // Maps a sensor angle from 0 to 359 degrees in bands of 90 degrees centred on the four
        // right angles: up to 45 is portrait, 46 to 135 reverse landscape, 136 to 225 portrait,
        // 226 to 315 landscape, and above 315 portrait. So 90 gives REVERSE_LANDSCAPE, 270 gives
        // LANDSCAPE, and 180, upside down, still gives plain PORTRAIT.
        int orientation;

        int angleThreshold = 45; // Angle threshold to determine orientation
        if (accelerometerRotation <= angleThreshold) {
            // Portrait mode 1
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (accelerometerRotation <= 3 * angleThreshold) {
            // Landscape mode 1
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (accelerometerRotation <= 5 * angleThreshold) {
            // Portrait mode 2
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (accelerometerRotation <= 7 * angleThreshold) {
            // Landscape mode 2
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            // Default to portrait
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        return orientation;
    }

}
