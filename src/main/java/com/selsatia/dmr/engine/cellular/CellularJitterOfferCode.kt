/*
 * The six result codes a cellular jitter offer can report.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularJitterOfferCode { BUFFERED, CLOSED, EXPIRED, LATE_OR_DUPLICATE, TOO_FAR_AHEAD, CAPACITY_EXCEEDED }
