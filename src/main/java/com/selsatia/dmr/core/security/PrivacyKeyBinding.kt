package com.selsatia.dmr.core.security

/**
 * Additional authenticated data tying a wrapped key to its profile, key id and algorithm, so a
 * blob cannot be reused under another profile or key id.
 */
object PrivacyKeyBinding {
    fun cj1V012Arc4(profileId: String, keyId: Int): ByteArray = binding("cj1-v012-arc4", profileId, keyId)

    fun arc4_40(profileId: String, keyId: Int): ByteArray = binding("arc4-40", profileId, keyId)

    private fun binding(kind: String, profileId: String, keyId: Int): ByteArray =
        "linkd-privacy-key-binding/v1/$kind/$profileId/$keyId".toByteArray(Charsets.UTF_8)
}
