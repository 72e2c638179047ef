/*
 * Key function that returns null for every item it is given.
 */
package com.selsatia.dmr.feature.cellular

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
