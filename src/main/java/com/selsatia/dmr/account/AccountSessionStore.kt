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

// Every step runs even if an earlier one fails; the first failure is thrown with the later ones suppressed.
internal fun invalidateAccountSessionStorage(deleteArtifacts: () -> Unit, deleteKey: () -> Unit, syncDirectory: () -> Unit) {
    // runCatching also catches CancellationException, so cancellation is collected like any other
    // failure.
    val failures = listOf(deleteArtifacts, deleteKey, syncDirectory).mapNotNull { action -> runCatching(action).exceptionOrNull() }
    if (failures.isNotEmpty()) throw failures.first().apply { failures.drop(1).forEach { addSuppressed(it) } }
}
