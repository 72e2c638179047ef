/*
 * Gives every item a null content type, whatever the item is.
 */
package com.selsatia.dmr.feature.cellular

private object NoContentTypeSecond : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
