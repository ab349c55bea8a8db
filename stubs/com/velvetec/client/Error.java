// Stand-in for the geolocation client's error codes: only those this stand-in reports.
package com.velvetec.client;

public enum Error {
    INVALID_CONTEXT(1),
    LICENSE_REFUSED(2),
    NO_NETWORK_ADDRESS(3);

    private final int code;

    Error(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
