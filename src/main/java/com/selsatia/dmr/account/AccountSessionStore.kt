package com.selsatia.dmr.account

interface AccountSessionStore {
    fun read(): AccountSession?
    fun write(session: AccountSession)
    fun clear()
    fun readAdminIntents(): List<AccountAdminIntentJournal>
    fun writeAdminIntent(journal: AccountAdminIntentJournal)
    /**
     * Intents are identified by actor user together with idempotency key.
     */
    fun clearAdminIntent(actorUserId: String, idempotencyKey: String)
}
