/*
 * Each create call builds a new evidence registry and hands it to a new link adapter, so the
 * returned pair shares that one registry. Separate calls share only the injected context and
 * platform probe. The probe goes to the adapter and to both bearer factories. Live audio is passed
 * as a lambda that builds an AndroidPcmMeshLiveAudio from the application context and the argument
 * the adapter supplies.
 */
package com.selsatia.dmr.di

import android.content.Context

import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformProbe
import com.selsatia.dmr.engine.mesh.AndroidPcmMeshLiveAudio
import com.selsatia.dmr.engine.mesh.AndroidWifiAwareBearerFactory
import com.selsatia.dmr.engine.mesh.AndroidWifiDirectBearerFactory
import com.selsatia.dmr.engine.mesh.LiveMeshEvidenceRegistry
import com.selsatia.dmr.engine.mesh.MeshAuthenticatedSessionHandshake
import com.selsatia.dmr.engine.mesh.MeshGroupKeyProvider
import com.selsatia.dmr.engine.mesh.MeshPeerCredentialVerifier
import com.selsatia.dmr.engine.mesh.ProductionAndroidMeshLinkAdapter

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Builds the production mesh runtime: Wi-Fi Aware and Wi-Fi Direct bearers, an authenticated
 * session handshake, PCM live audio and a fresh evidence registry.
 */
@Singleton
class ProductionMeshRuntimeFactory @Inject constructor(
    @ApplicationContext private val context: Context,
    private val platformProbe: AndroidMeshPlatformProbe,
) {
    /**
     * The credential verifier reaches the adapter only through the session handshake, while the
     * group key provider goes to the adapter directly.
     */
    fun create(
        credentialVerifier: MeshPeerCredentialVerifier,
        groupKeyProvider: MeshGroupKeyProvider,
    ): ProductionMeshRuntime {
        val evidenceRegistry = LiveMeshEvidenceRegistry()
        val adapter = ProductionAndroidMeshLinkAdapter(
            platformProbe,
            AndroidWifiAwareBearerFactory(
                context,
                platformProbe,
            ),
            AndroidWifiDirectBearerFactory(
                context,
                platformProbe,
            ),
            MeshAuthenticatedSessionHandshake(credentialVerifier),
            groupKeyProvider,
            evidenceRegistry,
            { AndroidPcmMeshLiveAudio(context, it) },
        )
        return ProductionMeshRuntime(adapter, evidenceRegistry)
    }
}
