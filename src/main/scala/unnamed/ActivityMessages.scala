/*
 * Defines the events an activity emits and how they become JSON. Every event carries activityId
 * and conversationId; ActivityManager uses the id to route it. `toJson` encodes any event with a
 * "type" field naming its class, and that string is what goes on the event stream. ActivityError
 * pairs an ErrorCode string with a message, and ErrorCode holds the shared code strings.
 */
package unnamed

import io.circe.{Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.syntax.*

/** Events of a running activity, sent to whoever started it and on to the user's event stream. */
sealed trait ActivityMessage:
  def activityId: String
  def conversationId: String

/**
 * progress defaults to 0 and input to None.
 */
final case class ActivityStatusChanged(activityId: String, conversationId: String, status: ActivityStatus,
                                       progress: Int = 0, input: Option[String] = None) extends ActivityMessage

final case class ActivityStopped(activityId: String, conversationId: String, reason: String) extends ActivityMessage

final case class CueAck(activityId: String, conversationId: String, cue: String) extends ActivityMessage

final case class ActivityContextReady(activityId: String, conversationId: String, enrichment: Option[Enrichment],
                                      historyJson: Option[String], history: Option[List[ChatMessage]]) extends ActivityMessage

final case class ActivityFailed(activityId: String, conversationId: String, status: ActivityStatus,
                                partialResult: Option[String], error: ActivityError) extends ActivityMessage

/**
 * `phase` and `loop` record where in the run the cues were added.
 */
final case class CuesInjected(activityId: String, conversationId: String, cues: List[String], phase: String, loop: Int)
  extends ActivityMessage

/** A piece of streamed text; `label` is "loop-N" for the response, "thinking-N" for thinking. */
final case class ProgressMessage(activityId: String, conversationId: String, text: String, progress: Float, label: String)
  extends ActivityMessage

object ProgressMessage:
  /**
   * Same as the case class constructor; it adds nothing.
   */
  def create(activityId: String, conversationId: String, text: String, progress: Float, label: String): ProgressMessage =
    ProgressMessage(activityId, conversationId, text, progress, label)

final case class PlanProposed(activityId: String, conversationId: String, actions: List[PlannedActionSummary],
                              confidence: Double, draft: Option[String], phase: String) extends ActivityMessage

/** The final answer of a finished activity. */
final case class ActivityResponse(activityId: String, conversationId: String, response: String,
                                  usageStats: Option[TokenUsage], truncated: Boolean, finishReason: Option[String])
  extends ActivityMessage

/**
 * The constructor does not check `code`; the helpers below fill it from ErrorCode.
 */
final case class ActivityError(code: String, message: String)

object ActivityError:
  /**
   * Configuration.default keeps the field names as they are ("code", "message").
   */
  given Encoder[ActivityError] = ConfiguredEncoder.derived(using Configuration.default)

  def timeout(message: String): ActivityError = ActivityError(ErrorCode.Timeout, message)
  def llmUnavailable(message: String): ActivityError = ActivityError(ErrorCode.LlmUnavailable, message)

object ErrorCode:
  val RateLimit = "RATE_LIMIT"
  val Timeout = "TIMEOUT"
  val CircuitBreaker = "CIRCUIT_BREAKER"
  val LlmUnavailable = "LLM_UNAVAILABLE"
  val ResponseTruncated = "RESPONSE_TRUNCATED"

object ActivityMessage:
  /** The JSON of an event: its fields and "type", the event's class name (e.g. "PlanProposed"). */
  given Encoder[ActivityMessage] = ConfiguredEncoder.derived(using Configuration.default.withDiscriminator("type"))

  /**
   * The parameter's static type is ActivityMessage, so asJson uses the trait's encoder and the
   * "type" field is always present.
   */
  def toJson(message: ActivityMessage): Json = message.asJson
