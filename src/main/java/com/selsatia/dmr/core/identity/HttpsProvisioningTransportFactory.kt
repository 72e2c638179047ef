/*
 * Creates HTTPS provisioning transports that check the redemption endpoint once at creation. For
 * each redemption, a transport encodes the request, posts it through the exchange and extracts the
 * canonical certificate from the response. Failures come back as Result failures holding an
 * IdentityProvisioningException. CancellationException is caught before the general Exception
 * handler and rethrown, so coroutine cancellation still propagates. The secondary constructor
 * builds a URL-connection exchange from a TLS trust policy.
 */
package com.selsatia.dmr.core.identity

import java.net.URI
import kotlin.coroutines.cancellation.CancellationException

class HttpsProvisioningTransportFactory(
    private val exchange: ProvisioningHttpsExchange
) : ProvisioningTransportFactory {
    constructor(trustPolicy: ProvisioningTlsTrustPolicyV1) : this(
        UrlConnectionProvisioningHttpsExchange(trustPolicy)
    )

    override fun create(redemptionEndpoint: URI): ProvisioningTransport {
        requireProvisioningEndpoint(redemptionEndpoint)
        return object : ProvisioningTransport {
            // The encoded request and the raw response are wiped whether redemption
            // succeeds or fails.
            override suspend fun redeem(
                request: ProvisioningRedemptionRequest
            ): Result<ByteArray> {
                val encoded = encodeProvisioningRedemptionRequest(request)
                var response: ByteArray? = null
                return try {
                    val posted = exchange.post(redemptionEndpoint, encoded)
                    // The cause of an exchange failure is dropped and only a fixed code is
                    // returned, but the finally block still wipes the encoded request.
                    if (posted.isFailure) {
                        return Result.failure(
                            IdentityProvisioningException("PROVISIONING_HTTPS_EXCHANGE_FAILED")
                        )
                    }
                    response = posted.getOrThrow()
                    Result.success(extractCanonicalCertificate(response))
                } catch (error: IdentityProvisioningException) {
                    Result.failure(error)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Result.failure(
                        IdentityProvisioningException("PROVISIONING_HTTPS_EXCHANGE_FAILED")
                    )
                } finally {
                    encoded.fill(0)
                    response?.fill(0)
                }
            }
        }
    }
}
