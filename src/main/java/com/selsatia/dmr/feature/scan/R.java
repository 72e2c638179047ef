package com.selsatia.dmr.feature.scan;

public final class R {
    private R() {}
}
