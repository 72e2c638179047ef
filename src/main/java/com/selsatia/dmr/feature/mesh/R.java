package com.selsatia.dmr.feature.mesh;

public final class R {
    private R() {}
}
