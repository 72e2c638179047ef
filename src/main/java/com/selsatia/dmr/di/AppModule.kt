/*
 * Wires the app's object graph for dependency injection: one Room database backs the peer queue,
 * signed-configuration, device-identity and radio lookup stores, and the other bindings are built
 * on top of it. Hardware transports are combined into one transport, which feeds the radio
 * controller. The controller drives the RF engine, and that engine joins cellular, mesh and an
 * authorization gate inside a hybrid engine, which is also exposed as the communication engine.
 * Manufacturer, device and product strings from Build decide whether the embedded voice bridge is
 * attached, which authorization-failure policy applies and how the mesh gate treats this device.
 * The small top-level helpers keep those platform decisions outside the module's providers.
 */
package com.selsatia.dmr.di

import android.content.Context
import android.os.Build
import androidx.room.Room
import androidx.room.RoomDatabase
import com.selsatia.dmr.Arc4PrivacyProfilePersistence
import com.selsatia.dmr.EmmcCidOwnerTestBindingDigestProvider
import com.selsatia.dmr.OwnerTestCj1Arc4DeviceBindingDigestProvider
import com.selsatia.dmr.OwnerTestCj1Arc4ProfilePersistence
import com.selsatia.dmr.OwnerTestCj1PrivacyLabStore
import com.selsatia.dmr.ProvisioningQrScanContract
import com.selsatia.dmr.RoomArc4PrivacyProfilePersistence
import com.selsatia.dmr.RoomOwnerTestCj1Arc4ProfilePersistence
import com.selsatia.dmr.UnavailableProvisioningQrScanContract
import com.selsatia.dmr.account.AccountApiClient
import com.selsatia.dmr.account.AccountCellularPttEngineV1
import com.selsatia.dmr.account.AccountIncomingArchive
import com.selsatia.dmr.account.AccountIncomingArchiveUploader
import com.selsatia.dmr.account.AccountRepository
import com.selsatia.dmr.account.AndroidAccountIncomingRfArchiveSink
import com.selsatia.dmr.account.AppCellularEngine
import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.database.LinkdDatabaseAtRestSecurityCallback
import com.selsatia.dmr.core.database.MIGRATION_10_11
import com.selsatia.dmr.core.database.MIGRATION_11_12
import com.selsatia.dmr.core.database.MIGRATION_1_2
import com.selsatia.dmr.core.database.MIGRATION_2_3
import com.selsatia.dmr.core.database.MIGRATION_3_4
import com.selsatia.dmr.core.database.MIGRATION_4_5
import com.selsatia.dmr.core.database.MIGRATION_5_6
import com.selsatia.dmr.core.database.MIGRATION_6_7
import com.selsatia.dmr.core.database.MIGRATION_7_8
import com.selsatia.dmr.core.database.MIGRATION_8_9
import com.selsatia.dmr.core.database.MIGRATION_9_10
import com.selsatia.dmr.core.database.RoomDeviceIdentityPersistence
import com.selsatia.dmr.core.database.RoomDirectPeerQueueStore
import com.selsatia.dmr.core.database.RoomSignedConfigurationReceiptStore
import com.selsatia.dmr.core.database.RoomSignedConfigurationReplayStore
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.identity.AndroidKeyStoreDeviceIdentitySigner
import com.selsatia.dmr.core.identity.DeviceIdentityPersistence
import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.core.identity.DeviceProvisioningClient
import com.selsatia.dmr.core.identity.DeviceProvisioningClientFactory
import com.selsatia.dmr.core.identity.ProvisioningRuntimeConfiguration
import com.selsatia.dmr.core.identity.ProvisioningTransportFactory
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore
import com.selsatia.dmr.core.identity.SignedConfigurationReplayStore
import com.selsatia.dmr.core.identity.SignedConfigurationVerifier
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.security.AndroidLocalSecurityDataEraser
import com.selsatia.dmr.core.security.AndroidPrivacyKeyStore
import com.selsatia.dmr.core.security.LocalSecurityDataEraser
import com.selsatia.dmr.core.security.PrivacyKeyStore
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.cellular.CellularPttEngine
import com.selsatia.dmr.engine.cellular.CellularPttEngineFactory
import com.selsatia.dmr.engine.cj1.Cj1PttSession
import com.selsatia.dmr.engine.cj1.ChannelResolver
import com.selsatia.dmr.engine.cj1.Cj1RfEngine
import com.selsatia.dmr.engine.cj1.ScanListResolver
import com.selsatia.dmr.engine.hybrid.HybridAuthorizationFailurePolicy
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine
import com.selsatia.dmr.engine.hybrid.HybridAutoEngineFactory
import com.selsatia.dmr.engine.mesh.DirectPeerQueueStore
import com.selsatia.dmr.engine.mesh.MeshCoordinationException
import com.selsatia.dmr.engine.mesh.MeshReadinessEvidenceGate
import com.selsatia.dmr.engine.mesh.MeshReadinessReport
import com.selsatia.dmr.engine.mesh.MeshReadinessRequest
import com.selsatia.dmr.engine.mesh.MeshTransportEvidenceAuthenticator
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine
import com.selsatia.dmr.engine.mesh.OfflineMeshEngineFactory
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator
import com.selsatia.dmr.ptt.Cj1PttCoordinatorSession
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.radio.cj1.AndroidCj1VoiceBridge
import com.selsatia.dmr.radio.cj1.Cj1DaemonTransport
import com.selsatia.dmr.radio.cj1.Cj1DirectUartTransport
import com.selsatia.dmr.radio.cj1.Cj1HardwareTransport
import com.selsatia.dmr.radio.cj1.Cj1RadioController
import com.selsatia.dmr.radio.cj1.Cj1ReceiveFramingMode
import com.selsatia.dmr.radio.cj1.Cj1RuntimeConfiguration
import com.selsatia.dmr.radio.cj1.Cj1UsbConfiguration
import com.selsatia.dmr.radio.cj1.Cj1V012Arc4DeviceAuthorization
import com.selsatia.dmr.radio.cj1.Cj1VoiceBridge
import com.selsatia.dmr.radio.cj1.UsbCj1Transport
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
  /**
   * Migrations must form an unbroken chain from every older schema version up to 12. No
   * destructive fallback is configured, so Room throws when it opens a file whose version has no
   * migration path. The database file is opened lazily on first access, not when this builder
   * runs.
   */
  @Provides
  @Singleton
  fun provideDatabase(
    @ApplicationContext context: Context,
  ): LinkdDatabase = Room.databaseBuilder(
    context,
    LinkdDatabase::class.java,
    "linkd-dmr.db",
  )
    .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
    .addCallback(LinkdDatabaseAtRestSecurityCallback())
    .addMigrations(
      MIGRATION_1_2,
      MIGRATION_2_3,
      MIGRATION_3_4,
      MIGRATION_4_5,
      MIGRATION_5_6,
      MIGRATION_6_7,
      MIGRATION_7_8,
      MIGRATION_8_9,
      MIGRATION_9_10,
      MIGRATION_10_11,
      MIGRATION_11_12,
    )
    .build()

  /**
   * Shares the single database instance, so queued peer data lives in the same file as the other
   * Room-backed stores.
   */
  @Provides
  @Singleton
  fun provideDirectPeerQueueStore(database: LinkdDatabase): DirectPeerQueueStore =
    RoomDirectPeerQueueStore(database)

  /**
   * The replay store is given to the verifier below. It also shares the single database, so replay
   * state lives in that file.
   */
  @Provides
  @Singleton
  fun provideSignedConfigurationReplayStore(database: LinkdDatabase): SignedConfigurationReplayStore =
    RoomSignedConfigurationReplayStore(database)

  /**
   * The verifier reaches persistence only through the replay store it is given.
   */
  @Provides
  @Singleton
  fun provideSignedConfigurationVerifier(
    replayStore: SignedConfigurationReplayStore,
  ): SignedConfigurationVerifier = SignedConfigurationVerifier(replayStore)

  /**
   * Receipts live in the same database as the replay records but go through a separate store.
   */
  @Provides
  @Singleton
  fun provideSignedConfigurationReceiptStore(
    database: LinkdDatabase,
  ): SignedConfigurationReceiptStore = RoomSignedConfigurationReceiptStore(database)

  /**
   * A single key store object is shared by every consumer. What the constructor flag controls is
   * decided inside AndroidPrivacyKeyStore.
   */
  @Provides
  @Singleton
  fun providePrivacyKeyStore(): PrivacyKeyStore = AndroidPrivacyKeyStore(true)

  /**
   * Binds the interface to a concrete class that Hilt builds itself, so that class must be
   * constructor-injectable. The binding is internal, like the class it exposes.
   */
  @Provides
  @Singleton
  internal fun provideOwnerTestCj1Arc4ProfilePersistence(
    persistence: RoomOwnerTestCj1Arc4ProfilePersistence,
  ): OwnerTestCj1Arc4ProfilePersistence = persistence

  /**
   * Same interface-to-implementation binding pattern as the owner-test profile persistence above.
   */
  @Provides
  @Singleton
  internal fun provideArc4PrivacyProfilePersistence(
    persistence: RoomArc4PrivacyProfilePersistence,
  ): Arc4PrivacyProfilePersistence = persistence

  /**
   * The digest provider bound here is handed to the direct UART transport below as a function
   * reference.
   */
  @Provides
  @Singleton
  internal fun provideOwnerTestCj1Arc4DeviceBindingDigestProvider(
    provider: EmmcCidOwnerTestBindingDigestProvider,
  ): OwnerTestCj1Arc4DeviceBindingDigestProvider = provider

  /**
   * Needs the application context, not an activity context, so the eraser does not hold an
   * activity that has been torn down.
   */
  @Provides
  @Singleton
  fun provideLocalSecurityDataEraser(
    @ApplicationContext context: Context,
  ): LocalSecurityDataEraser = AndroidLocalSecurityDataEraser(context)

  /**
   * Identity records go through the shared database and are read by the provisioning client
   * factory below.
   */
  @Provides
  @Singleton
  fun provideDeviceIdentityPersistence(database: LinkdDatabase): DeviceIdentityPersistence =
    RoomDeviceIdentityPersistence(database)

  /**
   * Has no parameters, so a single signer instance serves the provisioning client.
   */
  @Provides
  @Singleton
  fun provideDeviceIdentitySigner(): DeviceIdentitySigner = AndroidKeyStoreDeviceIdentitySigner()

  /**
   * Always supplies the Unconfigured value. That value is what the provisioning client factory
   * below is asked to create a client for.
   */
  @Provides
  @Singleton
  fun provideProvisioningRuntimeConfiguration(): ProvisioningRuntimeConfiguration =
    ProvisioningRuntimeConfiguration.Unconfigured

  /**
   * Any invocation of this factory throws IllegalStateException with the message below. Code that
   * obtains a transport through it fails at that call, not when the graph is built.
   */
  @Provides
  @Singleton
  fun provideProvisioningTransportFactory(): ProvisioningTransportFactory =
    ProvisioningTransportFactory {
      // error() never returns, so the lambda produces no transport.
      error("Production provisioning transport is unavailable until the owner endpoint, TLS policy, backend, and acceptance gates are configured.")
    }

  /**
   * The clock reads wall-clock milliseconds each time it is called, not a value fixed when the
   * client is built. Which client create returns depends on the configuration passed in.
   */
  @Provides
  @Singleton
  fun provideDeviceProvisioningClient(
    signer: DeviceIdentitySigner,
    transportFactory: ProvisioningTransportFactory,
    persistence: DeviceIdentityPersistence,
    configuration: ProvisioningRuntimeConfiguration,
  ): DeviceProvisioningClient = DeviceProvisioningClientFactory(
    signer = signer,
    transportFactory = transportFactory,
    persistence = persistence,
    clock = { System.currentTimeMillis() },
  ).create(configuration)

  /**
   * Every consumer receives the same instance of this fixed implementation.
   */
  @Provides
  @Singleton
  fun provideProvisioningQrScanContract(): ProvisioningQrScanContract =
    UnavailableProvisioningQrScanContract()

  /**
   * Built from the factory's unconfigured variant and has no dependencies.
   */
  @Provides
  @Singleton
  fun provideCellularPttEngine(): CellularPttEngine = CellularPttEngineFactory.unconfigured()

  /**
   * The same mesh engine instance is injected into the transport authorization gate and the hybrid
   * engine below.
   */
  @Provides
  @Singleton
  fun provideOfflineMeshEngine(): OfflineMeshEngine = OfflineMeshEngineFactory.unconfigured()

  /**
   * The evidence gate built here accepts no request, so any readiness check through this
   * authenticator fails.
   */
  @Provides
  @Singleton
  fun provideOfflineMeshModeCoordinator(): OfflineMeshModeCoordinator =
    OfflineMeshModeCoordinator(
      transportEvidenceAuthenticator = MeshTransportEvidenceAuthenticator(
        releaseId = "PROJECT_CJ1_UNCONFIGURED",
        evidenceGate = object : MeshReadinessEvidenceGate {
          // Failure is returned inside the Result and not thrown, so callers take their failure
          // branch for every request.
          override suspend fun verify(request: MeshReadinessRequest): Result<MeshReadinessReport> =
            Result.failure(MeshCoordinationException("MESH_TRANSPORT_EVIDENCE_UNAVAILABLE"))
        },
      ),
    )

  /**
   * The account-based gate is the outer layer and wraps the mesh gate as its delegate. How each
   * one decides is defined in those classes. The platform check is computed once from Build
   * strings, with null fields turned into empty strings.
   */
  @Provides
  @Singleton
  internal fun provideTransportAuthorizationGate(
    offlineMeshModeCoordinator: OfflineMeshModeCoordinator,
    offlineMeshEngine: OfflineMeshEngine,
    accountRepository: AccountRepository,
    accountCellularEngine: AccountCellularPttEngineV1,
  ): TransportAuthorizationGate = AccountCellularTransportAuthorizationGate(
    account = accountRepository,
    runtime = accountCellularEngine,
    delegate = OfflineMeshTransportAuthorizationGate(
      coordinator = offlineMeshModeCoordinator,
      meshEngine = offlineMeshEngine,
      cj1RfPrimaryDevice = cj1RfPrimaryPlatform(
        manufacturer = Build.MANUFACTURER.orEmpty(),
        device = Build.DEVICE.orEmpty(),
        product = Build.PRODUCT.orEmpty(),
      ),
    ),
  )

  /**
   * Exposes the coordinator session under the Cj1PttSession type, so both types resolve to the
   * same singleton.
   */
  @Provides
  @Singleton
  fun provideCj1PttSession(
    session: Cj1PttCoordinatorSession,
  ): Cj1PttSession = session

  /**
   * USB parameters come from the unconfigured factory variant, fixed when the transport is
   * created.
   */
  @Provides
  @Singleton
  fun provideUsbCj1Transport(
    @ApplicationContext context: Context,
  ): UsbCj1Transport = UsbCj1Transport(context, Cj1UsbConfiguration.unconfigured())

  /**
   * Takes no configuration, so a single daemon transport serves the combined hardware transport
   * below.
   */
  @Provides
  @Singleton
  fun provideCj1DaemonTransport(): Cj1DaemonTransport = Cj1DaemonTransport()

  /**
   * Unverified privacy-lab writes are disabled. The ARC4 authorization may be null when its
   * construction throws. The binding digest is obtained through readSha256, called when the
   * transport uses the function.
   */
  @Provides
  @Singleton
  internal fun provideCj1DirectUartTransport(
    deviceBindingDigestProvider: OwnerTestCj1Arc4DeviceBindingDigestProvider,
  ): Cj1DirectUartTransport = Cj1DirectUartTransport(
    allowUnverifiedPrivacyLabWrite = false,
    arc4DeviceAuthorization = fieldVerifiedCj1V012Arc4AuthorizationOrNull(),
    deviceBindingSha256Provider = deviceBindingDigestProvider::readSha256,
  )

  /**
   * The archive sink sends incoming RF archives through the account API client. Receive framing is
   * fixed to the 167 record-payload mode, and the vendor runtime flag is always true.
   */
  @Provides
  @Singleton
  internal fun provideCj1VoiceBridge(
    @ApplicationContext context: Context,
    account: AccountRepository,
    api: AccountApiClient,
  ): Cj1VoiceBridge = AndroidCj1VoiceBridge(
    context = context,
    framingMode = Cj1ReceiveFramingMode.RECORD_PAYLOAD_167,
    vendorRuntimeAuthorized = true,
    incomingRfArchiveSink = AndroidAccountIncomingRfArchiveSink(
      context = context,
      account = account,
      uploader = object : AccountIncomingArchiveUploader {
        // The anonymous uploader adapts AccountApiClient to the uploader interface the sink
        // expects.
        override suspend fun upload(accountId: String, sessionId: String, archive: AccountIncomingArchive) {
          // Errors thrown by the API call propagate to the sink, because this adapter does not
          // catch them.
          api.uploadIncomingArchive(accountId, sessionId, archive)
        }
      },
    ),
  )

  /**
   * All three transports are singletons here too. Choosing between them happens inside
   * Cj1HardwareTransport.
   */
  @Provides
  @Singleton
  fun provideCj1HardwareTransport(
    daemonTransport: Cj1DaemonTransport,
    directUartTransport: Cj1DirectUartTransport,
    usbTransport: UsbCj1Transport,
  ): Cj1HardwareTransport {
    // Named arguments keep the three transports from being swapped, even though several share
    // similar types.
    return Cj1HardwareTransport(
      daemonTransport = daemonTransport,
      directUartTransport = directUartTransport,
      usbTransport = usbTransport,
    )
  }

  /**
   * Each lambda in the runtime configuration suspends on database reads when the controller calls
   * it. Failures are reported as IllegalArgumentException from require/requireNotNull, and their
   * messages are meant for the user.
   */
  @Provides
  @Singleton
  fun provideRadioController(
    transport: Cj1HardwareTransport,
    voiceBridge: Cj1VoiceBridge,
    database: LinkdDatabase,
    ownerTestCj1PrivacyLabStore: OwnerTestCj1PrivacyLabStore,
  ): RadioController {
    // Evaluated once when the controller is provided, so later changes to Build values cannot flip
    // it. Only the build flag and platform strings decide it.
    val immutableIdentity = cj1EmbeddedVoicePathEnabled(
      buildEnabled = true,
      manufacturer = Build.MANUFACTURER.orEmpty(),
      device = Build.DEVICE.orEmpty(),
      product = Build.PRODUCT.orEmpty(),
    )
    // Built here separately from the direct UART transport's call, and null whenever construction
    // throws.
    val deviceAuthorization: Cj1V012Arc4DeviceAuthorization? = fieldVerifiedCj1V012Arc4AuthorizationOrNull()
    // transmitContactId throws when the channel has no contact, when the contact row is gone, or
    // when its call type differs from the channel's. It also fails when the channel's callType is
    // null. For example, a GROUP contact on a PRIVATE channel fails that require.
    return Cj1RadioController(
      transport = transport,
      voiceBridge = voiceBridge.takeIf { immutableIdentity },
      runtimeConfiguration = Cj1RuntimeConfiguration(
        localDmrId = { channel ->
          val profileId = channel.radioProfileId
          val profile = if (profileId == null) {
            // With no profile on the channel, it takes the first emission of the flow and then
            // whatever profile row comes first. An empty table gives null, which the
            // requireNotNull below rejects.
            database.radioProfileDao().observeAll().first().firstOrNull()
          } else {
            // Looks up the specific profile. A deleted profile yields null and the same
            // configuration error.
            database.radioProfileDao().get(profileId)
          }
          requireNotNull(profile?.radioId) {
            "Configure a local DMR ID before applying a digital channel."
          }.also { radioId ->
            // CJ-1 accepts DMR IDs from 1 up to 16776415.
            require(radioId in 1 until 16776416) {
              "The configured local DMR ID is outside the CJ-1 protocol range."
            }
          }
        },
        receiveGroupIds = { channel ->
          val listId = channel.rxGroupListId
          if (listId == null) {
            // With no receive list, the channel receives no groups instead of failing.
            emptyList()
          } else {
            // A list id that points at a deleted row is an error, not an empty list.
            val list = requireNotNull(database.rxGroupListDao().get(listId)) {
              "The selected receive group no longer exists."
            }
            // Contacts are checked in list order, and the first bad entry aborts the whole
            // mapping. An empty contactIds list yields an empty result.
            list.contactIds.map { contactId ->
              val contact = requireNotNull(database.contactDao().get(contactId)) {
                "A contact in the selected receive group no longer exists."
              }
              // Private contacts are rejected here, even though they are valid transmit contacts
              // elsewhere.
              require(contact.callType == CallType.GROUP) {
                "CJ-1 receive groups may contain group contacts only."
              }
              // The until bound is exclusive, so 16776415 passes while 0 and 16776416 both throw.
              contact.dmrId.also { id ->
                require(id in 1 until 16776416) {
                  "A receive-group contact is outside the CJ-1 protocol range."
                }
              }
            }
          }
        },
        transmitContactId = { channel ->
          val contact = requireNotNull(requireNotNull(channel.contactId) {
            "Select a transmit contact before applying a digital channel."
          }.let { contactId -> database.contactDao().get(contactId) }) {
            "The selected transmit contact no longer exists."
          }
          require(contact.callType == requireNotNull(channel.callType)) {
            "The selected contact type does not match the channel call type."
          }
          contact.dmrId
        },
        channelResolver = { channelId ->
          database.channelDao().get(channelId)?.toModel()
        },
        embeddedVoicePathEnabled = immutableIdentity,
      ),
      ownerTestPrivacyLabEnabled = false,
      ownerTestPrivacyRestoreInstructionProvider = null,
      deviceAuthorization = deviceAuthorization,
    )
  }

  /**
   * Channel and scan-list lookups read the database when a resolve call is made. A missing row
   * resolves to null, not an exception.
   */
  @Provides
  @Singleton
  fun provideCj1RfEngine(
    controller: RadioController,
    database: LinkdDatabase,
    pttSession: Cj1PttSession,
  ): Cj1RfEngine = Cj1RfEngine(
    controller = controller,
    channelResolver = object : ChannelResolver {
      // Returns the channel model, or null when no row matches the id.
      override suspend fun resolve(channelId: String) = database.channelDao().get(channelId)?.toModel()
    },
    scanListResolver = object : ScanListResolver {
      // Same lookup pattern as channels, applied to scan lists.
      override suspend fun resolve(scanListId: String) = database.scanListDao().get(scanListId)?.toModel()
    },
    pttSession = pttSession,
  )

  /**
   * The cellular slot receives AppCellularEngine. The failure policy is derived once from Build
   * strings through the helper defined after the module.
   */
  @Provides
  @Singleton
  internal fun provideHybridAutoEngine(
    cj1RfEngine: Cj1RfEngine,
    cellularPttEngine: AppCellularEngine,
    offlineMeshEngine: OfflineMeshEngine,
    transportAuthorizationGate: TransportAuthorizationGate,
  ): HybridAutoEngine = HybridAutoEngineFactory.unconfigured(
    cj1Rf = cj1RfEngine,
    cellular = cellularPttEngine,
    mesh = offlineMeshEngine,
    authorizationGate = transportAuthorizationGate,
    authorizationFailurePolicy = hybridAuthorizationFailurePolicyForPlatform(
      manufacturer = Build.MANUFACTURER.orEmpty(),
      device = Build.DEVICE.orEmpty(),
      product = Build.PRODUCT.orEmpty(),
    ),
  )

  /**
   * Exposes the hybrid engine under the CommunicationEngine type, so injecting either type gives
   * the same object.
   */
  @Provides
  @Singleton
  fun provideCommunicationEngine(hybridAutoEngine: HybridAutoEngine): CommunicationEngine = hybridAutoEngine
}

