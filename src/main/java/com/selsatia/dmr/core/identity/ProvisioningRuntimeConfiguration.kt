package com.selsatia.dmr.core.identity

import java.net.URI

/**
 * Either Unconfigured, or Configured with an HTTPS redemption endpoint and issuer trust settings.
 * Configured keeps its own copy of the pinned issuer key bytes and returns a fresh copy from
 * trustSnapshot, so neither the caller's array nor a snapshot can alter it. Construction fails
 * with PROVISIONING_CONFIGURATION_INVALID unless the endpoint is a normalized https URI with a
 * host, port 443 or none, path exactly PROVISIONING_REDEMPTION_PATH and no user info, query or
 * fragment, and the trust fields pass format and range checks, including the key's SHA-256 hex
 * equalling the pinned digest; the key then goes through validateP256PublicKeySpki.
 */
sealed interface ProvisioningRuntimeConfiguration {
    data object Unconfigured : ProvisioningRuntimeConfiguration

    class Configured(
        val redemptionEndpoint: URI,
        trust: IssuerTrustConfiguration,
    ) : ProvisioningRuntimeConfiguration {
        private val stableTrust = trust.copy(
            trustedIssuerPublicKeySpkiDer = trust.trustedIssuerPublicKeySpkiDer.copyOf(),
        )

        init {
            val host = redemptionEndpoint.host
            val valid = !redemptionEndpoint.isOpaque &&
                redemptionEndpoint.scheme.equals("https", ignoreCase = true) &&
                !host.isNullOrBlank() &&
                redemptionEndpoint.userInfo == null &&
                redemptionEndpoint.query == null &&
                redemptionEndpoint.fragment == null &&
                redemptionEndpoint.rawPath == PROVISIONING_REDEMPTION_PATH &&
                redemptionEndpoint.normalize() == redemptionEndpoint &&
                redemptionEndpoint.port in setOf(-1, 443) &&
                isIssuerIdentifier(stableTrust.expectedIssuer) &&
                isNetworkIdentifier(stableTrust.expectedNetworkId) &&
                stableTrust.trustedIssuerKeyId.matches(Regex("[A-Za-z0-9._:-]{3,128}")) &&
                stableTrust.expectedCertificateAlgorithm == "ES256" &&
                stableTrust.trustedIssuerKeyAlgorithm == "EC" &&
                stableTrust.trustedIssuerPublicKeySpkiSha256.matches(Regex("[a-f0-9]{64}")) &&
                sha256Hex(stableTrust.trustedIssuerPublicKeySpkiDer) == stableTrust.trustedIssuerPublicKeySpkiSha256 &&
                stableTrust.maximumCertificateLifetimeMs in 60_000L..31_622_400_000L &&
                stableTrust.allowedClockSkewMs in 0L..60_000L
            if (!valid) identityFailure("PROVISIONING_CONFIGURATION_INVALID")
            validateP256PublicKeySpki(stableTrust.trustedIssuerPublicKeySpkiDer)
        }

        internal fun trustSnapshot(): IssuerTrustConfiguration = stableTrust.copy(
            trustedIssuerPublicKeySpkiDer = stableTrust.trustedIssuerPublicKeySpkiDer.copyOf(),
        )

        override fun toString(): String =
            "ProvisioningRuntimeConfiguration.Configured(endpoint=$redemptionEndpoint, trust=[PUBLIC PINNED ISSUER KEY])"
    }

    companion object {
        const val PROVISIONING_REDEMPTION_PATH = "/api/v1/provisioning/redeem"
    }
}
