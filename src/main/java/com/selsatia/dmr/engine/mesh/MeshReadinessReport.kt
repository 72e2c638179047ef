/*
 * Immutable record of readiness evidence for one release: the mode, link and identity that were
 * tested, its validity window, and a pass flag for each check.
 */
package com.selsatia.dmr.engine.mesh

import java.time.Instant

/**
 * emergencyFieldTestPassed defaults to false, so a caller that leaves it out records that test as
 * not passed.
 */
data class MeshReadinessReport(
    val evidenceId: String,
    val releaseId: String,
    val requestedMode: OfflineMeshMode,
    val testedLinkKind: AndroidMeshLinkKind,
    val testedIdentityFingerprint: String,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val supportedDevicePassed: Boolean,
    val androidLinkFieldTestPassed: Boolean,
    val signedIdentityPassed: Boolean,
    val authenticatedDiscoveryReviewPassed: Boolean,
    val endToEndLiveVoiceReviewPassed: Boolean,
    val directFieldTestPassed: Boolean,
    val multiHopFieldTestPassed: Boolean,
    val fieldRelayFieldTestPassed: Boolean,
    val gatewayBackendFieldTestPassed: Boolean,
    val emergencyFieldTestPassed: Boolean = false
)
