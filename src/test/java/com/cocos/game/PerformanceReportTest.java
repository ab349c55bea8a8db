/*
 * Checks the figures PerformanceReport gives through static calls: device model, Android version,
 * battery level, network state, memory in megabytes and CPU usage. Every test starts from an
 * AppActivity whose active network Robolectric reports as WiFi. Each test supplies its inputs
 * through shadowed system services: a sticky battery broadcast, the ActivityManager's memory info,
 * and a shadow that gives one process's dirty memory.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class PerformanceReportTest {
    private AppActivity activity;
    private ConnectivityManager connectivity;

    @Before
    public void launchOnWifi() {
        activity = Robolectric.setupActivity(AppActivity.class);
        connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to whatever getActiveNetwork returns, so the network
        // counts as WiFi until a test clears the networks.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    @Test
    public void systemInfoReportsDeviceBatteryAndNetwork() throws Exception {
        // Only the level extra is set, and the report is expected to give exactly 42 back as
        // BatteryLevel.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));

        JSONObject info = new JSONObject(PerformanceReport.getSystemInfo());
        assertEquals(Build.MODEL, info.getString("DeviceModel"));
        assertEquals(Build.VERSION.RELEASE, info.getString("AndroidVersion"));
        assertEquals(42, info.getInt("BatteryLevel"));
        assertEquals("WiFi", info.getString("NetworkStatus"));
    }

    @Test
    @Config(shadows = ProcessMemory.class)
    public void memoryFiguresAreInMegabytes() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3_000_000_000L;
        memory.availMem = 1024 * 1024 + 1;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        // The byte figures are expected to round up. 3,000,000,000 / 1,048,576 is about 2861.02
        // and gives 2862, and availMem, one byte over 1 MiB, gives 2. The used figure comes from
        // the shadow's 150,000 KB, about 146.48 MiB, and is expected as 146.
        assertEquals(2862, PerformanceReport.getTotalMemory());
        assertEquals(2, PerformanceReport.getTotalAvailableMemory());
        assertEquals(146, PerformanceReport.getTotalMemoryUsed());
    }

    @Test
    public void cpuUsageIsMeasuredWhereCpuTimingIsAvailable() {
        // The report's percentage is expected as the string "-1", while CpuInfo below must measure
        // a usage above zero once the loop has spent about 200 ms of CPU time.
        assertEquals("-1", PerformanceReport.getCpuUsagePercentage());

        long sum = 0;
        for (long end = System.nanoTime() + 200_000_000L; System.nanoTime() < end; ) {
            sum += end % 7;
        }
        // Folding sum into the assertion gives the busy loop's result a use.
        assertTrue(sum >= 0 && CpuInfo.getCpuUsage() > 0);
    }

    @Test
    public void networkIsConnectedOnWifiOnly() {
        assertTrue(PerformanceReport.isNetworkConnected(activity));

        shadowOf(connectivity).clearAllNetworks();
        assertFalse(PerformanceReport.isNetworkConnected(activity));
    }

    // Robolectric's ActivityManager has no figures for processes: this one reports 150,000 KB dirty.
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo memory = new Debug.MemoryInfo();
            memory.otherPrivateDirty = 150_000;
            return new Debug.MemoryInfo[] {memory};
        }
    }
}
