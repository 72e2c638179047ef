/*
 * Adapts a per-profile content-type function to index-based lookup through items[index];
 * out-of-range indexes throw.
 */
package com.selsatia.dmr.feature.privacy

import com.selsatia.dmr.core.model.PrivacyProfile

internal class ProfileContentTypeFunction(
    private val contentType: (PrivacyProfile) -> Any?,
    private val items: List<PrivacyProfile>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
