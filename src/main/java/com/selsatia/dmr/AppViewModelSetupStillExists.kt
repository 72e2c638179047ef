/*
 * Asks the repository whether a local setup still exists and returns that answer.
 */
package com.selsatia.dmr

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelSetupStillExists(private val viewModel: AppViewModel) {
    suspend operator fun invoke(it: CoroutineScope) = viewModel.repository.hasLocalSetup()
}
