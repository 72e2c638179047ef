/*
 * Dagger Hilt module that supplies app-wide singletons for account networking. One API client
 * instance is shared: the media runtime takes it directly and also through an archive uploader
 * that sends incoming archives back through the same client. After building the runtime, the
 * provider hooks it into the revocation barrier before returning it. The PTT engine takes the
 * runtime as a parameter, so Dagger builds it only after that wiring is done.
 */
package com.selsatia.dmr.account

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.time.Instant
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
internal object AccountNetworkModule {
    @Provides @Singleton
    fun provideAccountApiClient(): AccountApiClient = LinkdAccountApiClient()

    @Provides @Singleton
    fun provideAccountCellularMediaRuntime(
        @ApplicationContext context: Context,
        api: AccountApiClient,
        repository: AccountRepository,
        revocationBarrier: AccountCellularRevocationBarrier,
    ): AccountCellularMediaRuntime {
        val runtime = AccountCellularMediaRuntimeFactory.create(
            context,
            api,
            repository,
            AndroidAccountIncomingArchiveSinkFactory(
                context,
                object : AccountIncomingArchiveUploader {
                    // Adapter that passes each upload, with its token and talkgroup id, straight
                    // to the shared API client.
                    override suspend fun upload(
                        token: String,
                        talkgroupId: String,
                        archive: AccountIncomingArchive,
                    ) {
                        api.uploadIncomingArchive(token, talkgroupId, archive)
                    }
                },
            ),
        )
        // Gives the barrier the runtime's capture revocation and a lease check that reads the
        // latest status against the current time, so each check sees fresh values.
        revocationBarrier.install(
            runtime::revokeLocalCapture,
            { contextId ->
                runtime.status.value.hasCurrentLeaseForContext(contextId, Instant.now())
            },
        )
        return runtime
    }

    @Provides @Singleton
    fun provideAccountCellularPttEngine(
        repository: AccountRepository,
        media: AccountCellularMediaRuntime,
    ): AccountCellularPttEngineV1 = AccountCellularPttEngineV1(repository, media)
}
