// Stand-in for the geolocation client's listener for the device's network address.
package com.velvetec.client;

public interface VelveTecClientIpChangeListener {
    void onMyIpSuccess(String data);

    void onMyIpFailure(int errorCode, String errorMsg, long timestamp);
}
