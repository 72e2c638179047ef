/*
 * Floor-control failure whose string code is also the exception message.
 */
package com.selsatia.dmr.cellular

internal class CellularFloorControlExceptionV1(
    val code: String,
) : IllegalStateException(code)
