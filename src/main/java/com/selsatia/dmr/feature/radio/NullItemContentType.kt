/*
 * A content-type function that returns null for every item, including null.
 */
package com.selsatia.dmr.feature.radio

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
