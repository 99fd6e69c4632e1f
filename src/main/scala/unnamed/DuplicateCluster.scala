/*
 * Describes a group of similar entries by ids, names, knowledge type and similarity score, with
 * circe codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}

case class DuplicateCluster(
  ids: List[String],
  names: List[String],
  knowledgeType: String,
  similarityScore: Float
)

object DuplicateCluster:
  given Encoder.AsObject[DuplicateCluster] = Encoder.AsObject.derived
  given Decoder[DuplicateCluster] = Decoder.derived

/**
 * Pairing the alias with this val lets DedupCluster(...) build values too.
 */
type DedupCluster = DuplicateCluster
val DedupCluster: DuplicateCluster.type = DuplicateCluster
