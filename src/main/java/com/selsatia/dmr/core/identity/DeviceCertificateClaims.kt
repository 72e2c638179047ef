/*
 * Holds device certificate claims: radio identity, device key hash binding, permitted talkgroups
 * and calls, role, validity window and revocation epoch.
 */
package com.selsatia.dmr.core.identity

data class DeviceCertificateClaims(val certificateId: String, val issuer: String, val networkId: String, val radioId: Int, val alias: String, val deviceKeyAlgorithm: String, val deviceKeyCurve: String, val devicePublicKeySpkiSha256: String, val allowedTalkgroupIds: List<Long>, val privateCallsAllowed: Boolean, val role: DeviceRole, val issuedAtMs: Long, val expiresAtMs: Long, val revocationEpoch: Long)
