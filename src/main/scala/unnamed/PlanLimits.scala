package unnamed

import io.circe.Encoder

/** The limits of a plan. No limit is named, so it holds none. */
final case class PlanLimits()

object PlanLimits:
  given Encoder[PlanLimits] = Encoder.AsObject.derived
