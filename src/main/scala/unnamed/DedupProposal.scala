/*
 * Wraps a list of duplicate clusters as one proposal and derives its circe JSON codecs.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Each cluster is coded through the DuplicateCluster givens, reached via the alias.
 */
case class DedupProposal(clusters: List[DedupCluster])

object DedupProposal {
  given Encoder[DedupProposal] = ConfiguredEncoder.derived[DedupProposal](using Configuration.default)

  given Decoder[DedupProposal] = ConfiguredDecoder.derived[DedupProposal](using Configuration.default)
}
