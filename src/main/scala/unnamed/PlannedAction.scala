package unnamed

import io.circe.{Decoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder}

/** One action of a plan: the instrument to call, its arguments, why, and the risk the model sees in it. */
final case class PlannedAction(
  instrument: String,
  parameters: Map[String, Json] = Map.empty,
  rationale: Option[String] = None,
  riskLevel: Option[String] = None
)

object PlannedAction:
  given Decoder[PlannedAction] = ConfiguredDecoder.derived[PlannedAction](using Configuration.default.withDefaults)
