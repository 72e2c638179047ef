package com.selsatia.dmr.account

/**
 * Adapts the codec into a byte-array-to-Cj1DiagnosticReceipt function through
 * parseCj1DiagnosticReceipt.
 */
private class Cj1DiagnosticReceiptParser(private val codec: AccountJsonCodec) : (ByteArray) -> Cj1DiagnosticReceipt {
    override fun invoke(body: ByteArray): Cj1DiagnosticReceipt = codec.parseCj1DiagnosticReceipt(body)
}
