/*
 * Gathers whether the model server is available, its version, the text and embedding model
 * settings, all model names and per-model download progress into one record that circe encodes as
 * JSON.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/**
 * Configured models status
 */
case class ConfiguredModelsStatus(
  ollamaAvailable: Boolean,
  ollamaVersion: Option[String],
  textModel: ModelConfig,
  embeddingModel: ModelConfig,
  totalModels: Int,
  allModels: List[String],
  downloadProgress: Map[String, ModelDownloadProgress])

object ConfiguredModelsStatus:
  /**
   * With the default configuration, field names become JSON keys unchanged, and downloadProgress
   * becomes a JSON object keyed by the map's keys.
   */
  given Encoder[ConfiguredModelsStatus] = ConfiguredEncoder.derived[ConfiguredModelsStatus](using Configuration.default)
