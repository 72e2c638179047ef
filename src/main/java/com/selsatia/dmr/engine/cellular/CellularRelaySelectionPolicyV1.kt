/*
 * Screens relay measurements against fixed RTT, jitter and loss ceilings and scores them so lower
 * is better. It then picks the best relay, or decides whether a candidate beats the active relay
 * enough to switch.
 */
package com.selsatia.dmr.engine.cellular

object CellularRelaySelectionPolicyV1 {
    const val MAX_RTT_MS = 1_200L
    const val MAX_JITTER_MS = 250L
    const val MAX_PACKET_LOSS_PERCENT = 25.0
    const val MINIMUM_ABSOLUTE_SCORE_IMPROVEMENT = 150.0
    const val MINIMUM_RELATIVE_SCORE_IMPROVEMENT = .20

    fun isQualified(measurement: CellularRelayMeasurement): Boolean =
        measurement.available &&
            measurement.rttMs in 0..MAX_RTT_MS &&
            measurement.jitterMs in 0..MAX_JITTER_MS &&
            measurement.packetLossPercent in 0.0..MAX_PACKET_LOSS_PERCENT

    /**
     * Lower is better: 100 ms RTT, 20 ms jitter and 2% loss score 100 + 40 + 50 = 190.
     */
    fun qualityScore(measurement: CellularRelayMeasurement): Double =
        measurement.rttMs + (2.0 * measurement.jitterMs) + (25.0 * measurement.packetLossPercent)

    fun materiallyBetter(
        active: CellularRelayMeasurement,
        candidate: CellularRelayMeasurement,
    ): Boolean {
        if (!isQualified(active) || !isQualified(candidate)) return false
        val activeScore = qualityScore(active)
        val candidateScore = qualityScore(candidate)
        val absoluteImprovement = activeScore - candidateScore
        // Both thresholds must hold: active 600 versus candidate 450 improves by 150, which is
        // 25%, so this returns true.
        return absoluteImprovement >= MINIMUM_ABSOLUTE_SCORE_IMPROVEMENT &&
            activeScore > 0.0 &&
            (absoluteImprovement / activeScore) >= MINIMUM_RELATIVE_SCORE_IMPROVEMENT
    }

    /**
     * Equal scores fall back to lower loss, then RTT, then relayId; returns null when nothing
     * qualifies.
     */
    fun bestQualified(
        measurements: Iterable<CellularRelayMeasurement>,
    ): CellularRelayMeasurement? = measurements
        .asSequence()
        .filter(::isQualified)
        .minWithOrNull(compareBy(::qualityScore).thenBy { it.packetLossPercent }.thenBy { it.rttMs }.thenBy { it.relayId })
}
