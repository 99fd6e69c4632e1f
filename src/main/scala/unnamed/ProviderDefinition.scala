/*
 * Describes one model provider's fixed settings and turns them into JSON with a Circe encoder.
 * Each field becomes a key with the same name. Nested model lists are encoded through the
 * Encoder[ModelInfo] found in scope.
 */
package unnamed

import io.circe.*

/**
 * Holds a provider's endpoint, capability flags, recommended models and default generation
 * settings; the three Option fields may have no default at all.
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

/**
 * Defining the given in the companion lets implicit search find it wherever an
 * Encoder[ProviderDefinition] is needed, with no import.
 */
object ProviderDefinition:
  /** Circe encoder for ProviderDefinition */
  given Encoder[ProviderDefinition] = Encoder.instance { c =>
    // Every key is always written, never left out. An absent Option becomes JSON null, and
    // fromDoubleOrNull also writes null for NaN or infinity. So Some(0.7) gives 0.7, while None
    // and Some(Double.NaN) both give null.
    Json.obj(
      "id" -> Json.fromString(c.id),
      "name" -> Json.fromString(c.name),
      "backend" -> Json.fromString(c.backend),
      "local" -> Json.fromBoolean(c.local),
      "defaultUrl" -> Json.fromString(c.defaultUrl),
      "needsApiKey" -> Json.fromBoolean(c.needsApiKey),
      "supportsModelListing" -> Json.fromBoolean(c.supportsModelListing),
      "supportsEmbedding" -> Json.fromBoolean(c.supportsEmbedding),
      "recommendedModels" -> Json.fromValues(c.recommendedModels.map(m => summon[Encoder[ModelInfo]].apply(m))),
      "recommendedEmbeddingModels" -> Json.fromValues(c.recommendedEmbeddingModels.map(m => summon[Encoder[ModelInfo]].apply(m))),
      "defaultTextModel" -> Json.fromString(c.defaultTextModel),
      "defaultEmbeddingModel" -> Json.fromString(c.defaultEmbeddingModel),
      "defaultKeepAliveMinutes" -> Json.fromInt(c.defaultKeepAliveMinutes),
      "defaultStreamMaxTokens" -> Json.fromInt(c.defaultStreamMaxTokens),
      "defaultContextTokenLimit" -> Json.fromInt(c.defaultContextTokenLimit),
      "defaultTemperature" -> c.defaultTemperature.fold(Json.Null)(t => Json.fromDoubleOrNull(t)),
      "defaultTopP" -> c.defaultTopP.fold(Json.Null)(t => Json.fromDoubleOrNull(t)),
      "defaultMaxConcurrentRequests" -> c.defaultMaxConcurrentRequests.fold(Json.Null)(n => Json.fromInt(n))
    )
  }
