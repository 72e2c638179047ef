/*
 * An acquire call either grants a lease or denies it with a diagnostic code.
 */
package com.selsatia.dmr.ptt

public sealed interface TransportPttAcquireResult {
    public data class Granted(public val lease: TransportPttLease) : TransportPttAcquireResult
    public data class Denied(public val diagnosticCode: String) : TransportPttAcquireResult
}
