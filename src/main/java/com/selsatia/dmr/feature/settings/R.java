package com.selsatia.dmr.feature.settings;

public final class R {
    private R() {}
}
