package com.velvetec.internal;

// The position that RequestGeolocationByCarbonAPIWorker's loops share.
final class IndexState {
    int index;
}
