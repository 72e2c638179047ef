/*
 * Checks readiness, builds the write request on the IO dispatcher, applies it through the
 * controller, then records the enable.
 */
package com.selsatia.dmr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.enableCj1PrivacyLabMaterial() {
    requireCj1PrivacyLabReadyForOwnerTest()
    val request = withContext(Dispatchers.IO) { prepareCj1PrivacyLabMaterial() }
    try {
        controller.applyPrivacyMaterial(request).getOrThrow()
    } catch (t: Throwable) {
        // The request is closed on failure too, and the enabled mark is then never written.
        request.close()
        throw t
    }
    request.close()
    withContext(Dispatchers.IO) { markCj1PrivacyLabEnabledAfterWrite() }
}
