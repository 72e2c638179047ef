package com.selsatia.dmr.feature.scan

// Default content type: every item shares the same (null) type.
private object RadioEventNullContentType : (Any?) -> Any? {
    /**
     * One shared type for every item lets any composition be reused for any row.
     */
    override fun invoke(item: Any?): Any? = null
}
