package com.selsatia.dmr.feature.privacy;

public final class R {
    private R() {}
}
