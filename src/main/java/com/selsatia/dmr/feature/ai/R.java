package com.selsatia.dmr.feature.ai;

public final class R {
    private R() {}
}
