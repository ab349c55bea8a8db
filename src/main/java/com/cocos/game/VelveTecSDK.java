/*
 * Bridges a Cocos game's JavaScript to the geolocation client library. JavaScript calls static
 * methods that act on one shared singleton, and the client's callbacks come back as JavaScript
 * function calls that run on the game thread. The calls must come in order:
 * getInstance().init(activity) stores the activity and context and asks for permissions, then
 * startVelveTec creates the client on the UI thread, and only after that may requestGeolocation,
 * the IP service methods or cancellation be used. requestGeolocation parses JSON and schedules
 * triggerGeolocation, which sets up the client and registers this object as its listener. Results
 * and errors reach the listener methods, which escape the values into script strings and send them
 * through NativeToCocosCallback.
 */
package com.cocos.game;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.velvetec.client.CancelReason;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientGeolocationCancellationListener;
import com.velvetec.client.VelveTecClientIpChangeListener;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.IVelveTecClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelveTecSDK extends AppCompatActivity implements VelveTecClientListener, VelveTecClientDeviceConfigListener, VelveTecClientIpChangeListener{
    //region     Private Variables
    private VelveTecClient velveTecClient;
    /**
     * Shared singleton used by every static entry point. It is created lazily by getInstance and
     * is also the listener object handed to the client.
     */
    private static VelveTecSDK instance;
    private CocosActivity activity = null;
    /**
     * Set the first time the app-usage settings screen is opened, so later geolocation requests on
     * the same instance never open it again.
     */
    private boolean mIsShowedAppUsageSettings = false;
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 1;
    private Context mContext;
    /**
     * Set by checkRequiredPermissions and onRequestPermissionsResult. Stays true below Android 6
     * or when nothing is missing.
     */
    private boolean mIsPermissionsGranted = true;
    /**
     * Read from each requestGeolocation JSON. It becomes the return value of
     * onLocationServicesDisabled, which tells the client whether to cancel.
     */
    private boolean cancelRequestOnLocationDisabled = false;
    //endregion
    public static VelveTecSDK getInstance() {
        if (instance == null) {
            instance = new VelveTecSDK();
        }
        return instance;
    }
    //region     Public Methods
    // Init
    public void init(CocosActivity ccActivity) {
        // init writes through the static instance but sets mContext on the receiver. Calling it as
        // getInstance().init(...) keeps both on the same object.
        instance.activity = ccActivity;
        mContext = ccActivity.getBaseContext();
        // The permission request needs activity and mContext, so both are assigned before it.
        checkRequiredPermissions();
    }
    public static void startVelveTec(String data){
        instance.showMessage("startVelveTec", "");
        // The client is created on the UI thread. This must happen before requestGeolocation,
        // startIpService or stopIpService, which use velveTecClient without a null check.
        instance.activity.runOnUiThread(
                new Runnable() {
                    public void run()
                    {
                        // If client creation throws, velveTecClient stays null. JavaScript is told
                        // through VelveTecClientException(code), and a later startVelveTec call
                        // can retry.
                        try {
                            if (instance.velveTecClient == null) {
                                instance.velveTecClient = VelveTecClient.getInstance(instance.mContext);
                            }


                        } catch (VelveTecClientException e) {
                            instance.onClientException(e);
                            instance.showMessage("Error", "Error: "+e.getCode()+". Message: "+ e.getMessage());
                        }
                    }
                });
    }

    // My Ip Service
        
    @Override
    public void onMyIpSuccess(final String data) {
        // The client is acknowledged before the new IP is forwarded to the game's IP-changed
        // callback.
        velveTecClient.ackMyIpSuccess();
        onIPChanged(data);
        showMessage("IP Changed",data);
    }

    @Override
    public void onMyIpFailure(final int errorCode, final String errorMsg, final long timestamp) {
        // The error code, message and timestamp are packed into one JSON string by onIPFailed.
        onIPFailed(errorCode,errorMsg, timestamp);
        showMessage("IP Failed",errorMsg);
    }
    // VelveTecClientListener
    @Override
    public void onGeolocationAvailable(String data) {
        onLocationSuccess(data);
        showMessage("Geolocation Data",data);
    }

    @Override
    public void onGeolocationFailed(com.velvetec.client.Error errorCode, String errorMsg) {
        // The client's Error object is reduced to its numeric code, turned into a string for the
        // JavaScript failure callback.
        onLocationFailed("" + errorCode.getCode(), errorMsg);
        showMessage("Error", "Error: "+errorCode.getCode()+". Message: "+ errorMsg);
    }

    @Override
    public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> set){
        showMessage("onLocationServicesDisabled", "");
        // When cancelling is requested, JavaScript is not told; the client is only told to cancel.
        if(!cancelRequestOnLocationDisabled) {
            Integer index = 0;
            Integer[] data = new Integer[set.size()];
            for (IVelveTecClient.LocationServiceType type :
                    set) {
                // Each service type is sent as its enum ordinal. For example, a set holding the
                // types with ordinals 0 and 2 becomes {"services":[0,2]} in
                // onLocationServicesDisabled.
                data[index++] = type.ordinal();
            }
            onLocationServicesDisabled(data);
        }
        return cancelRequestOnLocationDisabled;
    }
    public static void openLocationSettings(){
        // Opens the system location settings screen through the standard settings action.
        Intent locationSettingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        instance.activity.startActivity(locationSettingsIntent);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showMessage("onRequestPermissionsResult", "");
        // Empty arrays, as happen when the permission dialog is dismissed, leave the flag
        // unchanged. It stays false from checkRequiredPermissions.
        if ( permissions.length > 0
                && grantResults.length > 0 )
        {
            if(requestCode == LOCATION_PERMISSIONS_REQUEST_CODE ){
                // Only fine location decides the flag. The Bluetooth permissions asked for on
                // Android 12+ don't affect it.
                if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mIsPermissionsGranted = true;
                } else {
                    mIsPermissionsGranted = false;
                }
            }
        }
    }
    private void checkRequiredPermissions() {
        // The flag starts true and is cleared only if some permission is still missing, so each
        // call re-evaluates it from scratch.
        mIsPermissionsGranted = true;
        showMessage("checkRequiredPermissions", "");
        // On Android 6+ and higher we shall request all necessary permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collecting all needed permissions but are not granted
            List<String> permissionsRequestList = null;
            // ArrayList wraps the singleton list so the Bluetooth permissions can be added. A
            // singleton list itself can't grow.
            List<String> permissionsToRequest = new ArrayList<>(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionsToRequest.add("android.permission.BLUETOOTH_CONNECT");
                permissionsToRequest.add("android.permission.BLUETOOTH_SCAN");
            }

            // A copy is pruned while the original is iterated, so removing items never changes the
            // list being looped over. Example: with fine location already granted on Android 12,
            // only BLUETOOTH_CONNECT and BLUETOOTH_SCAN are requested.
            permissionsRequestList = new ArrayList<>(permissionsToRequest);
            for (String permission : permissionsToRequest) {
                //If the permission is granted remove it from the final list, so the system will not request it
                if(mContext.checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED)
                    permissionsRequestList.remove(permission);
            }
            // Finally requesting all need permissions which are not granted yet
            // and marking the permissions as not granted
            if(permissionsRequestList.size() > 0) {
                mIsPermissionsGranted = false;
                String[] permissions = new String[permissionsRequestList.size()];
                permissionsRequestList.toArray(permissions);
                // The result arrives in onRequestPermissionsResult with
                // LOCATION_PERMISSIONS_REQUEST_CODE.
                activity.requestPermissions(permissions, LOCATION_PERMISSIONS_REQUEST_CODE);
            }
        }
    }
    // Ip Changed Methods
    public static void startIpService(){
        // The running check stops a second start. This object is passed as the IP change listener,
        // so results arrive in onMyIpSuccess and onMyIpFailure.
        if(!instance.velveTecClient.isMyIpServiceRunning()){
            instance.showMessage("startIpService", "");
            instance.velveTecClient.startMyIpService(instance);
        }
    }
    public static void stopIpService(){
        instance.velveTecClient.stopMyIpService();
    }
    
    // Geolocation Methods
    public static boolean requestGeolocation(String jsonData){
        try {
            JSONObject velveTecData = new JSONObject(jsonData);

            // getString and getBoolean throw if a key is missing. In that case nothing is
            // scheduled and the method returns false.
            final String licenseKey = velveTecData.getString("licenseKey");
            final String userId = velveTecData.getString("userId");
            final String userPhoneNumber= velveTecData.getString("phoneNo");
            final String geolocationReason = velveTecData.getString("geolocationReason");
            final boolean isIpChange = velveTecData.getBoolean("isIpChange");
            final boolean startIpChangeService = velveTecData.getBoolean("enableIpChangeService");
            // This flag is stored right away on the calling thread, before the UI-thread task
            // runs.
            instance.cancelRequestOnLocationDisabled = velveTecData.getBoolean("cancelRequestOnLocationDisabled");
            instance.activity.runOnUiThread(
                    new Runnable() {
                        public void run()
                        {
                            try {
                                instance.triggerGeolocation(licenseKey, userId,userPhoneNumber, geolocationReason, isIpChange, startIpChangeService);
                            } catch (VelveTecClientException e) {
                                // Setup errors are reported through the same JavaScript failure
                                // callback as geolocation failures, using the numeric code as a
                                // string.
                                instance.onLocationFailed("" + e.getCode().getCode(), e.getMessage());
                                instance.showMessage("Error", "Error: "+e.getCode()+". Message: "+ e.getMessage());
                            }
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // True once scheduled; the geolocation outcome reaches JavaScript through the callbacks below.
        return true;
    }
    
    private boolean triggerGeolocation(String licenseKey, String userId, String userPhoneNumber,String geolocationReason, boolean isIpChange, boolean startIpChangeService) throws VelveTecClientException{
        showMessage("triggerGeolocation start ", geolocationReason);
        // An empty licenseKey skips setLicense and keeps whatever license the client already has.
        if(!licenseKey.isEmpty()){
            velveTecClient.setLicense(licenseKey);
        }


        // Here startIpService runs on the UI thread, inside the Runnable scheduled by
        // requestGeolocation.
        if(startIpChangeService){
            startIpService();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The app-usage check needs API 22 (LOLLIPOP_MR1). The settings screen opens at most
            // once per instance.
            if (!mIsShowedAppUsageSettings && !velveTecClient.hasAppUsagePermission()) {
                velveTecClient.showAppUsageSettings();
                mIsShowedAppUsageSettings = true;
            }
        }

        // Both listeners are registered before requestGeolocation, so the outcome reaches
        // onGeolocationAvailable or onGeolocationFailed on this object.
        velveTecClient.setEventListener(instance);
        velveTecClient.setDeviceConfigEventListener(instance);

        velveTecClient.setUserId(userId);
        velveTecClient.setGeolocationReason(geolocationReason);
        if(!userPhoneNumber.isEmpty()){
            velveTecClient.setUserPhoneNumber(userPhoneNumber);
        }
        // The custom field is removed when isIpChange is false, so a marker from an earlier
        // IP-change request doesn't carry over to a normal request.
        if(isIpChange){
            velveTecClient.getCustomFields().put("geo_ip_detect","gc_ip_change_detect");
        }else{
            velveTecClient.getCustomFields().remove("geo_ip_detect");
        }

        velveTecClient.requestGeolocation();
        showMessage("triggerGeolocation End : ", geolocationReason);
        return true;
    }

    public static void cancelGeolcationRequest(String reason){
        instance.showMessage("cancelGeolcationRequest", reason);
        // The outcome is reported to JavaScript as VelveTecRequestCanceled(success, info). %b
        // renders the boolean as true or false, and the info text is escaped for the single-quoted
        // argument.
        instance.velveTecClient.cancelCurrentGeolocation(CancelReason.OTHERS, reason,
                new VelveTecClientGeolocationCancellationListener() {
                    @Override
                    public void onGeolocationCancellationFinished(boolean success, String cancelErrorInfo) {
                        String jsCallStr = String.format(Locale.getDefault(), "VelveTecRequestCanceled(%b, '%s')", success, escapeJsString(cancelErrorInfo));
                        instance.NativeToCocosCallback(jsCallStr);
                    }
                });

    }
    public static boolean isRequestInProgress(){
        instance.showMessage("isRequestInProgress", "");
        // Returns false before startVelveTec has created the client.
        if (instance.velveTecClient != null){
            return instance.velveTecClient.isGeolocationInProgress();
        }
        return false;
    }
    //endregion
   
    //region     Private Callbacks
    private void onClientException(VelveTecClientException e) {
        // The code's toString value is put in the quotes as it is, without escaping.
        String code = e.getCode().toString();

        final String jsCallStr = String.format(Locale.getDefault(), "VelveTecClientException('%s')", code);
        NativeToCocosCallback(jsCallStr);
    }
    private void onLocationSuccess(String data) {
        // A null data value comes back null from escapeJsString, and %s renders that as the text
        // null.
        final String jsCallStr = String.format(Locale.getDefault(), "VelveTecLocationSuccess('%s')", escapeJsString(data));
        NativeToCocosCallback(jsCallStr);
    }
    private void onLocationFailed(String errorCode, String errorMessage) {
        final String jsCallStr = String.format(Locale.getDefault(), "VelveTecLocationFailure('%s', '%s')", escapeJsString(errorCode), escapeJsString(errorMessage));
        NativeToCocosCallback(jsCallStr);
    }
    private void onIPChanged(String ip){
        final String jsCallStr = String.format(Locale.getDefault(), "GeoComplyIPChanged('%s')", escapeJsString(ip));
        NativeToCocosCallback(jsCallStr);
    }
    private void onIPFailed(int errorCode, String errorMsg, long timestamp){
        final String data = GetJSONString(errorCode, errorMsg, timestamp);
        // The JSON is escaped before it is wrapped in quotes. For example, code 5, message x and
        // timestamp 100 give a JSON object with those three fields, passed to the IP-failed
        // callback as one string.
        final String jsCallStr = String.format(Locale.getDefault(), "GeoComplyIPFailed('%s')", escapeJsString(data));
        NativeToCocosCallback(jsCallStr);
    }

    // Escapes a value so it can be embedded in a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes and newlines aren't
        // doubled again. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private String GetJSONString(int errorCode, String errorMsg, long timestamp) {
        String jsonString = "";
        try {
            JSONObject message = new JSONObject();
            message.put("code", errorCode);
            message.put("message", errorMsg);
            message.put("timestamp", timestamp);
            // If JSONException is thrown, the method returns an empty string, and the callback
            // receives empty quotes.
            jsonString = message.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }
    private void onLocationServicesDisabled(Integer[] set){
        String data = "";
        try {
            JSONObject message = new JSONObject();
            JSONArray arrayList = new JSONArray();
            for (int value:
                 set) {
                arrayList.put(value);
            }
            message.put("services",arrayList);
            data = message.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON holds only the key services and integers, so it is put in the quotes without
        // escaping.
        final String jsCallStr = String.format(Locale.getDefault(), "VelveTecLocationDisabled('%s')", data);
        NativeToCocosCallback(jsCallStr);
    }
    private void NativeToCocosCallback(final String js){
        showMessage("NativeToCocosCallback", js);
        // Callers run on the UI thread or on client callback threads. The script is posted to the
        // Cocos game thread, and evalString runs it there.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(js);
            }
        });
    }
    //endregion
    private void showMessage(final String title, final String message) {
        // The title is added to the log tag, so every message from this class can be filtered by
        // the VelveTecTest prefix.
        Log.d("VelveTecTest : " + title, message);
    }
}
