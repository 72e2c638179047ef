/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.selsatia.dmr.feature.cellular

internal object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
