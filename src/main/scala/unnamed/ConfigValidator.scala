/*
 * Turns the `hefty` HOCON block into a ServerConfig section by section: cognition, embedding, TLS
 * and platform. Every read goes through helpers that record a problem and fall back to a default
 * instead of throwing, and two cross-field checks run last. The caller receives the config with
 * the full error list attached.
 */
package unnamed

import com.typesafe.config.Config

import java.nio.file.{Path, Paths}
import java.time.Instant
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** Reads the `hefty` block into a ServerConfig, gathering every problem instead of stopping at the first. */
object ConfigValidator:
  def validate(config: Config): ServerConfig =
    val errors = List.newBuilder[String]
    // Any exception from the getter, such as a missing key or a wrong type, adds "key: message" to
    // the errors and yields the default.
    def read[T](key: String, default: T)(get: String => T): T =
      Try(get(key)).fold(e => { errors += s"$key: ${e.getMessage}"; default }, identity)
    def opt[T](key: String)(get: String => T): Option[T] =
      // A missing key is not an error and gives None; a key that is present but unreadable is
      // recorded as an error and also gives None.
      if config.hasPath(key) then read[Option[T]](key, None)(k => Some(get(k))) else None
    // A zero or negative value is reported, but it is still returned as read; the error list
    // carries the problem.
    def positive(key: String, default: Int): Int =
      val n = read(key, default)(config.getInt)
      if n <= 0 then errors += s"$key must be positive, was $n"
      n

    val provider = read("hefty.cognition.provider", "anthropic")(config.getString)
    val definition = ProviderCatalog.findById(provider)
    // An unknown provider leaves definition empty, so baseUrl and textModel fall back to "" and
    // the context limit falls back to 32768.
    if definition.isEmpty then errors += s"hefty.cognition.provider: unknown provider '$provider'"
    // An empty base-url or text-model counts as unset: base-url = "" takes the catalog's
    // defaultUrl for the provider.
    val effective = ServerConfig.EffectiveCognition(
      provider = provider,
      backend = ProviderCatalog.backendFor(provider),
      baseUrl = opt("hefty.cognition.base-url")(config.getString).filter(_.nonEmpty)
        .orElse(definition.map(_.defaultUrl)).getOrElse(""),
      textModel = opt("hefty.cognition.text-model")(config.getString).filter(_.nonEmpty)
        .orElse(definition.map(_.defaultTextModel)).getOrElse(""),
      apiKey = opt("hefty.cognition.api-key")(config.getString),
      maxTokens = positive("hefty.cognition.max-tokens", 4096),
      contextTokenLimit = positive("hefty.cognition.context-token-limit",
        definition.map(_.defaultContextTokenLimit).getOrElse(32768)))
    val cognition = ServerConfig.CognitionConfig(
      effective,
      opt("hefty.cognition.configured-at")(k => Instant.parse(config.getString(k))),
      positive("hefty.cognition.max-reflection-loops", 10))
    val embedding = EmbeddingProviderConfig(
      provider = read("hefty.embedding.provider", "ollama")(config.getString),
      backend = ProviderCatalog.backendFor(read("hefty.embedding.provider", "ollama")(config.getString)),
      baseUrl = read("hefty.embedding.base-url", "http://localhost:11434")(config.getString),
      embeddingModel = read("hefty.embedding.model", "nomic-embed-text")(config.getString),
      embeddingApiKey = opt("hefty.embedding.api-key")(config.getString),
      embeddingDimension = opt("hefty.embedding.dimension")(config.getInt))
    val tls = ServerConfig.TlsConfig(
      read("hefty.tls.ca-pem-paths", List.empty[Path])(k => config.getStringList(k).asScala.toList.map(Paths.get(_))),
      opt("hefty.tls.ca-pem-dir")(k => Paths.get(config.getString(k))))
    val platform = ServerConfig.PlatformConfig(
      enabled = read("hefty.platform.enabled", false)(config.getBoolean),
      url = read("hefty.platform.url", "")(config.getString),
      apiKey = opt("hefty.platform.api-key")(config.getString),
      syncIntervalMinutes = positive("hefty.platform.sync-interval-minutes", 60),
      submitErrorLogs = read("hefty.platform.submit-error-logs", false)(config.getBoolean),
      trustedCaPem = opt("hefty.platform.trusted-ca-pem")(k => Paths.get(config.getString(k))))
    // This check runs after the read, so an enabled platform link with the default empty url is
    // reported.
    if platform.enabled && platform.url.isEmpty then errors += "hefty.platform.url must be set when the platform link is enabled"
    // Each listed CA path that is not a regular file adds one error; the configured directory is
    // not checked.
    tls.caPemPaths.filterNot(p => java.nio.file.Files.isRegularFile(p))
      .foreach(p => errors += s"hefty.tls.ca-pem-paths: no such file $p")
    // Errors are returned inside the config instead of being thrown, so one run reports every
    // problem at once.
    ServerConfig(cognition, tls, platform, embedding, errors.result())
