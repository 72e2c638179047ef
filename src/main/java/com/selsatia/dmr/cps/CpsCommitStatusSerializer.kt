package com.selsatia.dmr.cps

/** Runs a read under the commit lock so it observes a finished commit decision. */
class CpsCommitStatusSerializer(private val commitLock: Any) {
    /**
     * The block runs while holding commitLock, so any other holder of that lock waits until it
     * returns.
     */
    fun <T> readAfterCommitDecision(block: () -> T): T = synchronized(commitLock) { block() }
}
