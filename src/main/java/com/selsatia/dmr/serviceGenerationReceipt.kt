/*
 * Binds this status's currentReceiptOrNull, which is read again on each call.
 */
package com.selsatia.dmr

import com.selsatia.dmr.service.RadioServiceStatus

private fun serviceGenerationReceipt(status: RadioServiceStatus): () -> Long? =
    status::currentReceiptOrNull
