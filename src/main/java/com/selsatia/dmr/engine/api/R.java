package com.selsatia.dmr.engine.api;

public final class R {
    private R() {}
}
