package unnamed

/**
 * Per-provider settings; the Option fields may be None, and case-class equality compares every
 * field, including both model lists.
 */
case class ProviderDefinition(
  id: String,
  name: String,
  backend: String,
  local: Boolean,
  defaultUrl: String,
  needsApiKey: Boolean,
  supportsModelListing: Boolean,
  supportsEmbedding: Boolean,
  recommendedModels: List[ModelInfo],
  recommendedEmbeddingModels: List[ModelInfo],
  defaultTextModel: String,
  defaultEmbeddingModel: String,
  defaultKeepAliveMinutes: Int,
  defaultStreamMaxTokens: Int,
  defaultContextTokenLimit: Int,
  defaultTemperature: Option[Double],
  defaultTopP: Option[Double],
  defaultMaxConcurrentRequests: Option[Int]
)
