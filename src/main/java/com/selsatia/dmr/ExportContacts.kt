/*
 * Builds the contact CSV through the view model, writes it to the chosen URI on the IO dispatcher,
 * and posts a success or failure message.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportContacts(viewModel: AppViewModel, context: Context, uri: Uri) {
    // A build failure and a write failure post the same message prefix.
    viewModel.exportContactsCsv()
        .onSuccess { csv ->
            runCatching { withContext(Dispatchers.IO) { writeContactsCsv(context, uri, csv) } }
                .onSuccess { viewModel.postMessage("Contacts exported locally.") }
                .onFailure { viewModel.postMessage("Contact export failed: ${it.message}") }
        }
        .onFailure { viewModel.postMessage("Contact export failed: ${it.message}") }
}
