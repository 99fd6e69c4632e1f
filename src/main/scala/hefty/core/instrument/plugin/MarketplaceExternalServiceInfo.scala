/*
 * Holds the name, URL and API-key flag of the external service attached to a marketplace plugin,
 * with its JSON codecs.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplaceExternalServiceInfo(
  name: String,
  url: String,
  apiKeyRequired: Boolean
)

object MarketplaceExternalServiceInfo:
  given Encoder[MarketplaceExternalServiceInfo] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceExternalServiceInfo]

  /**
   * A missing name or url fails this decode, and that in turn fails the enclosing catalog entry.
   */
  given Decoder[MarketplaceExternalServiceInfo] = Decoder.instance { c =>
    for
      name <- c.get[String]("name")
      url <- c.get[String]("url")
      // An absent or null flag means no API key is required.
      apiKeyRequired <- c.getOrElse[Boolean]("apiKeyRequired")(false)
    yield MarketplaceExternalServiceInfo(name, url, apiKeyRequired)
  }
