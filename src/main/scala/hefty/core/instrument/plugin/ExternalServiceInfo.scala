/*
 * Holds an external service's name, URL and whether it needs an API key, with circe JSON codecs
 * derived under the package's default configuration.
 */
package hefty.core.instrument.plugin

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredEncoder, ConfiguredDecoder}

case class ExternalServiceInfo(
  name: String,
  url: String,
  apiKeyRequired: Boolean
)

object ExternalServiceInfo:
  given Encoder[ExternalServiceInfo] = ConfiguredEncoder.derived[ExternalServiceInfo]
  given Decoder[ExternalServiceInfo] = ConfiguredDecoder.derived[ExternalServiceInfo]
