/*
 * Same as ItemNullLookup: returns null for any argument.
 */
package com.selsatia.dmr.account

object ItemNullLookup2 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
