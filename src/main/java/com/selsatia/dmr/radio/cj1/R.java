package com.selsatia.dmr.radio.cj1;

public final class R {
    private R() {}
}
