/*
 * A key function that ignores its argument and always returns null.
 */
package com.selsatia.dmr.feature.scan

object ScanListNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
