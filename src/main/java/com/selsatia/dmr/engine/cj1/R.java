package com.selsatia.dmr.engine.cj1;

public final class R {
    private R() {}
}
