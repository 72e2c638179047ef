/*
 * Returns the result of isOwnerCj1UvBuild on each call, without caching it.
 */
package com.selsatia.dmr

internal class AppViewModelIsOwnerCj1UvBuild : () -> Boolean {
    override fun invoke(): Boolean = isOwnerCj1UvBuild()
}
