/*
 * Orders measurements by the score the policy computes for each, ascending, so a lower
 * qualityScore sorts first; scores are recomputed on every comparison.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.CellularRelaySelectionPolicyV1

private class QualityScoreComparator(
    private val policy: CellularRelaySelectionPolicyV1,
) : Comparator<CellularRelayMeasurement> {
    override fun compare(a: CellularRelayMeasurement, b: CellularRelayMeasurement): Int =
        compareValues(policy.qualityScore(a), policy.qualityScore(b))
}
