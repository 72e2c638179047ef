/*
 * Ready only when the radio service is stopped and replacement is allowed; a running service
 * always yields false.
 */
package com.selsatia.dmr.cps

internal object CpsProgrammingPreparationPolicy {
    fun isReady(
        radioServiceRunning: Boolean,
        replacementAllowed: Boolean
    ): Boolean = !radioServiceRunning && replacementAllowed
}
