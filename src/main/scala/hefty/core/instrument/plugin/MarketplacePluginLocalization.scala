/*
 * Holds optional overrides for a plugin's name and description. Each field is decoded as an
 * Option, so a missing or null field becomes None instead of a decoding error.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplacePluginLocalization(
  name: Option[String] = None,
  description: Option[String] = None
)

object MarketplacePluginLocalization:
  given Encoder[MarketplacePluginLocalization] = io.circe.derivation.ConfiguredEncoder.derived[MarketplacePluginLocalization]

  given Decoder[MarketplacePluginLocalization] = Decoder.instance { c =>
    for
      name <- c.get[Option[String]]("name")
      description <- c.get[Option[String]]("description")
    yield MarketplacePluginLocalization(name, description)
  }
