package com.selsatia.dmr.engine.api

/** Result of a TX request. */
sealed interface PttGrant {
    data object Granted : PttGrant
    /**
     * The reason is the typed category; code is a separate string with no format check here.
     */
    data class Denied(val reason: PttDenyReason, val code: String) : PttGrant
}
