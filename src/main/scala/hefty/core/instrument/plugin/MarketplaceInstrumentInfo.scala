/*
 * Describes one marketplace instrument, with overrides keyed by string in `localizations`. The
 * decoder requires only `name` and fills every other absent field with an empty string, empty list
 * or empty map.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplaceInstrumentInfo(
  name: String,
  description: String,
  category: String,
  riskLevel: String,
  keywords: List[String],
  localizations: Map[String, MarketplaceInstrumentLocalization] = Map.empty
)

object MarketplaceInstrumentInfo:
  given Encoder[MarketplaceInstrumentInfo] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceInstrumentInfo]

  given Decoder[MarketplaceInstrumentInfo] = Decoder.instance { c =>
    for
      name <- c.get[String]("name")
      description <- c.getOrElse[String]("description")("")
      category <- c.getOrElse[String]("category")("")
      riskLevel <- c.getOrElse[String]("riskLevel")("")
      keywords <- c.getOrElse[List[String]]("keywords")(List.empty)
      // An absent or null `localizations` yields an empty map, but one present with entries that
      // fail to decode makes the whole instrument fail.
      localizations <- localizationsOrEmpty[MarketplaceInstrumentLocalization](c)
    yield MarketplaceInstrumentInfo(name, description, category, riskLevel, keywords, localizations)
  }
