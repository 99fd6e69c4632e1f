/*
 * Snapshot of a provider's availability, version, text and embedding models, model list and
 * per-model download progress.
 */
package unnamed

case class ProviderStatus(available: Boolean, providerName: String, version: Option[String], textModel: ModelConfig, embeddingModel: ModelConfig, totalModels: Int, allModels: List[String], downloadProgress: Map[String, ModelDownloadProgress])
