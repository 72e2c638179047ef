/*
 * Function object that hands each measurement to the policy's isQualified check, usable wherever a
 * (CellularRelayMeasurement) -> Boolean predicate, such as filter, is expected.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.CellularRelaySelectionPolicyV1

/** Bound reference to the policy's qualification check. */
private class QualifiedPredicate(
    private val policy: CellularRelaySelectionPolicyV1,
) : (CellularRelayMeasurement) -> Boolean {
    override fun invoke(measurement: CellularRelayMeasurement): Boolean =
        policy.isQualified(measurement)
}
