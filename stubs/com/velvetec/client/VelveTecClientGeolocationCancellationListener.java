// Stand-in for the geolocation client's listener for a cancelled request.
package com.velvetec.client;

public interface VelveTecClientGeolocationCancellationListener {
    void onGeolocationCancellationFinished(boolean success, String cancelErrorInfo);
}
