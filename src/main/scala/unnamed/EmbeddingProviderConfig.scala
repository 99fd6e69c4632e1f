/*
 * Immutable embedding provider settings; every field has a default, so a no-argument constructor
 * call yields a complete local configuration.
 */
package unnamed

final case class EmbeddingProviderConfig(
  provider: String = "ollama",
  backend: String = "ollama",
  baseUrl: String = "http://localhost:11434",
  embeddingModel: String = "nomic-embed-text",
  embeddingApiKey: Option[String] = None,
  embeddingDimension: Option[Int] = None,
  contextTokenLimit: Option[Int] = None
)
