/*
 * Holds two optional string lists, knowledgeTypes and ids, with a circe encoder and decoder
 * derived under the default configuration.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Both fields default to None, so the class can be built with no arguments.
 */
final case class KnowledgeExportRequest(
    knowledgeTypes: Option[List[String]] = None,
    ids: Option[List[String]] = None
)

object KnowledgeExportRequest:
  given Encoder[KnowledgeExportRequest] =
    ConfiguredEncoder.derived[KnowledgeExportRequest](using Configuration.default)

  given Decoder[KnowledgeExportRequest] =
    // Because both fields are Options, an absent or null key decodes to None.
    ConfiguredDecoder.derived[KnowledgeExportRequest](using Configuration.default)
