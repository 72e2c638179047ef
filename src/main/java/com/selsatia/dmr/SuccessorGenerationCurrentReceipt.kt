/*
 * Hands out the service status's current receipt lookup, which may return null, as a function.
 */
package com.selsatia.dmr

import com.selsatia.dmr.service.RadioServiceStatus

internal fun successorGenerationCurrentReceipt(serviceStatus: RadioServiceStatus): () -> Long? =
    serviceStatus::currentReceiptOrNull
