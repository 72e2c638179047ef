/*
 * Stores provisioning grant claims and verified identities with their device public key.
 */
package com.selsatia.dmr.core.identity

interface DeviceIdentityPersistence {
  suspend fun claimProvisioningGrant(grantId: String, expiresAtMs: Long): Result<Boolean>
  suspend fun persistVerifiedIdentity(identity: PersistedDeviceIdentity, devicePublicKeySpkiDer: ByteArray): Result<Unit>
}
