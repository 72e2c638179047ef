/*
 * Immutable account profile record whose toString hides identifying fields.
 */
package com.selsatia.dmr.account

data class LinkdAccountUser(
    val id: String,
    val email: String,
    val linkdId: String,
    val displayName: String,
    val accessVerified: Boolean,
    val emailVerified: Boolean,
    val createdAt: String,
    val linkdRadioId: Int? = null,
    val rfDmrId: Int? = null,
) {
    /**
     * Returns a constant string, so logs show placeholders and never the id, email or linkdId
     * values.
     */
    override fun toString(): String =
        "LinkdAccountUser(id=<redacted>, email=<redacted>, linkdId=<redacted>)"
}
