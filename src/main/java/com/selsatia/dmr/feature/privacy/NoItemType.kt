/*
 * Content-type function that returns null for every item it is given.
 */
package com.selsatia.dmr.feature.privacy

object NoItemType : (EnhancedPrivacyProfileUi) -> Nothing? {
    override operator fun invoke(item: EnhancedPrivacyProfileUi): Nothing? = null
}
