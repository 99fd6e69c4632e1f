package unnamed

import java.nio.file.Path
import java.time.Instant

/** Typed server configuration, as ConfigValidator reads it from the merged config. */
final case class ServerConfig(
  cognition: ServerConfig.CognitionConfig,
  tls: ServerConfig.TlsConfig,
  platform: ServerConfig.PlatformConfig,
  embedding: EmbeddingProviderConfig,
  errors: List[String] = Nil
)

object ServerConfig:
  /** The cognition settings in force: which provider, where it is, which model. */
  final case class EffectiveCognition(
    provider: String,
    backend: String,
    baseUrl: String,
    textModel: String,
    apiKey: Option[String],
    maxTokens: Int,
    contextTokenLimit: Int
  )

  /** configuredAt is set once a user has chosen a provider; None means the defaults are in force. */
  final case class CognitionConfig(
    effective: EffectiveCognition,
    configuredAt: Option[Instant],
    maxReflectionLoops: Int
  )

  final case class TlsConfig(caPemPaths: List[Path], caPemDir: Option[Path])

  final case class PlatformConfig(
    enabled: Boolean,
    url: String,
    apiKey: Option[String],
    syncIntervalMinutes: Int,
    submitErrorLogs: Boolean,
    trustedCaPem: Option[Path] = None
  )
