package com.selsatia.dmr.feature.cellular

/** No content type for cellular items. */
private object NoContentType : (Any) -> Nothing? {
    /**
     * Null gives every item the same default content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
