package com.selsatia.dmr.engine.hybrid;

public final class R {
    private R() {}
}
