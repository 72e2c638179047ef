/*
 * Describes what one transport offers, as an immutable set of flags tied to that transport.
 */
package com.selsatia.dmr.engine.api

/**
 * Every flag defaults to false, so a value built with only a transport reports no features at all.
 */
data class CommunicationCapabilities(
    val transport: CommunicationTransport,
    val available: Boolean = false,
    val groupCalls: Boolean = false,
    val privateCalls: Boolean = false,
    val scan: Boolean = false,
    val emergency: Boolean = false,
    val directMode: Boolean = false,
    val repeaterMode: Boolean = false,
    val liveVoice: Boolean = false,
    val storeAndForwardData: Boolean = false,
    val gateway: Boolean = false,
    val verifiedPrivacy: Boolean = false
)
