/*
 * Maps a list index to the key computed for that item; out-of-range indexes throw.
 */
package com.selsatia.dmr.feature.privacy

class ItemKeyLookup(private val key: (EnhancedPrivacyProfileUi) -> Any, private val items: List<EnhancedPrivacyProfileUi>) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
