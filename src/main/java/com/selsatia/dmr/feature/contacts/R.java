package com.selsatia.dmr.feature.contacts;

public final class R {
    private R() {}
}
