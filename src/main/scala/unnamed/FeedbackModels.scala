/*
 * Decodes a feedback submission from JSON; a missing or null activityId becomes None.
 */
package unnamed

case class FeedbackBody(feedbackType: String, message: String, activityId: Option[String])

object FeedbackBody {
  given io.circe.Decoder[FeedbackBody] =
    io.circe.derivation.ConfiguredDecoder.derived[FeedbackBody](using io.circe.derivation.Configuration.default)
}
