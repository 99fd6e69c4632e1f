package unnamed

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import java.nio.file.Path
import scala.concurrent.ExecutionContext

/** The application state container.
  *
  * Mixes in every module; the modules provide the lazily initialized
  * components, this class supplies the values they depend on.
  */
class AppComponents(
  /** Server configuration. */
  val cfg: ServerConfig,
  /** Resolved data directory path. */
  val dataDir: Path,
  /** The merged Typesafe Config, resolved against the data directory. */
  val mergedTypesafeConfig: Config,
  /** In-process SSE event bus. */
  val sseEventBus: SseEventBus,
  /** The verified license root certificate trust anchor. */
  val licenseTrustAnchor: LicenseTrustAnchor,
  /** The actor system used for all actor references. */
  val system: ActorSystem[Nothing],
  /** The execution context for async operations. */
  val execCtx: ExecutionContext,
  /** Optional model manager factory passed down from the application. */
  private val modelManagerFactory: Option[(String, String, String) => ModelManager],
) extends BaseModule
   with SessionModule
   with DataModule
   with BridgeModule
   with CognitionModule
   with ConversationModule
   with I18nModule
   with InitiativeModule
   with InstrumentModule
   with KnowledgeModule
   with LicenseModule
   with NlpModule
   with ModelModule
   with PlatformModule
   with LazyLogging:

  /** Creates a model manager, preferring the factory passed from the application. */
  override def createModel(
    hostUrl: String,
    dataDir: String,
    defaultModel: String,
    factoryOverride: Option[(String, String, String) => ModelManager],
  ): ModelManager =
    // The factory given to the constructor takes precedence and the factoryOverride argument is
    // then ignored. Without one, the inherited implementation is called and receives
    // factoryOverride unchanged.
    modelManagerFactory
      .map(factory => factory(hostUrl, dataDir, defaultModel))
      .getOrElse(super.createModel(hostUrl, dataDir, defaultModel, factoryOverride))
