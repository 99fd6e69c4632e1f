package unnamed

/** Cache and retry settings of an EmbeddingService. */
final case class EmbeddingConfig(
  cacheMaxSize: Int = 10000,
  cacheExpireMinutes: Int = 60,
  maxRetries: Int = 3,
  retryDelayMs: Int = 500
)
