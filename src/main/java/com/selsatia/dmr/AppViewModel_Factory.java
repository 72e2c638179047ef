/*
 * Builds AppViewModel objects from twenty-five Provider objects, one for each constructor
 * argument. create(...) stores the providers in a new factory. get() asks each provider for one
 * value and hands all of them to newInstance(...), which calls the AppViewModel constructor
 * directly. The only state is the final provider fields, so get() can be called any number of
 * times, and each call builds a new AppViewModel. newInstance(...) can also be called on its own
 * with ready values, and then no provider is involved.
 */
package com.selsatia.dmr;

import android.content.Context;

import com.selsatia.dmr.account.AppCellularEngine;
import com.selsatia.dmr.audio.ChannelAnnouncementController;
import com.selsatia.dmr.audio.RadioCueController;
import com.selsatia.dmr.core.identity.DeviceProvisioningClient;
import com.selsatia.dmr.core.security.LocalSecurityDataEraser;
import com.selsatia.dmr.data.LocalDataDeletionParticipant;
import com.selsatia.dmr.data.LocalDataMutationBarrier;
import com.selsatia.dmr.data.LocalRadioRepository;
import com.selsatia.dmr.engine.api.CommunicationEngine;
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine;
import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformProbe;
import com.selsatia.dmr.engine.mesh.DirectPeerQueueStore;
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine;
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator;
import com.selsatia.dmr.input.Cj1TopKnobInputBroker;
import com.selsatia.dmr.platform.AndroidDeviceHealthMonitor;
import com.selsatia.dmr.ptt.PhysicalPttInputBroker;
import com.selsatia.dmr.ptt.PttCoordinator;
import com.selsatia.dmr.radio.api.RadioController;
import com.selsatia.dmr.service.RadioServiceStatus;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.util.Set;

