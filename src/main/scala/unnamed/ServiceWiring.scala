/*
 * Gathers the application's actors, stores, settings references, readiness checks and clients into
 * one ServicesHolder.Services value. It also names that type ServiceContext in the unnamed,
 * services and app packages, so route groups in each can use the same name without an import.
 * create passes its arguments through unchanged, and the MCP client factory is always None.
 */
package unnamed {

  import com.typesafe.config.Config
  import hefty.core.cognition.CognitionProvider
  import hefty.core.instrument.InstrumentManager
  import hefty.core.instrument.security.RoleBasedInstrumentFilter
  import hefty.core.session.SessionManager
  import org.apache.pekko.actor.typed.ActorRef

  import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}

  /** The services bundle that start returns and every route group takes. */
  type ServiceContext = ServicesHolder.Services

  /** Builds the services bundle; its argument names are the ones AppBootstrap uses. */
  object ServiceWiring:
    /**
     * Each parameter fills the Services field at the same position. Two fields are passed by name:
     * mcpClientFactory, fixed to None here, and instrumentExecutor, given last although it is
     * listed earlier among the parameters.
     */
    def create(
      sessionManager: ActorRef[SessionManager.Command],
      conversationManager: ActorRef[ConversationManagerProtocol.Command],
      conversationStore: ConversationStore,
      instrumentManager: InstrumentManager,
      knowledgeStore: KnowledgeStore,
      knowledgeManager: ActorRef[KnowledgeResolver.Command],
      indexer: Option[VectorIndexer],
      initiativeManager: ActorRef[OrchestratorSignals.Command],
      bridgeManager: ActorRef[BridgeManager.Command],
      platformSyncActor: ActorRef[PlatformSyncActor.PlatformEvent],
      modelManager: Option[ModelManager],
      cognitionProvider: CognitionProvider,
      swappableCognitionProvider: SwappableCognitionProvider,
      swappableEmbeddingService: SwappableEmbeddingService,
      maxReflectionLoopsRef: AtomicInteger,
      contextTokenLimitRef: AtomicInteger,
      platformConfigRef: AtomicReference[ServerConfig.PlatformConfig],
      accountInfoRef: AtomicReference[Option[AccountInfo]],
      certificateLevelRef: AtomicReference[Option[LicenseLevel]],
      config: ServerConfig,
      mergedTypesafeConfig: Config,
      knowledgeReady: () => Boolean,
      isCognitionReady: () => Boolean,
      downloadModels: () => Unit,
      reconfigure: ServerConfig => Unit,
      availabilityRegistry: ProviderAvailabilityRegistry,
      databasePool: ConnectionPool,
      dynamicHttpClient: Option[DynamicHttpClient],
      instrumentExecutor: Option[InstrumentExecutor],
      nlpService: NlpService,
      i18nService: I18nService,
      promptCatalog: PromptCatalog,
      sseEventBus: Option[SseEventBus],
      instrumentFilter: RoleBasedInstrumentFilter,
      personaStore: PersonaStore,
    ): ServiceContext =
      // The positional arguments must follow the Services constructor order. If two fields of the
      // same type were reordered there, this call would still compile but would swap their values.
      ServicesHolder.Services(
        sessionManager, conversationManager, conversationStore, instrumentManager, knowledgeStore,
        knowledgeManager, indexer, initiativeManager, bridgeManager, platformSyncActor, modelManager,
        cognitionProvider, swappableCognitionProvider, swappableEmbeddingService, maxReflectionLoopsRef,
        contextTokenLimitRef, platformConfigRef, accountInfoRef, certificateLevelRef, config,
        mergedTypesafeConfig, knowledgeReady, isCognitionReady, downloadModels, reconfigure,
        availabilityRegistry, databasePool, dynamicHttpClient, mcpClientFactory = None, nlpService,
        i18nService, promptCatalog, sseEventBus, instrumentFilter, personaStore,
        instrumentExecutor = instrumentExecutor)
}

package services {
  /**
   * Alias so code in package services names the bundle as ServiceContext.
   */
  type ServiceContext = unnamed.ServiceContext
}

package app {
  /**
   * Same alias for code in package app.
   */
  type ServiceContext = unnamed.ServiceContext
}
