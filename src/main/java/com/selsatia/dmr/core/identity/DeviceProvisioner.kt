/*
 * Turns a scanned provisioning QR code into a verified, stored device identity. The QR is parsed
 * against the current time and checked against the trusted issuer and network, and its grant is
 * claimed in persistence before the device key is used. The key then signs a proof over the grant
 * id and secret, the transport redeems that proof for a certificate, and the verifier checks the
 * certificate against the trust settings and the key's fingerprint before it is persisted.
 * Failures surface as coded identity failures, and every buffer captured so far is zeroed
 * afterwards.
 */
package com.selsatia.dmr.core.identity

import kotlin.coroutines.cancellation.CancellationException

class DeviceProvisioner(
    private val signer: DeviceIdentitySigner,
    private val transport: ProvisioningTransport,
    private val persistence: DeviceIdentityPersistence,
    private val certificateVerifier: SignedDeviceCertificateVerifier,
    private val trust: IssuerTrustConfiguration,
    private val clock: IdentityClock,
    private val policy: DeviceProvisioningPolicy = DeviceProvisioningPolicy()
) {
    /**
     * The grant is claimed before anything is signed or sent, so a grant this store has already
     * claimed fails without contacting the transport.
     */
    suspend fun provisionAndClear(canonicalQrUtf8: ByteArray): PersistedDeviceIdentity {
        // These stay null until each value exists, so the finally block zeroes only what was
        // produced before a failure.
        var payload: ProvisioningQrPayload? = null
        var secret: ByteArray? = null
        var spki: ByteArray? = null
        var request: ProvisioningRedemptionRequest? = null
        var proof: ByteArray? = null
        var signature: ByteArray? = null
        var certificateBytes: ByteArray? = null
        try {
            val now = requireCurrentTime(clock)
            payload = ProvisioningQrParser.parse(
                canonicalQrUtf8,
                now,
                policy.maximumQrFutureLifetimeMs
            )
            // A QR code from another issuer or network is rejected here, before its grant is
            // consumed.
            if (payload.issuer != trust.expectedIssuer ||
                payload.networkId != trust.expectedNetworkId
            ) {
                identityFailure("PROVISIONING_QR_SCOPE_MISMATCH")
            }
            if (signer.binding.algorithm != "EC" || signer.binding.curve != "P-256") {
                identityFailure("DEVICE_KEY_BINDING_INVALID")
            }
            // An IdentityProvisioningException raised inside is rethrown as is, so its specific
            // code is not replaced by the generic persistence code used for other exceptions.
            val claimed = try {
                persistence.claimProvisioningGrant(
                    payload.grantId,
                    payload.expiresAtMs
                ).getOrElse {
                    identityFailure("IDENTITY_PERSISTENCE_UNAVAILABLE", it)
                }
            } catch (e: IdentityProvisioningException) {
                throw e
            } catch (e: Exception) {
                identityFailure("IDENTITY_PERSISTENCE_UNAVAILABLE", e)
            }
            if (!claimed) {
                identityFailure("PROVISIONING_GRANT_ALREADY_CLAIMED")
            }
            val publicSpki = signer.publicKeySpkiDer()
            spki = publicSpki
            validateP256PublicKeySpki(publicSpki)
            // The fingerprint comes from the same SPKI bytes that are sent in the request, and the
            // verifier later requires the certificate to match it.
            val fingerprint = sha256Hex(publicSpki)
            val secretUtf8 = payload.copySecretUtf8()
            secret = secretUtf8
            val proofMessage = provisioningProofMessage(payload.grantId, secretUtf8)
            proof = proofMessage
            val rawSignature = signer.sign(proofMessage)
            signature = rawSignature
            // The signature's form is checked locally, so a malformed signature fails before
            // anything is sent.
            requireCanonicalP256EcdsaSignature(rawSignature)
            val redemptionRequest = ProvisioningRedemptionRequest(
                grantId = payload.grantId,
                oneTimeSecretUtf8 = secretUtf8,
                devicePublicKeySpkiDer = publicSpki,
                deviceKeyAlgorithm = signer.binding.algorithm,
                deviceKeyCurve = signer.binding.curve,
                deviceProofSignatureDer = rawSignature
            )
            request = redemptionRequest
            val redeemedCertificate = try {
                transport.redeem(redemptionRequest).getOrElse {
                    identityFailure("PROVISIONING_TRANSPORT_FAILED", it)
                }
            } catch (e: IdentityProvisioningException) {
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                identityFailure("PROVISIONING_TRANSPORT_FAILED", e)
            }
            certificateBytes = redeemedCertificate
            val verified = certificateVerifier.verify(
                canonicalCertificateUtf8 = redeemedCertificate,
                trust = trust,
                expectedDeviceKey = signer.binding,
                expectedDeviceKeyFingerprintSha256 = fingerprint,
                nowMs = requireCurrentTime(clock)
            )
            val identity = PersistedDeviceIdentity(
                canonicalCertificateJson = verified.canonicalCertificateJson,
                claims = verified.claims,
                publicKeyFingerprintSha256Hex = fingerprint,
                verifiedAtEpochMillis = verified.verifiedAtMs,
                trustedIssuerKeyId = verified.trustedIssuerKeyId
            )
            // The identity is returned only after it has been stored; a storage failure fails the
            // call.
            try {
                persistence.persistVerifiedIdentity(identity, publicSpki).getOrElse {
                    identityFailure("IDENTITY_PERSISTENCE_FAILED", it)
                }
            } catch (e: IdentityProvisioningException) {
                throw e
            } catch (e: Exception) {
                identityFailure("IDENTITY_PERSISTENCE_FAILED", e)
            }
            return identity
        } finally {
            // Wipe all secret material, whether provisioning succeeded or not.
            request?.close()
            secret?.fill(0)
            spki?.fill(0)
            proof?.fill(0)
            signature?.fill(0)
            certificateBytes?.fill(0)
            payload?.close()
            // The caller's QR buffer is zeroed on success and on failure alike, so its contents
            // are gone after this call.
            canonicalQrUtf8.fill(0)
        }
    }
}
