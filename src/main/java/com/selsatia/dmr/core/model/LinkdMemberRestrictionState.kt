/*
 * Restriction states; SUSPENDED is the only one that requires a suspendedUntil time.
 */
package com.selsatia.dmr.core.model

enum class LinkdMemberRestrictionState { ACTIVE, SUSPENDED }
