/*
 * Tracks the device position for script code and tells it whether location can be used. init picks
 * a provider, loads the last known fix into the shared static longitude and latitude, and
 * registers locationListener for later fixes; getLocation returns those statics as JSON. The
 * static haveGPS flag is written by init, updateHaveGps, haveGPS and the listener, and callScript
 * passes it to script only after a haveGPS call has armed isUpdate. getDistance and checkNear
 * compare two coordinate pairs, and onDestroy unregisters the listener.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cocos.lib.GlobalObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMgr {
    /**
     * String forms of booleans; haveGPS and checkNear answer script with these, and callScript
     * puts them in the "msg" field.
     */
    public static final String NativeStringReturnTrue = "true";
    public static final String NativeStringReturnFalse = "false";
    public static final String TAG  = "LocationMgr";

    public static final int OPENGPS = 19;
    private static double longitude = 0;
    private static double latitude =0;

    private static String addr = "";
    /**
     * Provider chosen by the latest init: the network provider first, switched to GPS only when
     * network is off and GPS is on.
     */
    public static String provider;

    /**
     * True only while the provider chosen by the last init was enabled and has not since been
     * reported disabled or found without permission.
     */
    public static boolean haveGPS  = false;
    /**
     * One-shot flag set by haveGPS when script asks for a result; callScript clears it before
     * sending, so each request yields at most one on_haveGPS_result event.
     */
    private static boolean isUpdate = false;
    /**
     * init, isLocServiceEnable and updateHaveGps call this without a null check, so it must be
     * assigned before they run; only onDestroy checks it.
     */
    public static LocationManager locationManager;
    private static Activity mActivity;

    /**
     * Earth radius in metres, which makes getDistance return metres.
     */
    private final static double EARTH_RADIUS = 6378137.0;
    /**
     * One listener instance is shared by every registration, which lets init remove it before
     * registering again so repeated init calls keep a single registration.
     */
    static LocationListener locationListener = new LocationListener() {

        // Overwrites the cached position that getLocation returns.
        public void onLocationChanged(Location location) {
            Log.e("init" , "---------------------> 7");
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            Log.e("init longitude2=", Double.toString(longitude));
            Log.e("init latitude2=", Double.toString(latitude));
        }

        public void onProviderDisabled(String providerName) {
            haveGPS = false;
            Log.e("init" , "---------------------> 6");
        }


        // Enabling a provider does not set haveGPS back to true; that happens only when init runs
        // again, through updateHaveGps or haveGPS.
        public void onProviderEnabled(String providerName) {

        }

        public void onStatusChanged(String providerName, int status, Bundle extras) {

        }
    };

    public static void init() {
        haveGPS  = false;
        mActivity = GlobalObject.getActivity();
        if(AppActivity.emulatorCheck() == 1)return;//模拟器不处理
        // With both GPS and network off, reports false and stops; of the early returns, this is
        // the only one that reports.
        if(!isLocServiceEnable()) {
            callScript(haveGPS);
            return ;
        }
        Log.e("init", "---------------------> 0");
        provider = LocationManager.NETWORK_PROVIDER;

        // From API 23 location needs a runtime permission; when neither fine nor coarse is
        // granted, both are requested under AppActivity.netGps_code and init returns without
        // reading a position or reporting, leaving isUpdate set for a later run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};

                mActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                mActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
                mActivity.requestPermissions(permissions, AppActivity.netGps_code);
                return;
            }
        }

        // Example: network off and GPS on gives provider GPS and haveGPS true; both off leaves
        // provider network and haveGPS false.
        if(!locationManager.isProviderEnabled(provider)) {
            haveGPS  = false;
            Log.e("init" , "---------------------> 1");
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                provider = LocationManager.GPS_PROVIDER;
                haveGPS  = true;
            }
        }else{
            haveGPS  = true;
        }
        // getLastKnownLocation can return null when no fix is cached; the position is then reset
        // to 0,0.
        Location location = locationManager.getLastKnownLocation(provider);
        if(location != null){
            Log.e("init" , "---------------------> 2");
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            Log.e("init longitude=", Double.toString(longitude));
            Log.e("init latitude=", Double.toString(latitude));
        }else{
            Log.e("init" , "---------------------> 3");
            longitude = 0;
            latitude= 0;
        }
        // Reports before registering updates; callScript does nothing unless isUpdate was armed.
        callScript(haveGPS);
        if(haveGPS) {
            Log.e("init" , "---------------------> 4");
            locationManager.removeUpdates(locationListener);
            // Asks for updates at most every 30000 ms and only after a move of 10 m or more.
            locationManager.requestLocationUpdates(provider, 30000, 10, locationListener);
        }
    }

    /**
     * Sends {"msg":"true"} or {"msg":"false"}; if building the JSON fails, the event still fires
     * with an empty payload.
     */
    public static void callScript(boolean gpsAvailable){
        if(!isUpdate)return;
        isUpdate = false;
        JSONObject jsonObj = null;
        String jsonString = "";
        try {
            jsonObj = new JSONObject();
            jsonObj.put("msg", gpsAvailable ? NativeStringReturnTrue : NativeStringReturnFalse);
            jsonString = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("init callScript = ", gpsAvailable ? NativeStringReturnTrue : NativeStringReturnFalse);
        NativeEvent.callback_to_script("on_haveGPS_result", jsonString);
    }

    /**
     * True when either the GPS or the network provider is enabled, whatever the permission state.
     */
    public static boolean isLocServiceEnable() {
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Re-syncs haveGPS on API 23 and later, and does nothing below that.
     */
    public static void updateHaveGps(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!isLocServiceEnable()){
                haveGPS = false;
                return;
            }
            boolean hasPermission = false;
            if(mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                hasPermission = true;
            }
            // With hasPermission true, the inequality means haveGPS is false, so init runs only
            // when permission exists but the flag is off.
            if(hasPermission && hasPermission != haveGPS)init();
            if(!hasPermission) haveGPS = false;
        }
    }

    /**
     * Returns the cached position, {"longitude":0,"latitude":0} before any fix; both arguments are
     * ignored.
     */
    public String getLocation(String functionName, String str) {
        JSONObject jsonObj = null;
        String jsonString = "";
        try {
            jsonObj = new JSONObject();
            jsonObj.put("longitude", longitude);
            jsonObj.put("latitude", latitude);
            jsonString = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Reads "showTP" from str; a missing key throws JSONException before init, and the current
     * flag is returned.
     */
    public String haveGPS(String functionName, String str) {
        Log.e("init haveGPS = ", haveGPS ? NativeStringReturnTrue: NativeStringReturnFalse);
        if(!isLocServiceEnable()){
            haveGPS = false;
        }
        JSONObject JObj;
        try {
            JObj = new JSONObject(str);
            boolean showTP = JObj.getBoolean("showTP");
            // Only when location is off and script wants a prompt: arms callScript and reruns
            // init, which reports through on_haveGPS_result.
            if(!haveGPS && showTP){
                isUpdate = showTP;
                init();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read after init, so it reflects the outcome of that synchronous run.
        return haveGPS ? NativeStringReturnTrue: NativeStringReturnFalse;
    }

    /**
     * Answers "true" when the two points in str are under 30 m apart; a missing key leaves "" as
     * the result.
     */
    public String checkNear(String functionName, String str) {
        JSONObject JObj = null;
        String ret = "";
        try {
            JObj = new JSONObject(str);
            double lat1  = JObj.getDouble("f32Latitude1");
            double lng1 = JObj.getDouble("f32Longitude1");
            double lat2  = JObj.getDouble("f32Latitude2");
            double lng2 = JObj.getDouble("f32Longitude2");
            // Example: points 0.0002 degrees of latitude apart on the same longitude are about
            // 22.26 m apart, so the answer is "true".
            double distance = getDistance(lng1,lat1,lng2,lat2);
            ret = distance < 30 ? NativeStringReturnTrue: NativeStringReturnFalse;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static double rad(double d)
    {
        // Degrees to radians; 180 gives pi.
        return d * Math.PI / 180.0;
    }
    /**
     * 根据两点间经纬度坐标（double值），计算两点间距离，单位为米
     * @param lng1
     * @param lat1
     * @param lng2
     * @param lat2
     * @return 距离：单位为米
     */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine central angle: a is the latitude difference, b the longitude difference, both
        // in radians.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimals, for example 12.345678 becomes 12.3457.
        s = ( Math.round(s * 10000) / 10000.0);
        return s;
    }

    public static void onDestroy(){
        Log.e("init" , "---------------------> 5");
        // The null check lets this run even when init never did.
        if(locationManager != null)locationManager.removeUpdates(locationListener);
    }
}
