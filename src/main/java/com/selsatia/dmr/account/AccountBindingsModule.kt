package com.selsatia.dmr.account

import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
internal abstract class AccountBindingsModule {
    @Binds
    @Singleton
    abstract fun bindAccountRepository(repository: ProductionAccountRepository): AccountRepository

    @Binds
    @Singleton
    abstract fun bindAccountSessionStore(store: AndroidAccountSessionStore): AccountSessionStore

    /**
     * One store type provides both session storage and installation identity.
     */
    @Binds
    @Singleton
    abstract fun bindAccountInstallationIdentity(
        store: AndroidAccountSessionStore,
    ): AccountInstallationIdentity
}
