package com.selsatia.dmr.feature.diagnostics;

public final class R {
    private R() {}
}
