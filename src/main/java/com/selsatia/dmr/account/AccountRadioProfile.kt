/*
 * Pairs an account user with a set of radio capabilities.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdRadioCapabilities

data class AccountRadioProfile(
    val user: LinkdAccountUser,
    val capabilities: LinkdRadioCapabilities,
)
