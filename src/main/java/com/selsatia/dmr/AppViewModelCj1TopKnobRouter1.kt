package com.selsatia.dmr

/**
 * Runs the build check only when invoked, through isOwnerCj1UvBuild.
 */
internal class AppViewModelCj1TopKnobRouter1 : () -> Boolean {
    override fun invoke(): Boolean = isOwnerCj1UvBuild()
}
