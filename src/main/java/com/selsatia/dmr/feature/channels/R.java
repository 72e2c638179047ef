package com.selsatia.dmr.feature.channels;

public final class R {
    private R() {}
}
