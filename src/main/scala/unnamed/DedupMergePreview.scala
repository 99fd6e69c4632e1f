/*
 * Holds a preview of a merged entry: a name and description plus the keywords, trigger conditions,
 * indicators, aliases and statements it would add, with circe JSON codecs.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class DedupMergePreview(name: String,
                             description: String,
                             addedKeywords: List[String],
                             addedTriggerConditions: List[String],
                             addedIndicators: List[String],
                             addedAliases: List[String],
                             addedStatements: List[String])

object DedupMergePreview {
  /**
   * Configuration.default keeps JSON keys identical to the field names, so encoder and decoder
   * agree on keys such as addedKeywords.
   */
  given Encoder[DedupMergePreview] = ConfiguredEncoder.derived[DedupMergePreview](using Configuration.default)

  given Decoder[DedupMergePreview] = ConfiguredDecoder.derived[DedupMergePreview](using Configuration.default)
}