/**
 * Gate for the CJ1-hosted embedded voice path.
 *
 * Kept as a small pure helper so the platform gate is testable without Android.
 *
 * @return true only on ComJoTRadios/CJ_1UV/CJ_1UV when [buildEnabled]; false otherwise.
 */
internal fun cj1EmbeddedVoicePathEnabled(
    buildEnabled: Boolean,
    manufacturer: String,
    device: String,
    product: String,
): Boolean = buildEnabled && cj1RfPrimaryPlatform(manufacturer, device, product)

/** On the CJ1 platform an authorization failure returns to CJ1 RF; elsewhere the selected add-on is disconnected. */
internal fun hybridAuthorizationFailurePolicyForPlatform(
    manufacturer: String,
    device: String,
    product: String,
): HybridAuthorizationFailurePolicy = if (
    cj1RfPrimaryPlatform(manufacturer, device, product)
) {
    // Chosen whenever the three strings match the CJ1 RF primary platform, for example when called
    // with the current device's Build values on that hardware.
    HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF
} else {
    // Any other combination of strings falls here, including empty strings from null Build fields.
    HybridAuthorizationFailurePolicy.DISCONNECT_SELECTED_ADD_ON
}

/**
 * Builds the CJ1 V012 ARC4 device authorization from this device's [Build] fields,
 * or returns null when it cannot be created.
 */
