package unnamed

import io.circe.Encoder

/** The limits of a plan. The first commit names no limit, so it holds none. */
final case class PlanLimits()

object PlanLimits:
  given Encoder[PlanLimits] = Encoder.AsObject.derived
