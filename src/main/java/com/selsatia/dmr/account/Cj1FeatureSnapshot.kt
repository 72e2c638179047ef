package com.selsatia.dmr.account

import java.time.Instant

/** Immutable runtime snapshot. */
data class Cj1FeatureSnapshot(
    val organizationId: String,
    val deviceId: String?,
    val generatedAt: Instant,
    val safety: Cj1FeatureSafetyContract,
    val states: List<Cj1FeatureState>,
    val pendingSignedConfigurations: List<Cj1SignedConfigurationEnvelope>,
)
