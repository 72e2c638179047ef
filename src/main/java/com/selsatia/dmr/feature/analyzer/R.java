package com.selsatia.dmr.feature.analyzer;

public final class R {
    private R() {}
}
