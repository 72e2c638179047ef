/*
 * Illegal-state exception carrying a string failure code, which also becomes its message.
 */
package com.selsatia.dmr.engine.cellular

class CellularOperationException(val code: String, cause: Throwable? = null) : IllegalStateException(code, cause)
