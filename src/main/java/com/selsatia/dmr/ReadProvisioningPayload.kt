/*
 * Reads a provisioning payload as bytes through readLocalProvisioningPayload and closes the stream
 * afterward.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri

internal fun readProvisioningPayload(context: Context, uri: Uri): ByteArray {
    context.contentResolver.openInputStream(uri)?.use { input ->
        return readLocalProvisioningPayload(input)
            ?: throw ProvisioningInputException("PROVISIONING_INPUT_UNAVAILABLE")
    }
    // Reached only when openInputStream returns null, because the use block always returns or
    // throws. Both failures share one error code.
    throw ProvisioningInputException("PROVISIONING_INPUT_UNAVAILABLE")
}
