/*
 * Represents the four outcomes a security check can give and turns each into a JSON object tagged
 * by a "decision" field; isAllowed is true for Allowed and Sanitized and false for Denied and
 * RequiresApproval.
 */
package hefty.core.instrument.security

import io.circe.{Encoder, Json}

sealed trait SecurityDecision:
  def isAllowed: Boolean

object SecurityDecision:
  given Encoder[SecurityDecision] = Encoder.instance {
    case Allowed => Json.obj("decision" -> Json.fromString("allowed"))
    case Denied(rule, reason) => Json.obj(
      "decision" -> Json.fromString("denied"),
      "rule" -> Json.fromString(rule),
      "reason" -> Json.fromString(reason)
    )
    // The rewritten newParams are left out of the JSON; only the list of change descriptions is
    // written.
    case Sanitized(_, changes) => Json.obj(
      "decision" -> Json.fromString("sanitized"),
      "changes" -> Json.arr(changes.map(Json.fromString)*)
    )
    // fromFloatOrNull writes null when the risk score is NaN or infinite, because JSON has no such
    // numbers.
    case RequiresApproval(prompt, risk) => Json.obj(
      "decision" -> Json.fromString("requires_approval"),
      "prompt" -> Json.fromString(prompt),
      "riskScore" -> Json.fromFloatOrNull(risk)
    )
  }

case object Allowed extends SecurityDecision:
  val isAllowed: Boolean = true

case class Denied(rule: String, reason: String) extends SecurityDecision:
  val isAllowed: Boolean = false

case class Sanitized(newParams: Json, changes: List[String]) extends SecurityDecision:
  val isAllowed: Boolean = true

case class RequiresApproval(prompt: String, riskScore: Float) extends SecurityDecision:
  val isAllowed: Boolean = false
