// Stand-in for the geolocation-compliance client library, with only the members VelveTecSDK calls.
// Its servers can't be had: the licence server is stood in for by a refusal of every licence, so
// a geolocation request ends in onGeolocationFailed (after the device-config listener hears of
// disabled location services, when they are off). The IP service reports the device's own network
// address, read from its interfaces; nothing is sent anywhere.
package com.velvetec.client;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VelveTecClient implements IVelveTecClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> customFields = new HashMap<>();
    private VelveTecClientListener eventListener;
    private VelveTecClientDeviceConfigListener deviceConfigListener;
    private String license;
    private String userId;
    private String geolocationReason;
    private String userPhoneNumber;
    private boolean geolocationInProgress;
    private boolean myIpServiceRunning;

    private VelveTecClient(Context context) {
        this.context = context;
    }

    public static VelveTecClient getInstance(Context context) throws VelveTecClientException {
        if (context == null) {
            throw new VelveTecClientException(Error.INVALID_CONTEXT, "A context is needed");
        }
        return new VelveTecClient(context);
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGeolocationReason(String geolocationReason) {
        this.geolocationReason = geolocationReason;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setEventListener(VelveTecClientListener listener) {
        eventListener = listener;
    }

    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
        deviceConfigListener = listener;
    }

    public boolean hasAppUsagePermission() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public void showAppUsageSettings() {
        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void requestGeolocation() throws VelveTecClientException {
        geolocationInProgress = true;
        handler.post(() -> {
            if (!geolocationInProgress) {
                return;
            }
            Set<LocationServiceType> disabled = disabledLocationServices();
            if (!disabled.isEmpty() && deviceConfigListener != null
                    && deviceConfigListener.onLocationServicesDisabled(disabled)) {
                geolocationInProgress = false;
                return;
            }
            geolocationInProgress = false;
            if (eventListener != null) {
                eventListener.onGeolocationFailed(Error.LICENSE_REFUSED, "Licence refused: " + license);
            }
        });
    }

    public boolean isGeolocationInProgress() {
        return geolocationInProgress;
    }

    public void cancelCurrentGeolocation(CancelReason reason, String message,
            VelveTecClientGeolocationCancellationListener listener) {
        boolean cancelled = geolocationInProgress;
        geolocationInProgress = false;
        listener.onGeolocationCancellationFinished(cancelled,
                cancelled ? reason + ": " + message : "No geolocation request is in progress");
    }

    public boolean isMyIpServiceRunning() {
        return myIpServiceRunning;
    }

    public void startMyIpService(VelveTecClientIpChangeListener listener) {
        myIpServiceRunning = true;
        handler.post(() -> {
            if (!myIpServiceRunning) {
                return;
            }
            String address = deviceAddress();
            if (address != null) {
                listener.onMyIpSuccess(address);
            } else {
                listener.onMyIpFailure(Error.NO_NETWORK_ADDRESS.getCode(), "The device has no network address",
                        System.currentTimeMillis());
            }
        });
    }

    public void stopMyIpService() {
        myIpServiceRunning = false;
    }

    public void ackMyIpSuccess() {
        // The address reached the app: there is nothing to send back without the service.
    }

    private Set<LocationServiceType> disabledLocationServices() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Set<LocationServiceType> disabled = EnumSet.noneOf(LocationServiceType.class);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            disabled.add(LocationServiceType.GPS);
        }
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            disabled.add(LocationServiceType.NETWORK);
        }
        return disabled;
    }

    private static String deviceAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return null;
    }
}
