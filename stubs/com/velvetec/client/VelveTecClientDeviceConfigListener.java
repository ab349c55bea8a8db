// Stand-in for the geolocation client's listener for device settings: returns true to cancel the
// request.
package com.velvetec.client;

import java.util.Set;

public interface VelveTecClientDeviceConfigListener {
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> services);
}
