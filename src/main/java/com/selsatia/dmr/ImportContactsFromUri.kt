/*
 * Reads a chosen contacts file as text on the IO dispatcher and hands it to importContactsCsv. A
 * read failure becomes a posted message.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importContactsFromUri(
    viewModel: AppViewModel,
    context: Context,
    uri: Uri
) {
    runCatching {
        withContext(Dispatchers.IO) {
            readContactsText(context, uri)
        }
    }.onSuccess { csv ->
        viewModel.importContactsCsv(csv)
    }.onFailure { error ->
        viewModel.postMessage("Contact import failed: ${error.message}")
    }
}
