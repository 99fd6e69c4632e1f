/*
 * Two API message shapes: an instructions request that can only be decoded from JSON, and a
 * usage-stats response that can only be encoded.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.derivation.Configuration

case class SetInstructionsRequest(instructions: String)
object SetInstructionsRequest:
  private given Configuration = Configuration.default
  given Decoder[SetInstructionsRequest] = ConfiguredDecoder.derived

case class UsageStatsResponse(stats: TokenUsage, activityCount: Int)
object UsageStatsResponse:
  private given Configuration = Configuration.default
  /**
   * Derivation requires an Encoder[TokenUsage] in implicit scope.
   */
  given Encoder[UsageStatsResponse] = ConfiguredEncoder.derived
