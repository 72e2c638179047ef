/*
 * Forwards the downgrade to the model's arc4PrivacyProfileStore and returns its Int result.
 */
package com.selsatia.dmr

internal suspend fun downgradeFabricatedInteropClaimsOnStore(model: AppViewModel): Int =
    model.arc4PrivacyProfileStore.downgradeFabricatedInteropClaims()
