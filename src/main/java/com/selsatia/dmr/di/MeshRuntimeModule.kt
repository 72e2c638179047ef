/*
 * A Hilt module that provides the mesh platform probe interface from its framework implementation.
 */
package com.selsatia.dmr.di

import android.content.Context
import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformProbe
import com.selsatia.dmr.engine.mesh.FrameworkAndroidMeshPlatformProbe
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Provides the Android mesh platform probe. */
@Module
@InstallIn(SingletonComponent::class)
object MeshRuntimeModule {
    /**
     * Singleton scope gives one probe per application component. The ApplicationContext qualifier
     * passes in the application Context.
     */
    @Provides
    @Singleton
    fun provideAndroidMeshPlatformProbe(
        @ApplicationContext context: Context,
    ): AndroidMeshPlatformProbe = FrameworkAndroidMeshPlatformProbe(context)
}
