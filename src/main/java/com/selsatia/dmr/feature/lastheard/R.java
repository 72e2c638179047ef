package com.selsatia.dmr.feature.lastheard;

public final class R {
    private R() {}
}
