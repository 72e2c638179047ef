package com.selsatia.dmr.cellular

import java.time.Instant

/** Scan list resolved for an authenticated session, with its routes. */
internal data class ResolvedScanList(
    val effectiveScanListId: String,
    val authenticatedSessionEvidenceId: String,
    val resolvedAt: Instant,
    val expiresAt: Instant,
    val routes: List<AuthenticatedScanRoute>
)
