package unnamed

import hefty.core.cognition.CognitionProvider

import java.util.concurrent.atomic.AtomicInteger

/** The LLM provider behind every cognition call, its request queue, and the limits users may change. */
trait CognitionModule:
  self: AppComponents =>

  lazy val dynamicHttpClient: DynamicHttpClient = new DynamicHttpClient(using system)
  lazy val providerAvailabilityRegistry: ProviderAvailabilityRegistry = new ProviderAvailabilityRegistry
  lazy val maxReflectionLoopsRef: AtomicInteger = new AtomicInteger(cfg.cognition.maxReflectionLoops)
  lazy val contextTokenLimitRef: AtomicInteger = new AtomicInteger(cfg.cognition.effective.contextTokenLimit)
  private lazy val llmQueue: LlmPriorityQueue = new LlmPriorityQueue(CognitionProviders.queueConfig(cfg))(using execCtx)
  @volatile private var providerId = cfg.cognition.effective.provider

  private def providerFor(config: ServerConfig): CognitionProvider =
    CognitionProviders.fromConfig(config, llmQueue, dynamicHttpClient, providerAvailabilityRegistry,
      () => contextTokenLimitRef.get)(using system)

  lazy val swappableCognitionProvider: SwappableCognitionProvider = new SwappableCognitionProvider(providerFor(cfg))
  lazy val cognitionProvider: CognitionProvider = swappableCognitionProvider

  def startCognition(): Unit = locally(swappableCognitionProvider)

  /** Ready unless the last call to the configured provider failed. */
  def checkCognitionReady: Boolean = providerAvailabilityRegistry.get(providerId).forall(_.available)

  /** Sends every later call to the provider the new config names. */
  def reconfigureCognition(newConfig: ServerConfig): Unit =
    contextTokenLimitRef.set(newConfig.cognition.effective.contextTokenLimit)
    maxReflectionLoopsRef.set(newConfig.cognition.maxReflectionLoops)
    swappableCognitionProvider.swap(providerFor(newConfig))
    providerId = newConfig.cognition.effective.provider
