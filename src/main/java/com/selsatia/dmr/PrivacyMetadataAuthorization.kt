/*
 * Authorization lifetime after successful authentication: 60,000 ms, one minute.
 */
package com.selsatia.dmr

const val PRIVACY_METADATA_AUTHORIZATION_VALIDITY_MS: Long = 60_000L
