package com.selsatia.dmr.core.database;

public final class R {
    private R() {}
}
