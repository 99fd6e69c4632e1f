/*
 * Pairs a plugin's catalog entry with the full details of each of its versions, with JSON codecs
 * that reuse the nested types' own decoders.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplacePluginDetail(
  plugin: MarketplaceCatalogEntry,
  versions: List[MarketplaceVersionDetail]
)

object MarketplacePluginDetail:
  given Encoder[MarketplacePluginDetail] = io.circe.derivation.ConfiguredEncoder.derived[MarketplacePluginDetail]

  /**
   * The plugin object is required; an absent versions list decodes as empty.
   */
  given Decoder[MarketplacePluginDetail] = Decoder.instance { c =>
    for
      plugin <- c.get[MarketplaceCatalogEntry]("plugin")
      // A single malformed version fails the whole detail rather than being skipped.
      versions <- c.getOrElse[List[MarketplaceVersionDetail]]("versions")(List.empty)
    yield MarketplacePluginDetail(plugin, versions)
  }
