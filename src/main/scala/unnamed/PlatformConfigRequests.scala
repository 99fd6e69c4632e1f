/*
 * Decodes a JSON body of platform settings in which every field is optional, so an omitted key
 * becomes None.
 */
package unnamed

import io.circe.*

final case class PlatformConfigRequest(
  enabled: Option[Boolean] = None,
  url: Option[String] = None,
  apiKey: Option[String] = None,
  syncIntervalMinutes: Option[Int] = None,
  submitErrorLogs: Option[Boolean] = None
)

object PlatformConfigRequest {
  given Decoder[PlatformConfigRequest] = Decoder.derived
}
