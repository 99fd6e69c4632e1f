/*
 * Describes a plan by slug, name and limits, with a derived JSON object encoder.
 */
package unnamed

case class PlanInfo(
  slug: String,
  name: String,
  limits: PlanLimits
)

object PlanInfo:
  /**
   * Derivation needs an Encoder for PlanLimits to be found implicitly at this point.
   */
  given io.circe.Encoder[PlanInfo] = io.circe.Encoder.AsObject.derived