/**
 * Implements dagger's Factory<AppViewModel>, so anything that holds this object only through that
 * interface can get an AppViewModel from get() without knowing its twenty-five dependencies.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppViewModel_Factory implements Factory<AppViewModel> {
  // The factory keeps providers rather than resolved values, so no dependency is fetched until
  // get() runs, and each get() fetches again.
  private final Provider<Context> contextProvider;

  private final Provider<LocalRadioRepository> repositoryProvider;

  private final Provider<RadioController> controllerProvider;

  private final Provider<CommunicationEngine> communicationEngineProvider;

  // The field and constructor names say cellularPtt, but the type is AppCellularEngine, and that
  // type is what newInstance(...) and the AppViewModel constructor receive.
  private final Provider<AppCellularEngine> cellularPttEngineProvider;

  private final Provider<OfflineMeshEngine> offlineMeshEngineProvider;

  private final Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider;

  private final Provider<DirectPeerQueueStore> directPeerQueueStoreProvider;

  private final Provider<HybridAutoEngine> hybridAutoEngineProvider;

  private final Provider<PttCoordinator> pttCoordinatorProvider;

  private final Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider;

  private final Provider<PhysicalPttInputManager> physicalPttInputManagerProvider;

  private final Provider<AndroidDeviceHealthMonitor> deviceHealthMonitorProvider;

  private final Provider<LocalSecurityDataEraser> localSecurityDataEraserProvider;

  private final Provider<OwnerTestCj1PrivacyLabStore> ownerTestCj1PrivacyLabStoreProvider;

  private final Provider<Arc4PrivacyProfileStore> arc4PrivacyProfileStoreProvider;

  private final Provider<OwnerTestCj1Arc4AuthorizationGate> ownerTestCj1Arc4AuthorizationGateProvider;

  private final Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider;

  // The whole set of deletion participants comes from this single provider, so AppViewModel gets
  // it as one argument however many participants it holds, including none.
  private final Provider<Set<LocalDataDeletionParticipant>> localDataDeletionParticipantsProvider;

  private final Provider<RadioServiceStatus> serviceStatusProvider;

  private final Provider<DeviceProvisioningClient> deviceProvisioningClientProvider;

  private final Provider<AndroidMeshPlatformProbe> androidMeshPlatformProbeProvider;

  private final Provider<RadioCueController> radioCueControllerProvider;

  private final Provider<Cj1TopKnobInputBroker> cj1TopKnobInputBrokerProvider;

  private final Provider<ChannelAnnouncementController> channelAnnouncementControllerProvider;

  // The constructor is private, so create(...) is the only way to build this factory from outside
  // the class.
  private AppViewModel_Factory(Provider<Context> contextProvider,
      Provider<LocalRadioRepository> repositoryProvider,
      Provider<RadioController> controllerProvider,
      Provider<CommunicationEngine> communicationEngineProvider,
      Provider<AppCellularEngine> cellularPttEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider,
      Provider<DirectPeerQueueStore> directPeerQueueStoreProvider,
      Provider<HybridAutoEngine> hybridAutoEngineProvider,
      Provider<PttCoordinator> pttCoordinatorProvider,
      Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider,
      Provider<PhysicalPttInputManager> physicalPttInputManagerProvider,
      Provider<AndroidDeviceHealthMonitor> deviceHealthMonitorProvider,
      Provider<LocalSecurityDataEraser> localSecurityDataEraserProvider,
      Provider<OwnerTestCj1PrivacyLabStore> ownerTestCj1PrivacyLabStoreProvider,
      Provider<Arc4PrivacyProfileStore> arc4PrivacyProfileStoreProvider,
      Provider<OwnerTestCj1Arc4AuthorizationGate> ownerTestCj1Arc4AuthorizationGateProvider,
      Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider,
      Provider<Set<LocalDataDeletionParticipant>> localDataDeletionParticipantsProvider,
      Provider<RadioServiceStatus> serviceStatusProvider,
      Provider<DeviceProvisioningClient> deviceProvisioningClientProvider,
      Provider<AndroidMeshPlatformProbe> androidMeshPlatformProbeProvider,
      Provider<RadioCueController> radioCueControllerProvider,
      Provider<Cj1TopKnobInputBroker> cj1TopKnobInputBrokerProvider,
      Provider<ChannelAnnouncementController> channelAnnouncementControllerProvider) {
    // The providers are stored as given with no null check, so a null provider is not noticed
    // here; it throws a NullPointerException later, when get() calls it.
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.controllerProvider = controllerProvider;
    this.communicationEngineProvider = communicationEngineProvider;
    this.cellularPttEngineProvider = cellularPttEngineProvider;
    this.offlineMeshEngineProvider = offlineMeshEngineProvider;
    this.offlineMeshModeCoordinatorProvider = offlineMeshModeCoordinatorProvider;
    this.directPeerQueueStoreProvider = directPeerQueueStoreProvider;
    this.hybridAutoEngineProvider = hybridAutoEngineProvider;
    this.pttCoordinatorProvider = pttCoordinatorProvider;
    this.physicalPttInputBrokerProvider = physicalPttInputBrokerProvider;
    this.physicalPttInputManagerProvider = physicalPttInputManagerProvider;
    this.deviceHealthMonitorProvider = deviceHealthMonitorProvider;
    this.localSecurityDataEraserProvider = localSecurityDataEraserProvider;
    this.ownerTestCj1PrivacyLabStoreProvider = ownerTestCj1PrivacyLabStoreProvider;
    this.arc4PrivacyProfileStoreProvider = arc4PrivacyProfileStoreProvider;
    this.ownerTestCj1Arc4AuthorizationGateProvider = ownerTestCj1Arc4AuthorizationGateProvider;
    this.localDataMutationBarrierProvider = localDataMutationBarrierProvider;
    this.localDataDeletionParticipantsProvider = localDataDeletionParticipantsProvider;
    this.serviceStatusProvider = serviceStatusProvider;
    this.deviceProvisioningClientProvider = deviceProvisioningClientProvider;
    this.androidMeshPlatformProbeProvider = androidMeshPlatformProbeProvider;
    this.radioCueControllerProvider = radioCueControllerProvider;
    this.cj1TopKnobInputBrokerProvider = cj1TopKnobInputBrokerProvider;
    this.channelAnnouncementControllerProvider = channelAnnouncementControllerProvider;
  }

  // Returns a fresh AppViewModel on every call. Whether its dependencies are shared with earlier
  // calls depends on what each provider returns, not on this class.
  @Override
  public AppViewModel get() {
    // Java evaluates these arguments left to right, so contextProvider is asked first and
    // channelAnnouncementControllerProvider last. If, say, the seventh provider throws, providers
    // eight to twenty-five are never asked and no AppViewModel is built. All twenty-five parameter
    // types are distinct, so an argument put in the wrong position fails to compile instead of
    // silently swapping two dependencies.
    return newInstance(contextProvider.get(), repositoryProvider.get(), controllerProvider.get(), communicationEngineProvider.get(), cellularPttEngineProvider.get(), offlineMeshEngineProvider.get(), offlineMeshModeCoordinatorProvider.get(), directPeerQueueStoreProvider.get(), hybridAutoEngineProvider.get(), pttCoordinatorProvider.get(), physicalPttInputBrokerProvider.get(), physicalPttInputManagerProvider.get(), deviceHealthMonitorProvider.get(), localSecurityDataEraserProvider.get(), ownerTestCj1PrivacyLabStoreProvider.get(), arc4PrivacyProfileStoreProvider.get(), ownerTestCj1Arc4AuthorizationGateProvider.get(), localDataMutationBarrierProvider.get(), localDataDeletionParticipantsProvider.get(), serviceStatusProvider.get(), deviceProvisioningClientProvider.get(), androidMeshPlatformProbeProvider.get(), radioCueControllerProvider.get(), cj1TopKnobInputBrokerProvider.get(), channelAnnouncementControllerProvider.get());
  }

  // This static entry point takes the providers in exactly the order that newInstance(...) and the
  // AppViewModel constructor take their values, so the three parameter lists have to change
  // together.
  public static AppViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LocalRadioRepository> repositoryProvider,
      Provider<RadioController> controllerProvider,
      Provider<CommunicationEngine> communicationEngineProvider,
      Provider<AppCellularEngine> cellularPttEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider,
      Provider<DirectPeerQueueStore> directPeerQueueStoreProvider,
      Provider<HybridAutoEngine> hybridAutoEngineProvider,
      Provider<PttCoordinator> pttCoordinatorProvider,
      Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider,
      Provider<PhysicalPttInputManager> physicalPttInputManagerProvider,
      Provider<AndroidDeviceHealthMonitor> deviceHealthMonitorProvider,
      Provider<LocalSecurityDataEraser> localSecurityDataEraserProvider,
      Provider<OwnerTestCj1PrivacyLabStore> ownerTestCj1PrivacyLabStoreProvider,
      Provider<Arc4PrivacyProfileStore> arc4PrivacyProfileStoreProvider,
      Provider<OwnerTestCj1Arc4AuthorizationGate> ownerTestCj1Arc4AuthorizationGateProvider,
      Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider,
      Provider<Set<LocalDataDeletionParticipant>> localDataDeletionParticipantsProvider,
      Provider<RadioServiceStatus> serviceStatusProvider,
      Provider<DeviceProvisioningClient> deviceProvisioningClientProvider,
      Provider<AndroidMeshPlatformProbe> androidMeshPlatformProbeProvider,
      Provider<RadioCueController> radioCueControllerProvider,
      Provider<Cj1TopKnobInputBroker> cj1TopKnobInputBrokerProvider,
      Provider<ChannelAnnouncementController> channelAnnouncementControllerProvider) {
    // Each call makes a new factory with no caching. Two factories built from the same providers
    // still defer to those providers for every value.
    return new AppViewModel_Factory(contextProvider, repositoryProvider, controllerProvider, communicationEngineProvider, cellularPttEngineProvider, offlineMeshEngineProvider, offlineMeshModeCoordinatorProvider, directPeerQueueStoreProvider, hybridAutoEngineProvider, pttCoordinatorProvider, physicalPttInputBrokerProvider, physicalPttInputManagerProvider, deviceHealthMonitorProvider, localSecurityDataEraserProvider, ownerTestCj1PrivacyLabStoreProvider, arc4PrivacyProfileStoreProvider, ownerTestCj1Arc4AuthorizationGateProvider, localDataMutationBarrierProvider, localDataDeletionParticipantsProvider, serviceStatusProvider, deviceProvisioningClientProvider, androidMeshPlatformProbeProvider, radioCueControllerProvider, cj1TopKnobInputBrokerProvider, channelAnnouncementControllerProvider);
  }

  // Takes values that are already resolved instead of providers, so a caller that has the
  // dependencies in hand can build an AppViewModel without wrapping each one in a Provider.
  public static AppViewModel newInstance(Context context, LocalRadioRepository repository,
      RadioController controller, CommunicationEngine communicationEngine,
      AppCellularEngine cellularPttEngine, OfflineMeshEngine offlineMeshEngine,
      OfflineMeshModeCoordinator offlineMeshModeCoordinator,
      DirectPeerQueueStore directPeerQueueStore, HybridAutoEngine hybridAutoEngine,
      PttCoordinator pttCoordinator, PhysicalPttInputBroker physicalPttInputBroker,
      PhysicalPttInputManager physicalPttInputManager, AndroidDeviceHealthMonitor deviceHealthMonitor,
      LocalSecurityDataEraser localSecurityDataEraser,
      OwnerTestCj1PrivacyLabStore ownerTestCj1PrivacyLabStore,
      Arc4PrivacyProfileStore arc4PrivacyProfileStore,
      OwnerTestCj1Arc4AuthorizationGate ownerTestCj1Arc4AuthorizationGate,
      LocalDataMutationBarrier localDataMutationBarrier,
      Set<LocalDataDeletionParticipant> localDataDeletionParticipants,
      RadioServiceStatus serviceStatus, DeviceProvisioningClient deviceProvisioningClient,
      AndroidMeshPlatformProbe androidMeshPlatformProbe, RadioCueController radioCueController,
      Cj1TopKnobInputBroker cj1TopKnobInputBroker,
      ChannelAnnouncementController channelAnnouncementController) {
    // Passes every argument through unchanged and in the same order, so any check or failure on
    // these values comes from the AppViewModel constructor itself.
    return new AppViewModel(context, repository, controller, communicationEngine, cellularPttEngine, offlineMeshEngine, offlineMeshModeCoordinator, directPeerQueueStore, hybridAutoEngine, pttCoordinator, physicalPttInputBroker, physicalPttInputManager, deviceHealthMonitor, localSecurityDataEraser, ownerTestCj1PrivacyLabStore, arc4PrivacyProfileStore, ownerTestCj1Arc4AuthorizationGate, localDataMutationBarrier, localDataDeletionParticipants, serviceStatus, deviceProvisioningClient, androidMeshPlatformProbe, radioCueController, cj1TopKnobInputBroker, channelAnnouncementController);
  }
}
