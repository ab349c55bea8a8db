// Stand-in for the geolocation client's listener for the outcome of a request.
package com.velvetec.client;

public interface VelveTecClientListener {
    void onGeolocationAvailable(String data);

    void onGeolocationFailed(Error errorCode, String errorMsg);
}
