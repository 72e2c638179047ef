package com.selsatia.dmr.engine.cellular;

public final class R {
    private R() {}
}
