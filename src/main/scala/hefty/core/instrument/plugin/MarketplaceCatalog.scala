/*
 * Holds one page of marketplace plugin entries plus a total count, and decodes leniently: an
 * absent `plugins` list becomes empty and an absent `total` becomes 0.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplaceCatalog(
  plugins: List[MarketplaceCatalogEntry],
  total: Int
)

object MarketplaceCatalog:
  given Encoder[MarketplaceCatalog] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceCatalog]

  given Decoder[MarketplaceCatalog] = Decoder.instance { c =>
    for
      plugins <- c.getOrElse[List[MarketplaceCatalogEntry]]("plugins")(List.empty)
      total <- c.getOrElse[Int]("total")(0)
    yield MarketplaceCatalog(plugins, total)
  }
