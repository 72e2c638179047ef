package com.selsatia.dmr.feature.channels

// Default content type: every item shares the same (null) type.
private object NestedItemNullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored; the Nothing? return type allows only null.
     */
    override fun invoke(p1: Any?) = null
}
