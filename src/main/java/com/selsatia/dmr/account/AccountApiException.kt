/*
 * Account API failure carrying an error code, per-field messages and an optional HTTP status.
 */
package com.selsatia.dmr.account

class AccountApiException(
    val code: String,
    override val message: String,
    val fieldErrors: Map<String, String> = emptyMap(),
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : IllegalStateException(message, cause) {
    /**
     * True on a 401 or either session code, even when httpStatus is null.
     */
    val invalidSession: Boolean
        get() = httpStatus == 401 || code in setOf("SESSION_REQUIRED", "SESSION_EXPIRED")
}
