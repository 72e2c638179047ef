/*
 * Lists two receive framing modes, STOCK_CONTINUOUS and RECORD_PAYLOAD_167.
 */
package com.selsatia.dmr.radio.cj1

enum class Cj1ReceiveFramingMode {
    STOCK_CONTINUOUS,
    RECORD_PAYLOAD_167,
}
