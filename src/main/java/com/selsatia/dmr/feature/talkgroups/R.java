package com.selsatia.dmr.feature.talkgroups;

public final class R {
    private R() {}
}
