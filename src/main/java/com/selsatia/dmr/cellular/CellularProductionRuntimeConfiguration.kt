/*
 * Treats two control sessions as the same authority only when each listed identity, entitlement,
 * validity-time and canonical-certificate field is equal under ==.
 */
package com.selsatia.dmr.cellular

/**
 * A single differing field, such as a changed expiry or issue time, makes the result false.
 */
internal fun CellularControlSessionV1.sameStableAuthority(other: CellularControlSessionV1): Boolean =
    sessionId == other.sessionId &&
        authenticationContextId == other.authenticationContextId &&
        certificateId == other.certificateId &&
        issuer == other.issuer &&
        networkId == other.networkId &&
        radioId == other.radioId &&
        signedAlias == other.signedAlias &&
        devicePublicKeySpkiSha256 == other.devicePublicKeySpkiSha256 &&
        allowedTalkgroupIds == other.allowedTalkgroupIds &&
        membershipTalkgroupEntitlements == other.membershipTalkgroupEntitlements &&
        privateCallsAllowed == other.privateCallsAllowed &&
        certificateExpiresAt == other.certificateExpiresAt &&
        issuedAt == other.issuedAt &&
        expiresAt == other.expiresAt &&
        canonicalCertificateJson == other.canonicalCertificateJson
