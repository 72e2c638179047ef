/*
 * Wraps RadioServiceStatus as a no-argument function returning its current receipt or null.
 */
package com.selsatia.dmr

import com.selsatia.dmr.service.RadioServiceStatus

private class ExactGenerationReceiptLookup(
    private val receiver: RadioServiceStatus,
) : () -> Long? {
    override fun invoke(): Long? = receiver.currentReceiptOrNull()
}
