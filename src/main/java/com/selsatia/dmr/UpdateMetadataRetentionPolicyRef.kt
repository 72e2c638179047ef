/*
 * Wraps updateMetadataRetentionPolicy as a one-argument callback that forwards the selected policy
 * to AppViewModel.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.MetadataRetentionPolicy

internal class UpdateMetadataRetentionPolicyRef(
    private val viewModel: AppViewModel
) : Function1<MetadataRetentionPolicy, Unit> {
    override fun invoke(policy: MetadataRetentionPolicy) {
        viewModel.updateMetadataRetentionPolicy(policy)
    }
}
