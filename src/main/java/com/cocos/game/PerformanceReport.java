/*
 * Builds device and process metrics for reporting. Each method reads from the static context that
 * init stores, so init must run first. getSystemInfo gathers model, battery, network type and
 * external storage into one JSON string, the memory getters return whole megabytes, and
 * isNetworkConnected also gates the pre-API-23 network branch.
 */
package com.cocos.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;

import org.json.JSONObject;

public class PerformanceReport {
    public static final String TAG = "PerformanceReport";
    /**
     * Set once by init; every method below dereferences it.
     */
    private static Context context;

    static void init(Context mContext){
        context = mContext;
    }

    public static String getSystemInfo(){
        JSONObject obj = new JSONObject();
        int BatteryLevel;
        long TotalDiskSpace;
        long FreeDiskSpace;
        try {
            obj.put("DeviceModel", Build.MODEL);
            obj.put("AndroidVersion", Build.VERSION.RELEASE);
            obj.put("DeviceManufacturer", Build.MANUFACTURER);
            obj.put("DeviceBrand", Build.BRAND);

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the sticky battery intent; EXTRA_LEVEL is
            // the raw level, -1 when absent.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            BatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            obj.put("BatteryLevel", BatteryLevel);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null){
                // From API 23 transport capabilities decide the type; WiFi is checked first, so a
                // network with both transports reports WiFi, and other transports leave
                // NetworkStatus out.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if(capabilities != null) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            obj.put("NetworkStatus", "WiFi");
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            obj.put("NetworkStatus", "Cellular");
                        }
                    }
                } else {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    // Before API 23 the type counts only when the network is also connected.
                    if (info != null && isNetworkConnected(context)) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            obj.put("NetworkStatus", "WiFi");
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            obj.put("NetworkStatus", "Cellular");
                        }
                    }
                }
            }


            // Disk sizes are in bytes and are added only when external storage is mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());

                TotalDiskSpace = stat.getTotalBytes();
                FreeDiskSpace = stat.getFreeBytes();

                obj.put("TotalDiskSpace", TotalDiskSpace);
                obj.put("FreeDiskSpace", FreeDiskSpace);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Obtaining total memory.
     *
     * @return total memory in MB.
     */
    public static int getTotalMemory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Rounds up to whole MB; 3000000000 bytes gives 2861.02, reported as 2862.
        return (int) (Math.ceil(memoryInfo.totalMem / (1024 * 1024.0)));
    }

    /**
     * Obtaining the total available memory.
     *
     * @return the total available memory in MB.
     */
    public static int getTotalAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Same rounding as getTotalMemory, applied to the memory the system reports as available.
        return (int) (Math.ceil(memoryInfo.availMem / (1024 * 1024.0)));
    }

    /**
     * Obtaining the total memory being used for your application.
     *
     * @return the total memory being used in MB.
     */
    public static int getTotalMemoryUsed() {
        int[] pids = new int[]{android.os.Process.myPid()};
        Debug.MemoryInfo[] memoryInfoArray = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getProcessMemoryInfo(pids);
        // Private dirty memory comes in kB; integer division truncates, so 150000 kB gives 146.
        return memoryInfoArray[0].getTotalPrivateDirty() / 1024;
    }

    /**
     * Obtaining current CPU usage.
     *
     * @return CPU usage expressed in percentage.
     */
    public static String getCpuUsagePercentage() {
        long startCpuTime = Debug.threadCpuTimeNanos();
        long startAppTime = SystemClock.elapsedRealtimeNanos();
        // The two clock readings serve only as this zero check; "-1" signals that timing is
        // unavailable.
        if (startCpuTime == 0 || startAppTime == 0) {
            return "-1";
        } else {
            return "" + CpuInfo.getCpuUsage();
        }
    }

    /**
     * Counts WiFi, cellular or ethernet from API 23 and isConnected before it; a null manager or
     * null active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if(network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }
}
