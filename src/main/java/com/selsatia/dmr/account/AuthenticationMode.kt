/*
 * Tells signing in to an existing account apart from creating one.
 */
package com.selsatia.dmr.account

internal enum class AuthenticationMode {
    SIGN_IN,
    CREATE_ACCOUNT
}
