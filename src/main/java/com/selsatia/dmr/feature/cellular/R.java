package com.selsatia.dmr.feature.cellular;

public final class R {
    private R() {}
}
