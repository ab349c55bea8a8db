// Stand-in for the geolocation client's reasons for cancelling a request.
package com.velvetec.client;

public enum CancelReason {
    OTHERS
}
