/*
 * Builds a VerifiedCellularIdentity for the configured backend from the control session, reusing
 * the current session while its revocation check is recent and refreshing it otherwise. Every step
 * runs inside runCatching, so a mismatch or session error is logged and returned as a failed
 * Result instead of being thrown.
 */
package com.selsatia.dmr.cellular

import android.util.Log

import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.ProvisioningAdapterSupport
import com.selsatia.dmr.engine.cellular.SignedDeviceProvisioningAdapter
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity

import java.time.Instant

/**
 * Loads the verified cellular identity from the current control session.
 */
internal class ProductionSignedDeviceProvisioningAdapterV1(
    acceptance: CellularAdapterAcceptance,
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val sessions: CellularControlSessionManagerV1
) : SignedDeviceProvisioningAdapter {
    override val support = ProvisioningAdapterSupport(acceptance, true, true, true, true, true)
    override suspend fun loadVerifiedIdentity(backend: CellularBackendConfiguration) =
        runCatching {
            // A different backend fails the Result with an IllegalArgumentException carrying this
            // code before any session is read.
            require(backend == runtime.backend) { "CELLULAR_BACKEND_CONFIGURATION_MISMATCH" }
            val now = Instant.now()
            val current = sessions.current()
            // Refresh once the revocation check is older than half its allowed age.
            val session = if (now.isBefore(
                    current.revocationCheckedAt.plus(backend.maximumRevocationCheckAge.dividedBy(2))
                )
            ) {
                // With a ten-minute maximum and a check at minute 0, the session is reused until
                // minute 5; from exactly minute 5, isBefore is false and refresh runs.
                current
            } else {
                sessions.refresh()
            }
            // revoked is always false here, and the authorized talkgroups are the session's
            // effective set.
            VerifiedCellularIdentity(
                radioId = session.radioId,
                signedAlias = session.signedAlias,
                certificateId = session.certificateId,
                devicePublicKeySpkiSha256 = session.devicePublicKeySpkiSha256,
                authorizedTalkgroupIds = session.effectiveTalkgroupIds,
                privateCallsAuthorized = session.privateCallsAllowed,
                authorizationExpiresAt = session.expiresAt,
                certificateIssuedAt = session.issuedAt,
                revocationCheckedAt = session.revocationCheckedAt,
                authenticatedSessionEvidenceId = session.authenticationContextId,
                revoked = false
            )
        }.onFailure { Log.e("LinkdCellularIdentity", "Verified cellular identity authentication failed: ${it.message}", it) }
}
