package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.InstrumentManager
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import hefty.core.session.SessionManager
import com.typesafe.config.Config
import org.apache.pekko.actor.typed.ActorRef

import scala.concurrent.Future

import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}

/**
 * Services is immutable, so runtime-changeable settings live in the atomic fields; copy() shares
 * those same atomic instances, so a change through either copy shows in both. The readiness checks
 * are functions so each call can reflect current state rather than a value fixed at construction.
 * Equality and hashing compare the atomics and function fields by identity, so two bundles are
 * equal only when they share those objects. Each construction that omits oAuthTokenExchanger calls
 * OAuthTokenExchangerFactory.create() again.
 */
object ServicesHolder {

  /** Shared services bundle. */
  case class Services(
      sessionManager: ActorRef[SessionManager.Command],
      conversationManager: ActorRef[ConversationManagerProtocol.Command],
      conversationStore: ConversationStore,
      instrumentManager: InstrumentManager,
      knowledgeStore: KnowledgeStore,
      knowledgeManager: ActorRef[KnowledgeResolver.Command],
      knowledgeIndexer: Option[VectorIndexer],
      initiativeManager: ActorRef[OrchestratorSignals.Command],
      bridgeManager: ActorRef[BridgeManager.Command],
      platformSyncActor: ActorRef[PlatformSyncActor.PlatformEvent],
      modelManager: Option[ModelManager],
      private val cognitionProvider: CognitionProvider,
      swappableCognitionProvider: SwappableCognitionProvider,
      swappableEmbeddingService: SwappableEmbeddingService,
      /** Mutable maxReflectionLoops. */
      maxReflectionLoopsRef: AtomicInteger,
      /** Mutable contextTokenLimit. */
      contextTokenLimitRef: AtomicInteger,
      /** Mutable platform config. */
      platformConfigRef: AtomicReference[ServerConfig.PlatformConfig],
      /** Mutable account info. */
      accountInfoRef: AtomicReference[Option[AccountInfo]],
      /** Mutable certificate level (if any). */
      certificateLevelRef: AtomicReference[Option[LicenseLevel]],
      /** Server config. */
      config: ServerConfig,
      /** Merged Typesafe Config. */
      mergedTypesafeConfig: Config,
      /** Whether knowledge pipeline is initialized. */
      isKnowledgeReady: () => Boolean,
      /** Whether model resources are ready. */
      isModelsReady: () => Boolean,
      /** Ensures model resources are initialized. */
      ensureModels: () => Unit,
      /** Rebuilds the shared CognitionProvider from the given config. */
      rebuildCognitionProvider: ServerConfig => Unit,
      /** Per-provider availability registry. */
      providerAvailabilityRegistry: ProviderAvailabilityRegistry,
      /** Shared connection pool. */
      private val pool: ConnectionPool,
      /** Optional HTTP client. */
      httpClient: Option[DynamicHttpClient],
      /** Creates a new MCP client with partial config override. */
      mcpClientFactory: Option[McpConfigOverride => Future[McpClient]],
      /** NLP service. */
      nlpService: NlpService,
      /** i18n service. */
      i18nService: I18nService,
      /** Prompt catalog. */
      promptCatalog: PromptCatalog,
      /** SSE event bus for client notifications. */
      sseEventBus: Option[SseEventBus],
      /** Role-based instrument filter. */
      instrumentFilter: RoleBasedInstrumentFilter,
      /** Persona store. */
      personaStore: PersonaStore,
      /** OAuth token exchanger. */
      oAuthTokenExchanger: OAuthTokenExchanger = OAuthTokenExchangerFactory.create(),
      /** Runs one instrument request through the instrument pipeline. */
      instrumentExecutor: Option[InstrumentExecutor] = None
  )
}
