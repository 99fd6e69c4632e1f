package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

/** The actions the model wants run before it answers. */
final case class Plan(actions: List[PlannedAction], confidence: Double = 0.0, responseDraft: String = "")

object Plan:
  given Decoder[Plan] = ConfiguredDecoder.derived[Plan](using Configuration.default.withDefaults)

/**
 * The outcome of one reasoning step: a plan or a final response, the step's token usage, whether the
 * reply was cut (token cap or unfinished JSON) and the provider's finish reason.
 */
final case class ReasoningDecision(
  nextPlan: Option[Plan],
  finalResponse: Option[String],
  usage: Option[TokenUsage],
  truncated: Boolean,
  finishReason: Option[String]
)

type ModelDecision = ReasoningDecision
