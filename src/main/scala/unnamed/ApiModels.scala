package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

case class SetInstructionsRequest(instructions: String)
object SetInstructionsRequest:
  /**
   * Only a Decoder is derived, and JSON field names follow the circe Configuration given in scope.
   */
  given Decoder[SetInstructionsRequest] = ConfiguredDecoder.derived

case class UsageStatsResponse(stats: TokenUsage, activityCount: Int)
object UsageStatsResponse:
  given Encoder[UsageStatsResponse] = ConfiguredEncoder.derived
