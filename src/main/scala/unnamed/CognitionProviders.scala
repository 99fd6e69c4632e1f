package unnamed

import hefty.core.cognition.CognitionProvider
import org.apache.pekko.actor.typed.ActorSystem

/** Builds the LLM provider and its request queue from the server configuration. */
object CognitionProviders:

  /** The wire protocol of a backend as ProviderCatalog.backendFor names it; only Anthropic's exists. */
  def protocolFor(backend: String): Option[ChatProtocol] = backend match
    case "anthropic" => Some(AnthropicProvider)
    case _ => None

  /** Queue settings for the configured provider: its catalog concurrency limit, else the defaults. */
  def queueConfig(cfg: ServerConfig): LlmPriorityQueueConfig =
    val defaults = LlmPriorityQueueConfig()
    ProviderCatalog.findById(cfg.cognition.effective.provider).flatMap(_.defaultMaxConcurrentRequests)
      .fold(defaults)(n => defaults.copy(maxConcurrent = n))

  def fromConfig(
    cfg: ServerConfig,
    queue: LlmPriorityQueue,
    client: DynamicHttpClient,
    registry: ProviderAvailabilityRegistry,
    contextTokenLimit: () => Int
  )(using ActorSystem[?]): HttpCognitionProvider =
    val e = cfg.cognition.effective
    new HttpCognitionProvider(e.provider, e.baseUrl, e.apiKey, e.textModel, e.maxTokens, contextTokenLimit, queue, client, registry)

  /** The configuration in force: `start` with the cognition settings of the provider now serving. */
  def inForce(start: ServerConfig, provider: CognitionProvider): ServerConfig = provider match
    case swappable: SwappableCognitionProvider => inForce(start, swappable.current)
    case http: HttpCognitionProvider => start.copy(cognition = start.cognition.copy(effective = http.settings))
    case _ => start
