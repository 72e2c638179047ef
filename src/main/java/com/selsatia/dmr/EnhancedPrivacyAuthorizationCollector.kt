/*
 * Recomputes the model's enhanced privacy authorization on each radio identity, passing its module
 * firmware, or null when there is no identity, to the gate.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioIdentity
import kotlinx.coroutines.flow.FlowCollector

internal class EnhancedPrivacyAuthorizationCollector(
    private val model: AppViewModel,
) : FlowCollector<RadioIdentity?> {
    override suspend fun emit(value: RadioIdentity?) {
        model.mutableEnhancedPrivacyAuthorization.value =
            model.ownerTestCj1Arc4AuthorizationGate.evaluate(value?.moduleFirmware)
    }
}
