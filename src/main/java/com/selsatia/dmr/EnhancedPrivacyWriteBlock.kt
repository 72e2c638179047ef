/*
 * Sends privacy material to the controller and rethrows any failure in its Result.
 */
package com.selsatia.dmr

import com.selsatia.dmr.radio.api.PrivacyWriteRequest

internal class EnhancedPrivacyWriteBlock(private val model: AppViewModel) {
    suspend operator fun invoke(request: PrivacyWriteRequest) {
        model.controller.applyPrivacyMaterial(request).getOrThrow()
    }
}
