/*
 * Click handler that passes this profile's id to the use callback.
 */
package com.selsatia.dmr.feature.privacy

class UseProfileClick(
    private val onUseProfile: (String) -> Unit,
    private val profile: EnhancedPrivacyProfileUi,
) : () -> Unit {
    override fun invoke() {
        onUseProfile(profile.id)
    }
}
