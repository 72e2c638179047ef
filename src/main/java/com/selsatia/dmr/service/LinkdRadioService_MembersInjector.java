/*
 * Fills fifteen fields of an already constructed LinkdRadioService: the radio controller, the
 * communication engines, the transport gate, PTT coordination and input brokers, account data,
 * service status, data barriers and audio cues. create stores one provider per dependency.
 * injectMembers calls get on each provider in a fixed order and writes the result through a
 * matching static setter. The setters write the service's fields directly, not through its
 * methods, and each can be called on its own to set one field.
 */
package com.selsatia.dmr.service;

import com.selsatia.dmr.PhysicalPttInputManager;
import com.selsatia.dmr.account.AccountCellularPttEngineV1;
import com.selsatia.dmr.account.AccountRepository;
import com.selsatia.dmr.audio.RadioCueController;
import com.selsatia.dmr.cps.CpsDurableRecoveryFence;
import com.selsatia.dmr.data.LocalDataMutationBarrier;
import com.selsatia.dmr.engine.api.CommunicationEngine;
import com.selsatia.dmr.engine.api.TransportAuthorizationGate;
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine;
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine;
import com.selsatia.dmr.input.Cj1TopKnobInputBroker;
import com.selsatia.dmr.ptt.PhysicalPttInputBroker;
import com.selsatia.dmr.ptt.PttCoordinator;
import com.selsatia.dmr.radio.api.RadioController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class LinkdRadioService_MembersInjector implements MembersInjector<LinkdRadioService> {
  /**
   * One provider per injected field, kept from construction so that every injectMembers call asks
   * them again for values.
   */
  private final Provider<RadioController> controllerProvider;

  private final Provider<CommunicationEngine> communicationEngineProvider;

  private final Provider<HybridAutoEngine> hybridAutoEngineProvider;

  private final Provider<OfflineMeshEngine> offlineMeshEngineProvider;

  private final Provider<TransportAuthorizationGate> transportAuthorizationGateProvider;

  private final Provider<PttCoordinator> pttCoordinatorProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<AccountCellularPttEngineV1> accountCellularEngineProvider;

  private final Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider;

  private final Provider<Cj1TopKnobInputBroker> cj1TopKnobInputBrokerProvider;

  private final Provider<PhysicalPttInputManager> physicalPttInputManagerProvider;

  private final Provider<RadioServiceStatus> serviceStatusProvider;

  private final Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider;

  private final Provider<CpsDurableRecoveryFence> cpsDurableRecoveryFenceProvider;

  private final Provider<RadioCueController> radioCueControllerProvider;

  /**
   * Private, so instances come only from create, which passes the fifteen providers straight
   * through in the same order.
   */
  private LinkdRadioService_MembersInjector(Provider<RadioController> controllerProvider,
      Provider<CommunicationEngine> communicationEngineProvider,
      Provider<HybridAutoEngine> hybridAutoEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<TransportAuthorizationGate> transportAuthorizationGateProvider,
      Provider<PttCoordinator> pttCoordinatorProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountCellularPttEngineV1> accountCellularEngineProvider,
      Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider,
      Provider<Cj1TopKnobInputBroker> cj1TopKnobInputBrokerProvider,
      Provider<PhysicalPttInputManager> physicalPttInputManagerProvider,
      Provider<RadioServiceStatus> serviceStatusProvider,
      Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider,
      Provider<CpsDurableRecoveryFence> cpsDurableRecoveryFenceProvider,
      Provider<RadioCueController> radioCueControllerProvider) {
    this.controllerProvider = controllerProvider;
    this.communicationEngineProvider = communicationEngineProvider;
    this.hybridAutoEngineProvider = hybridAutoEngineProvider;
    this.offlineMeshEngineProvider = offlineMeshEngineProvider;
    this.transportAuthorizationGateProvider = transportAuthorizationGateProvider;
    this.pttCoordinatorProvider = pttCoordinatorProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.accountCellularEngineProvider = accountCellularEngineProvider;
    this.physicalPttInputBrokerProvider = physicalPttInputBrokerProvider;
    this.cj1TopKnobInputBrokerProvider = cj1TopKnobInputBrokerProvider;
    this.physicalPttInputManagerProvider = physicalPttInputManagerProvider;
    this.serviceStatusProvider = serviceStatusProvider;
    this.localDataMutationBarrierProvider = localDataMutationBarrierProvider;
    this.cpsDurableRecoveryFenceProvider = cpsDurableRecoveryFenceProvider;
    this.radioCueControllerProvider = radioCueControllerProvider;
  }

  @Override
  public void injectMembers(LinkdRadioService instance) {
    // Every provider is resolved again on each call, so two injected services share an object only
    // if that provider returns the same one.
    injectController(instance, controllerProvider.get());
    injectCommunicationEngine(instance, communicationEngineProvider.get());
    injectHybridAutoEngine(instance, hybridAutoEngineProvider.get());
    injectOfflineMeshEngine(instance, offlineMeshEngineProvider.get());
    injectTransportAuthorizationGate(instance, transportAuthorizationGateProvider.get());
    injectPttCoordinator(instance, pttCoordinatorProvider.get());
    injectAccountRepository(instance, accountRepositoryProvider.get());
    injectAccountCellularEngine(instance, accountCellularEngineProvider.get());
    injectPhysicalPttInputBroker(instance, physicalPttInputBrokerProvider.get());
    injectCj1TopKnobInputBroker(instance, cj1TopKnobInputBrokerProvider.get());
    injectPhysicalPttInputManager(instance, physicalPttInputManagerProvider.get());
    injectServiceStatus(instance, serviceStatusProvider.get());
    injectLocalDataMutationBarrier(instance, localDataMutationBarrierProvider.get());
    injectCpsDurableRecoveryFence(instance, cpsDurableRecoveryFenceProvider.get());
    injectRadioCueController(instance, radioCueControllerProvider.get());
  }

  /**
   * Returns a new injector typed as the MembersInjector interface. Providers are only stored here;
   * none is resolved until injectMembers runs.
   */
  public static MembersInjector<LinkdRadioService> create(
      Provider<RadioController> controllerProvider,
      Provider<CommunicationEngine> communicationEngineProvider,
      Provider<HybridAutoEngine> hybridAutoEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<TransportAuthorizationGate> transportAuthorizationGateProvider,
      Provider<PttCoordinator> pttCoordinatorProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountCellularPttEngineV1> accountCellularEngineProvider,
      Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider,
      Provider<Cj1TopKnobInputBroker> cj1TopKnobInputBrokerProvider,
      Provider<PhysicalPttInputManager> physicalPttInputManagerProvider,
      Provider<RadioServiceStatus> serviceStatusProvider,
      Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider,
      Provider<CpsDurableRecoveryFence> cpsDurableRecoveryFenceProvider,
      Provider<RadioCueController> radioCueControllerProvider) {
    return new LinkdRadioService_MembersInjector(controllerProvider, communicationEngineProvider, hybridAutoEngineProvider, offlineMeshEngineProvider, transportAuthorizationGateProvider, pttCoordinatorProvider, accountRepositoryProvider, accountCellularEngineProvider, physicalPttInputBrokerProvider, cj1TopKnobInputBrokerProvider, physicalPttInputManagerProvider, serviceStatusProvider, localDataMutationBarrierProvider, cpsDurableRecoveryFenceProvider, radioCueControllerProvider);
  }

  /**
   * These static setters let a component assign one field without an injector instance. Each
   * overwrites its field unconditionally, even with null.
   */
  public static void injectController(LinkdRadioService instance, RadioController controller) {
    instance.controller = controller;
  }

  /**
   * Second in injectMembers. This field holds the CommunicationEngine abstraction, while the
   * hybrid and mesh engines below are injected as concrete types next to it.
   */
  public static void injectCommunicationEngine(LinkdRadioService instance,
      CommunicationEngine communicationEngine) {
    instance.communicationEngine = communicationEngine;
  }

  /**
   * Third. A plain assignment, so the service holds the exact HybridAutoEngine object its provider
   * returned.
   */
  public static void injectHybridAutoEngine(LinkdRadioService instance,
      HybridAutoEngine hybridAutoEngine) {
    instance.hybridAutoEngine = hybridAutoEngine;
  }

  /**
   * Fourth. It is assigned separately from communicationEngine, from its own provider, so the two
   * fields can refer to different objects.
   */
  public static void injectOfflineMeshEngine(LinkdRadioService instance,
      OfflineMeshEngine offlineMeshEngine) {
    instance.offlineMeshEngine = offlineMeshEngine;
  }

  /**
   * Fifth. It replaces any gate the service held before, with no check on the previous value.
   */
  public static void injectTransportAuthorizationGate(LinkdRadioService instance,
      TransportAuthorizationGate transportAuthorizationGate) {
    instance.transportAuthorizationGate = transportAuthorizationGate;
  }

  /**
   * Sixth. This coordinator comes from its own provider, so it is the same object a
   * Cj1PttCoordinatorSession receives only if both providers return the same instance.
   */
  public static void injectPttCoordinator(LinkdRadioService instance,
      PttCoordinator pttCoordinator) {
    instance.pttCoordinator = pttCoordinator;
  }

  /**
   * Seventh. The account data and the cellular engine after it are set one after the other, but
   * from separate providers.
   */
  public static void injectAccountRepository(LinkdRadioService instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  /**
   * Eighth. The parameter is typed as the concrete AccountCellularPttEngineV1, so using another
   * engine type means changing this setter and the service field together.
   */
  public static void injectAccountCellularEngine(LinkdRadioService instance,
      AccountCellularPttEngineV1 accountCellularEngine) {
    instance.accountCellularEngine = accountCellularEngine;
  }

  /**
   * Ninth. The two input brokers and the input manager are assigned ninth through eleventh, in
   * that order.
   */
  public static void injectPhysicalPttInputBroker(LinkdRadioService instance,
      PhysicalPttInputBroker physicalPttInputBroker) {
    instance.physicalPttInputBroker = physicalPttInputBroker;
  }

  public static void injectCj1TopKnobInputBroker(LinkdRadioService instance,
      Cj1TopKnobInputBroker cj1TopKnobInputBroker) {
    instance.cj1TopKnobInputBroker = cj1TopKnobInputBroker;
  }

  /**
   * Eleventh. PhysicalPttInputManager comes from a different package than the brokers above and is
   * injected as its own field.
   */
  public static void injectPhysicalPttInputManager(LinkdRadioService instance,
      PhysicalPttInputManager physicalPttInputManager) {
    instance.physicalPttInputManager = physicalPttInputManager;
  }

  /**
   * Twelfth. RadioServiceStatus_Factory builds a new status on every get, so the service gets a
   * fresh object unless the provider given here caches one.
   */
  public static void injectServiceStatus(LinkdRadioService instance,
      RadioServiceStatus serviceStatus) {
    instance.serviceStatus = serviceStatus;
  }

  /**
   * Thirteenth. The data barrier and the recovery fence after it are the last objects set before
   * the cue controller.
   */
  public static void injectLocalDataMutationBarrier(LinkdRadioService instance,
      LocalDataMutationBarrier localDataMutationBarrier) {
    instance.localDataMutationBarrier = localDataMutationBarrier;
  }

  /**
   * Fourteenth. Like the other setters, it neither reads nor returns the previous value.
   */
  public static void injectCpsDurableRecoveryFence(LinkdRadioService instance,
      CpsDurableRecoveryFence cpsDurableRecoveryFence) {
    instance.cpsDurableRecoveryFence = cpsDurableRecoveryFence;
  }

  /**
   * Last setter called by injectMembers, so once it returns all fifteen fields have been assigned
   * from their providers.
   */
  public static void injectRadioCueController(LinkdRadioService instance,
      RadioCueController radioCueController) {
    instance.radioCueController = radioCueController;
  }
}
