/*
 * Exposes AppViewModel.applyCj1SignedConfiguration as a suspend two-argument function value for
 * callers that expect that function type.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1SignedConfigurationPayload
import com.selsatia.dmr.core.identity.SignedConfigurationReplayDisposition

internal class ApplyCj1SignedConfigurationRef(
    private val viewModel: AppViewModel
) : suspend (Cj1SignedConfigurationPayload, SignedConfigurationReplayDisposition) -> Result<Unit> {
    /**
     * Must run inside a coroutine, and the view model's Result is passed back unchanged.
     */
    override suspend fun invoke(
        payload: Cj1SignedConfigurationPayload,
        disposition: SignedConfigurationReplayDisposition
    ): Result<Unit> = viewModel.applyCj1SignedConfiguration(payload, disposition)
}
