/*
 * Holds optional overrides for an instrument's name, description and keywords. The decoder reads
 * each field as an Option, so a missing or null field becomes None rather than failing the decode.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplaceInstrumentLocalization(
  name: Option[String] = None,
  description: Option[String] = None,
  keywords: Option[List[String]] = None
)

object MarketplaceInstrumentLocalization:
  given Encoder[MarketplaceInstrumentLocalization] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceInstrumentLocalization]

  given Decoder[MarketplaceInstrumentLocalization] = Decoder.instance { c =>
    for
      name <- c.get[Option[String]]("name")
      description <- c.get[Option[String]]("description")
      keywords <- c.get[Option[List[String]]]("keywords")
    yield MarketplaceInstrumentLocalization(name, description, keywords)
  }
