/*
 * Supplies the current time in milliseconds and can be given as a lambda.
 */
package com.selsatia.dmr.core.identity

fun interface IdentityClock { fun nowMs(): Long }
