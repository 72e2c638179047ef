package com.selsatia.dmr.feature.fieldrelay;

public final class R {
    private R() {}
}
