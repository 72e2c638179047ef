/*
 * Stateless function object that returns null for any argument, including null.
 */
package com.selsatia.dmr.feature.privacy

@Suppress("ClassName")
internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
