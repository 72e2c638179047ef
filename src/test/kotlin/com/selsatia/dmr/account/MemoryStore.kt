/*
 * Keeps one session in a public field that tests read directly, and accepts admin-intent calls
 * without storing anything, so readAdminIntents is always empty.
 */
package com.selsatia.dmr.account

/** A session store in memory, with no admin intents. */
internal class MemoryStore : AccountSessionStore {
    var session: AccountSession? = null
    override fun read() = session
    override fun write(session: AccountSession) { this.session = session }
    override fun clear() { session = null }
    override fun readAdminIntents() = emptyList<AccountAdminIntentJournal>()
    override fun writeAdminIntent(journal: AccountAdminIntentJournal) = Unit
    override fun clearAdminIntent(actorUserId: String, idempotencyKey: String) = Unit
}
