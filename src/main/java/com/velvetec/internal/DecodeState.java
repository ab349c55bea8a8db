package com.velvetec.internal;

// The running values that RequestGeolocationByCarbonAPIWorker's loops share.
final class DecodeState {
    int position;
    char current;
    char previous;
    int count;
}
