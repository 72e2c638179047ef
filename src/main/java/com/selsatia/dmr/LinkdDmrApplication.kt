package com.selsatia.dmr

import android.app.Application
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp

/**
 * Application class for the Linkd DMR app.
 *
 * Annotated with [HiltAndroidApp] to trigger Hilt's code generation,
 * which creates the application-level dependency injection container.
 */
@HiltAndroidApp(Application::class)
class LinkdDmrApplication : Hilt_LinkdDmrApplication(), Configuration.Provider {

    // WorkManager starts on demand from this configuration (the manifest holds no initializer).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Runs on every process start, so repeated scheduling must be harmless.
        MetadataRetentionWork.schedule(this)
    }
}
