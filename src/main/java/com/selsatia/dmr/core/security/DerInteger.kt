/*
 * Holds a parsed DER integer value and the offset after it.
 */
package com.selsatia.dmr.core.security

import java.math.BigInteger

private data class DerInteger(val value: BigInteger, val nextOffset: Int)
