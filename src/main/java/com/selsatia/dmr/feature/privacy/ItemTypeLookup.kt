/*
 * Maps a list index to that item's content type, which may be null.
 */
package com.selsatia.dmr.feature.privacy

class ItemTypeLookup(private val contentType: (EnhancedPrivacyProfileUi) -> Any?, private val items: List<EnhancedPrivacyProfileUi>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
