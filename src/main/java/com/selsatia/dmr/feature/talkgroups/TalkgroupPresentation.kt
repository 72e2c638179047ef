/*
 * Turns talkgroup model enums into fixed display strings, summarizes a talkgroup's allowed
 * transports, reports a gate status for each transport, and orders talkgroups for display. Each
 * mapping is an exhaustive when, so a new enum constant will not compile until it gets a label
 * here. transportSummary builds on the transport displayLabel, and gatePresentation yields
 * TransportGatePresentation values.
 */
package com.selsatia.dmr.feature.talkgroups

import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.TalkgroupAuthorization
import com.selsatia.dmr.core.model.TalkgroupMemberPolicy
import com.selsatia.dmr.core.model.TalkgroupPriority
import com.selsatia.dmr.core.model.TalkgroupPrivacyPolicy
import com.selsatia.dmr.core.model.TalkgroupTransport

fun Talkgroup.authorizationLabel(): String = when (authorization) {
    TalkgroupAuthorization.LOCAL_OFFLINE -> "LOCAL / OFFLINE"
    TalkgroupAuthorization.PROVISIONED -> "SIGNED / PROVISIONED"
}

fun TalkgroupPriority.displayLabel(): String = when (this) {
    TalkgroupPriority.ROUTINE -> "Routine"
    TalkgroupPriority.ELEVATED -> "Elevated"
    TalkgroupPriority.CRITICAL -> "Critical"
}

fun TalkgroupMemberPolicy.displayLabel(): String = when (this) {
    TalkgroupMemberPolicy.LOCAL_CONFIGURATION -> "Local configuration"
    TalkgroupMemberPolicy.SIGNED_MEMBERSHIP_REQUIRED -> "Signed members only"
}

fun TalkgroupPrivacyPolicy.displayLabel(): String = when (this) {
    TalkgroupPrivacyPolicy.RF_CHANNEL_POLICY -> "Per-channel RF policy (no compatibility claim)"
    TalkgroupPrivacyPolicy.NETWORK_END_TO_END_REQUIRED -> "Network end-to-end required"
}

fun TalkgroupTransport.displayLabel(): String = when (this) {
    TalkgroupTransport.CJ1_RF -> "CJ-1 RF"
    TalkgroupTransport.CELLULAR_PTT -> "Cellular PTT"
    TalkgroupTransport.OFFLINE_DIRECT -> "Offline direct"
    TalkgroupTransport.OFFLINE_MESH -> "Offline mesh"
    TalkgroupTransport.MESH_GATEWAY -> "Mesh gateway"
}

/**
 * Walks the enum's declaration order instead of allowedTransports, so the output order is fixed
 * and each transport appears at most once. For example, allowed {OFFLINE_MESH, CJ1_RF} gives "CJ-1
 * RF | Offline mesh". An empty set joins to "", which becomes the fallback text.
 */
fun Talkgroup.transportSummary(): String {
    return TalkgroupTransport.entries
        .filter { it in allowedTransports }
        .joinToString(" | ") { it.displayLabel() }
        .ifBlank { "No eligible transport" }
}

/**
 * Only CJ1_RF is reported as an eligible definition; every other transport is UNAVAILABLE. All
 * branches set existingEnginePath to false.
 */
fun TalkgroupTransport.gatePresentation(): TransportGatePresentation = when (this) {
    TalkgroupTransport.CJ1_RF -> TransportGatePresentation(
        status = "ELIGIBLE DEFINITION",
        detail = "This ID is not a live RF binding. Link the matching group contact in a CJ-1 channel before use.",
        existingEnginePath = false
    )
    TalkgroupTransport.CELLULAR_PTT -> TransportGatePresentation(
        status = "UNAVAILABLE",
        detail = "Requires signed provisioning, real relay backend, device tests, and field tests.",
        existingEnginePath = false
    )
    TalkgroupTransport.OFFLINE_DIRECT -> TransportGatePresentation(
        status = "UNAVAILABLE",
        detail = "Integrated add-on route; requires real peer-device and field tests.",
        existingEnginePath = false
    )
    TalkgroupTransport.OFFLINE_MESH -> TransportGatePresentation(
        status = "UNAVAILABLE",
        detail = "Integrated add-on route; requires real multi-hop device and field tests.",
        existingEnginePath = false
    )
    TalkgroupTransport.MESH_GATEWAY -> TransportGatePresentation(
        status = "UNAVAILABLE",
        detail = "Requires real mesh, relay backend, gateway device, and field tests.",
        existingEnginePath = false
    )
}

/**
 * Returns a new list ordered by higher emergencyPriority first, then by priority rank, then by
 * name. sortedWith is stable, so talkgroups whose names match ignoring case keep their input
 * order.
 */
fun sortedTalkgroups(talkgroups: List<Talkgroup>): List<Talkgroup> {
    return talkgroups.sortedWith(
        compareByDescending<Talkgroup> { it.emergencyPriority }
            .thenByDescending {
                // Explicit ranks keep the sort independent of enum declaration order. With equal
                // emergencyPriority, a CRITICAL "Bravo" sorts before an ELEVATED "alpha".
                when (it.priority) {
                    TalkgroupPriority.CRITICAL -> 2
                    TalkgroupPriority.ELEVATED -> 1
                    TalkgroupPriority.ROUTINE -> 0
                }
            }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
    )
}
