/*
 * Holds a parsed DER length and the offset after it.
 */
package com.selsatia.dmr.core.security

private data class DerLength(val length: Int, val nextOffset: Int)
