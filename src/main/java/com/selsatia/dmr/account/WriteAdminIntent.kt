/*
 * Delegates saving the admin intent journal to the session store.
 */
package com.selsatia.dmr.account

internal fun ProductionAccountRepository.writeAdminIntent(journal: AccountAdminIntentJournal) {
    sessionStore.writeAdminIntent(journal)
}
