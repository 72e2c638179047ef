package com.selsatia.dmr.feature.radio;

public final class R {
    private R() {}
}