internal fun fieldVerifiedCj1V012Arc4AuthorizationOrNull(): Cj1V012Arc4DeviceAuthorization? = try {
    // Every confirmation flag is passed as true, and the firmware string is fixed. The result
    // therefore depends only on the Build-derived values and on what the factory accepts.
    Cj1V012Arc4DeviceAuthorization.fromPublicBetaSelectorOneReceipt(
        publicBetaBuild = true,
        selectorReadbackConfirmed = true,
        selectorReadbackValue = Cj1V012Arc4DeviceAuthorization.ARC4_SELECTOR,
        motorolaReceiveInteropConfirmed = true,
        motorolaTransmitInteropConfirmed = true,
        clearRollbackConfirmed = true,
        manufacturer = Build.MANUFACTURER.orEmpty(),
        deviceModel = Build.MODEL.orEmpty(),
        device = Build.DEVICE.orEmpty(),
        product = Build.PRODUCT.orEmpty(),
        androidRelease = Build.VERSION.RELEASE.orEmpty(),
        androidApiLevel = Build.VERSION.SDK_INT,
        board = Build.BOARD.orEmpty(),
        hardware = Build.HARDWARE.orEmpty(),
        primaryAbi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
        fingerprint = Build.FINGERPRINT.orEmpty(),
        moduleFirmware = "DMR003N.UV4P.V012",
    )
} catch (e: Throwable) {
    // Any Throwable, including Errors, becomes null, so callers must handle a missing
    // authorization and never see the cause.
    null
}
