/*
 * Exports one zone's codeplug to a chosen document. The view model builds the payload, the payload
 * is written on the IO dispatcher, and each outcome posts a message.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportZoneCodeplugToUri(
    viewModel: AppViewModel,
    zoneId: String,
    context: Context,
    uri: Uri
) {
    viewModel.exportZoneCodeplug(zoneId)
        .onSuccess { payload ->
            runCatching {
                // Write errors are caught here, separately from payload-building errors, but they
                // are reported with the same prefix.
                withContext(Dispatchers.IO) { writeZoneCodeplugJson(context, uri, payload) }
            }
                .onSuccess { viewModel.postMessage("Zone exported for merge without privacy keys.") }
                .onFailure { viewModel.postMessage("Zone export failed: ${it.message}") }
        }
        .onFailure { viewModel.postMessage("Zone export failed: ${it.message}") }
}
