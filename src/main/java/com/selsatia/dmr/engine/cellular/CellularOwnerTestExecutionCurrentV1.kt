/*
 * Callback that reports whether an owner test execution is still current at a given instant.
 */
package com.selsatia.dmr.engine.cellular

import java.time.Instant

fun interface CellularOwnerTestExecutionCurrentV1 {
    fun isCurrent(now: Instant): Boolean
}
