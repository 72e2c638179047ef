/*
 * Lists the account authentication states: restoring, signed out and signed in.
 */
package com.selsatia.dmr.account

enum class AccountAuthenticationState { RESTORING, SIGNED_OUT, SIGNED_IN }
