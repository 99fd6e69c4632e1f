package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.Http.ServerBinding
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.DurationInt

/** Application composition — wires all modules, starts services and
  * registers the JVM shutdown hook.
  */
object AppBootstrap extends LazyLogging:

  private val _serverBinding: AtomicReference[Option[ServerBinding]] =
    new AtomicReference(None)

  /** The address the API is served at, as OpenApiSpecs documents it. */
  val DefaultPort = 41890
  val ExternalBaseUrl = s"http://localhost:$DefaultPort"

  /** Hands the bound HTTP server to the shutdown hook. */
  def registerBinding(binding: ServerBinding): Unit = _serverBinding.set(Some(binding))

  /** Builds the routes over started services, binds them and registers the binding. */
  def serve(services: ServiceContext, port: Int = DefaultPort)(using system: ActorSystem[Nothing], ec: ExecutionContext): Future[ServerBinding] =
    val route = ApiRoutes.buildRoutes(services, services.sseEventBus.get, Nil)
    Http().newServerAt("localhost", port).bind(route).map { binding =>
      registerBinding(binding)
      logger.info(s"Serving the API on http://localhost:${binding.localAddress.getPort}")
      binding
    }

  /** Start all services using the configuration of the given ActorSystem.
    *
    * Composition sequence:
    *   1. Validate configuration (fail-fast before any resource allocation)
    *   2. Verify license root certificate
    *   3. Build TrustStore (create SSLContext)
    *   4. Build SseEventBus + AppComponents (module container)
    *   5. Wire cross-module dependencies
    *   6. Start all services (license recheck → knowledge → cognition)
    *   7. Build ServiceContext
    *   8. Register JVM shutdown hook
    *
    * On failure midway, previously initialized resources are cleaned up
    * in reverse order.
    *
    * @param modelFactoryOverride   optional override for the model factory
    * @param licenseAnchorOverride optional license root certificate override
    * @param system           the ActorSystem
    * @param context          the ExecutionContext
    * @return ServiceContext with all initialized components
    */
  def start(
    modelFactoryOverride: Option[(String, String, String) => ModelManager] = None,
    licenseAnchorOverride: Option[LicenseTrustAnchor] = None,
  )(using system: ActorSystem[Nothing], context: ExecutionContext): ServiceContext =
    val config = system.settings.config

    // ── Ensure data directory exists and is writable ──
    val dataDirPath = Paths.get(config.getString("hefty.data.dir"))
    // createDirectories also creates missing parents and does nothing if the directory already
    // exists. Writability is probed before any other resource is allocated.
    Files.createDirectories(dataDirPath)
    // The probe is written and deleted straight away. If the delete fails, the file stays behind
    // and startup still aborts.
    val testFile = dataDirPath.resolve(".hefty-write-test")
    try
      Files.writeString(testFile, "test")
      Files.delete(testFile)
    catch
      // The rethrown IOException names the directory and keeps the original as its cause.
      case e: IOException =>
        throw new IOException(
          s"Data directory '$dataDirPath' is not writable: ${e.getMessage}", e)

    // ── Resolve configuration against the data directory ──
    val resolvedConfig = DataDirResolver.resolve(dataDirPath, config)

    // ── Step 1: Validate configuration ─────────────────────────────────
    val serverConfig = ConfigValidator.validate(resolvedConfig)
    // Every validation error is logged and reported in one exception, so all problems show up in a
    // single failed start.
    val errors = serverConfig.errors
    if (errors.nonEmpty) then
      errors.foreach(e => logger.warn(s"Configuration error: $e"))
      throw new IllegalArgumentException(
        s"Invalid configuration (${errors.size} error(s)):\n  " + errors.mkString("\n  "))

    // ── Step 2: Verify license root certificate ────────────────────────
    val licenseAnchor = licenseAnchorOverride match
      // An override anchor is still verified. Both branches abort startup before the database,
      // trust store or any module is touched.
      case Some(anchor) =>
        LicenseRootLoader.verifyRoot(anchor) match
          case Left(failure) =>
            logger.error(s"License root certificate check failed — refusing to start: ${failure.message}")
            throw new IllegalStateException(s"License root certificate check failed: ${failure.message}")
          case Right(_) =>
            logger.info(s"License root certificate verified: sha256=${anchor.expectedFingerprint}")
            anchor
      case None =>
        LicenseRootLoader.readLicenseRoot() match
          case Left(failure) =>
            logger.error(s"License root certificate check failed — refusing to start: ${failure.message}")
            throw new IllegalStateException(s"License root certificate check failed: ${failure.message}")
          case Right(anchor) =>
            logger.info(s"License root certificate verified: sha256=${anchor.expectedFingerprint}")
            anchor

    logger.info(s"Configuration loaded: provider=${serverConfig.cognition.effective.provider}, " +
      s"backend=${serverConfig.cognition.effective.backend}, model=${serverConfig.cognition.effective.textModel}, " +
      s"configured=${serverConfig.cognition.configuredAt.isDefined}")

    // ── Step 2b: Database setup ──
    DatabaseSetup.ensure()

    // ── Step 3: Build TrustStore and create SSLContext ──────────────────
    // Standard sources come first, followed by the configured CA PEM paths,
    // the CA PEM directory and the platform-trusted CA PEM.
    val caPemPathSources = serverConfig.tls.caPemPaths.map(path => CaSources.fromPath(path))
    val caPemDirSources = serverConfig.tls.caPemDir.toList.map(dir => CaDirectorySources.fromDirectory(dir))
    val platformSources = serverConfig.platform.trustedCaPem.toList
      .map(pem => CaSources.fromPath(pem, Some("platform-trusted-ca-pem")))
    val preSources = caPemPathSources ::: caPemDirSources ::: platformSources
    // Standard sources come first, followed by CA PEM paths, then the CA directory, then the
    // platform CA.
    val allSources = TrustStores.standardSources ::: preSources
    val (tm, loadResult) = TrustStores.load(allSources)
    val sslCtx = SSLContext.getInstance("TLS")
    // Null key managers mean no client certificate is presented. A null SecureRandom selects the
    // default source.
    sslCtx.init(null, Array[TrustManager](tm), null)
    TrustStores.install(sslCtx, loadResult, system.classicSystem)

    // ── Lazy materializer for the SSE event bus ──────────────────────
    lazy val streamMat: org.apache.pekko.stream.Materializer =
      org.apache.pekko.stream.Materializer(system)

    // ── Step 4: Build SseEventBus and AppComponents ───────────────────
    val sseEventBus = new SseEventBus(streamMat)
    val ac: AppComponents =
      new AppComponents(
        serverConfig,
        dataDirPath,
        resolvedConfig,
        sseEventBus,
        licenseAnchor,
        system,
        context,
        modelFactoryOverride,
      )

    // The secret lookup ignores its argument and always answers with the component container's
    // secret store.
    StaticFileServer.registerSecrets(_ => ac.secretStore)

    // ── Step 5: Wire cross-module dependencies ───────────────────────
    ac.wireModules()

    // ── Step 6: Start services in dependency order ───────────────────
    val initializedLater = scala.collection.mutable.ListBuffer[String]()
    // Each flag is set only after its step returns. Cleanup touches only subsystems that finished
    // initialising.
    var databasePoolInitialized = false
    var instrumentManagerInitialized = false
    var learningCoordinatorInitialized = false

    try
      // 6a. Start license recheck actor
      ac.startLicenseRecheck()
      // These names are used only in the failure log. The actors themselves are stopped only when
      // the ActorSystem terminates.
      initializedLater += "license-recheck"

      // 6b. Initialize remaining lazy subsystems
      locally(ac.databasePool)
      databasePoolInitialized = true

      locally(ac.instrumentManager)
      instrumentManagerInitialized = true

      ac.startKnowledge()
      learningCoordinatorInitialized = true

      // 6c. Conditionally download AI models
      if serverConfig.cognition.configuredAt.isDefined then
        ac.downloadModels()
      else
        logger.info("Skipping model download — onboarding not yet completed")

      // 6d. Start cognition and initialize the remaining subsystems
      ac.startCognition()
      locally(ac.nlpService)
      locally(ac.i18nService)
      locally(ac.promptCatalog)
      locally(ac.conversationManager)
      initializedLater += "session-manager"
      initializedLater += "conversation-manager"
      initializedLater += "knowledge-manager"
      initializedLater += "initiative-manager"
      locally(ac.bridgeManager)
      initializedLater += "bridge-manager"
      locally(ac.platformSyncActor)
      initializedLater += "platform-sync"

      // ── Step 7: Build the public composition result ────────────────────
      val services = ServiceWiring.create(
        sessionManager = ac.sessionManager,
        conversationManager = ac.conversationManager,
        conversationStore = ac.conversationStore,
        instrumentManager = ac.instrumentManager,
        knowledgeStore = ac.knowledgeStore,
        knowledgeManager = ac.knowledgeManager,
        indexer = Some(ac.knowledgeComponents.indexer),
        initiativeManager = ac.initiativeManager,
        bridgeManager = ac.bridgeManager,
        platformSyncActor = ac.platformSyncActor,
        modelManager = ac.modelManager,
        cognitionProvider = ac.cognitionProvider,
        swappableCognitionProvider = ac.swappableCognitionProvider,
        swappableEmbeddingService = ac.swappableEmbeddingService,
        maxReflectionLoopsRef = ac.maxReflectionLoopsRef,
        contextTokenLimitRef = ac.contextTokenLimitRef,
        platformConfigRef = ac.platformConfigRef,
        accountInfoRef = ac.accountInfoRef,
        certificateLevelRef = ac.certificateLevelRef,
        config = serverConfig,
        mergedTypesafeConfig = resolvedConfig,
        knowledgeReady = () => ac.isKnowledgeReady,
        isCognitionReady = () => ac.checkCognitionReady,
        downloadModels = () => ac.downloadModels(),
        reconfigure = (newConfig: ServerConfig) => {
          // Cognition is reconfigured first. If it throws, knowledge keeps its old configuration.
          ac.reconfigureCognition(newConfig)
          ac.reconfigureKnowledge(newConfig)
        },
        availabilityRegistry = ac.providerAvailabilityRegistry,
        databasePool = ac.databasePool,
        dynamicHttpClient = Some(ac.dynamicHttpClient),
        instrumentExecutor = Some(request => ac.runInstrument(request, context)),
        nlpService = ac.nlpService,
        i18nService = ac.i18nService,
        promptCatalog = ac.promptCatalog,
        sseEventBus = Some(sseEventBus),
        instrumentFilter = RoleBasedInstrumentFilter.fromConfig(resolvedConfig),
        personaStore = ac.personaStore,
      )

      // ── Step 8: Register JVM shutdown hook ─────────────────────────────
      sys.addShutdownHook {
        logger.info("Shutdown initiated - cleaning up resources")

        // Shutdown HTTP server binding
        _serverBinding.get().foreach { binding =>
          try {
            // The 12-second wait allows 2 seconds beyond the 10-second termination deadline. A
            // timeout is caught and logged.
            scala.concurrent.Await.ready(binding.terminate(10.seconds), 12.seconds)
            logger.debug("HTTP server binding terminated gracefully")
          } catch {
            case e: Exception => logger.warn(s"HTTP server shutdown error: ${e.getMessage}")
          }
        }

        // Shutdown learning coordinator
        try LearningCoordinator.shutdown()
        catch case e: Exception => logger.warn(s"LearningCoordinator shutdown error: ${e.getMessage}")

        // Shutdown instrument manager
        try services.instrumentManager.shutdown()
        catch case e: Exception => logger.warn(s"InstrumentManager shutdown error: ${e.getMessage}")

        // Terminate ActorSystem
        try {
          // The ActorSystem is terminated before the pool closes, so actors can finish their
          // database work. The wait is capped at 60 seconds.
          system.terminate()
          scala.concurrent.Await.ready(system.whenTerminated, 60.seconds)
          logger.debug("ActorSystem terminated successfully")
        } catch {
          case e: Exception => logger.warn(s"ActorSystem termination error: ${e.getMessage}")
        }

        // Close database pool last
        try ac.databasePool.close()
        catch case e: Exception => logger.warn(s"Database pool close error: ${e.getMessage}")

        logger.info("Shutdown complete")
      }

      services

    catch
      // Only Exception is caught, so fatal errors skip this cleanup.
      case ex: Exception =>
        logger.error("Initialization failed, cleaning up resources in reverse order", ex)
        // Reverse-order cleanup of what was initialized
        val dangerous = initializedLater.toList
        // Flags are checked instead of touching the lazy members, because reading them here would
        // construct them during cleanup.
        val pool = if databasePoolInitialized then Some(ac.databasePool) else None
        val im = if instrumentManagerInitialized then Some(ac.instrumentManager) else None

        // Actors created before the failure are only stopped when the ActorSystem terminates.
        if dangerous.nonEmpty then
          logger.warn(s"The following actors were created before failure and require ActorSystem termination to clean up: ${dangerous.mkString(", ")}")

        // Cleanup runs in reverse start order: learning coordinator, instrument manager, then the
        // pool.
        if learningCoordinatorInitialized then
          try LearningCoordinator.shutdown()
          catch case e: Exception => logger.warn(s"LearningCoordinator cleanup error: ${e.getMessage}")

        im.foreach { mgr =>
          try mgr.shutdown()
          catch case e: Exception => logger.warn(s"InstrumentManager cleanup error: ${e.getMessage}")
        }

        pool.foreach { p =>
          // Pool close errors are dropped so that the original failure is what propagates.
          try p.close()
          catch case _: Exception => ()
        }

        // The ActorSystem is not terminated here, so actors created before the failure keep
        // running until the caller stops it.
        throw ex

end AppBootstrap
