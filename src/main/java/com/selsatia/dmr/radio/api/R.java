package com.selsatia.dmr.radio.api;

public final class R {
    private R() {}
}
