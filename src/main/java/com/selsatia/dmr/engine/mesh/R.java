package com.selsatia.dmr.engine.mesh;

public final class R {
    private R() {}
}
