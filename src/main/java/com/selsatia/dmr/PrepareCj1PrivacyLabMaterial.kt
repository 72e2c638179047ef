/*
 * Gets the enable PrivacyWriteRequest from the owner-test lab store.
 */
package com.selsatia.dmr

import com.selsatia.dmr.radio.api.PrivacyWriteRequest

internal fun AppViewModel.prepareCj1PrivacyLabMaterial(): PrivacyWriteRequest {
    return ownerTestCj1PrivacyLabStore.prepareEnableMaterial()
}
