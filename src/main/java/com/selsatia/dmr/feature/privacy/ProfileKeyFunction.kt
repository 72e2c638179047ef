/*
 * Adapts a per-profile key function to index-based lookup, returning key(items[index]).
 */
package com.selsatia.dmr.feature.privacy

import com.selsatia.dmr.core.model.PrivacyProfile

internal class ProfileKeyFunction(
    private val key: (PrivacyProfile) -> Any,
    private val items: List<PrivacyProfile>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
