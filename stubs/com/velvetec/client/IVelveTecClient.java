// Stand-in for the geolocation client's interface: the location services it needs switched on.
package com.velvetec.client;

public interface IVelveTecClient {
    enum LocationServiceType {
        GPS,
        NETWORK
    }
}
