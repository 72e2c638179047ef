/*
 * The four states a diagnostic module can be in, including UNKNOWN.
 */
package com.selsatia.dmr.account

enum class Cj1DiagnosticModuleState {
    READY,
    DEGRADED,
    UNAVAILABLE,
    UNKNOWN
}
