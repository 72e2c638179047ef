package com.selsatia.dmr.core.identity

import java.math.BigInteger

/**
 * A parsed DER integer and the offset just past its encoding.
 */
private data class DerInteger(val nextOffset: Int, val value: BigInteger)
