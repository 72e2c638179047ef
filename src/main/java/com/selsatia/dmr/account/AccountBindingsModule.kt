/*
 * Hilt module in the singleton component that binds the account interfaces to their
 * implementations, with each binding scoped as a singleton.
 */
package com.selsatia.dmr.account

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
internal abstract class AccountBindingsModule {
    @Binds
    @Singleton
    abstract fun bindAccountRepository(repository: ProductionAccountRepository): AccountRepository

    @Binds
    @Singleton
    abstract fun bindAccountSessionStore(store: AndroidAccountSessionStore): AccountSessionStore

    /**
     * AndroidAccountSessionStore also provides the installation identity, as well as the session
     * store binding above.
     */
    @Binds
    @Singleton
    abstract fun bindAccountInstallationIdentity(
        store: AndroidAccountSessionStore,
    ): AccountInstallationIdentity
}
