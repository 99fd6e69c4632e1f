/*
 * Describes one plugin as it appears in the marketplace catalog, along with its JSON codecs. An
 * entry carries its latest version summary, its instruments, an optional external service and its
 * localizations. The decoder fills most absent fields with defaults so that sparse payloads still
 * decode. The encoder writes every field back out.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplaceCatalogEntry(
  pluginId: String,
  name: String,
  description: String,
  author: String,
  category: String,
  iconUrl: Option[String],
  repository: Option[String],
  latestVersion: Option[MarketplaceVersionSummary],
  instruments: List[MarketplaceInstrumentInfo],
  installCount: Int,
  externalService: Option[MarketplaceExternalServiceInfo],
  availableForPlans: Option[List[String]] = None,
  localizations: Map[String, MarketplacePluginLocalization] = Map.empty,
  installed: Boolean = false,
  installedVersion: Option[String] = None
)

object MarketplaceCatalogEntry:
  /**
   * The derived encoder writes every field, so a decoded entry re-encodes with its filled-in
   * defaults; for example, an absent category comes back out as "general".
   */
  given Encoder[MarketplaceCatalogEntry] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceCatalogEntry]

  /**
   * Only pluginId and name are required. A failure here or in any nested value fails the entry,
   * and with it the whole catalog decode. Category defaults to "general", installCount to 0,
   * installed to false.
   */
  given Decoder[MarketplaceCatalogEntry] = Decoder.instance { c =>
    // Fields decode in this order, and the for over Decoder.Result stops at the first failure, so
    // the error names the earliest bad field; a missing name is reported even if installCount is
    // also malformed.
    for
      pluginId <- c.get[String]("pluginId")
      name <- c.get[String]("name")
      description <- c.getOrElse[String]("description")("")
      author <- c.getOrElse[String]("author")("")
      category <- c.getOrElse[String]("category")("general")
      // Absent or null iconUrl, repository and latestVersion decode to None, but a value of the
      // wrong type still fails.
      iconUrl <- c.get[Option[String]]("iconUrl")
      repository <- c.get[Option[String]]("repository")
      latestVersion <- c.get[Option[MarketplaceVersionSummary]]("latestVersion")
      instruments <- c.getOrElse[List[MarketplaceInstrumentInfo]]("instruments")(List.empty)
      installCount <- c.getOrElse[Int]("installCount")(0)
      externalService <- c.get[Option[MarketplaceExternalServiceInfo]]("externalService")
      availableForPlans <- c.get[Option[List[String]]]("availableForPlans")
      localizations <- localizationsOrEmpty[MarketplacePluginLocalization](c)
      installed <- c.getOrElse[Boolean]("installed")(false)
      installedVersion <- c.get[Option[String]]("installedVersion")
    yield MarketplaceCatalogEntry(
      pluginId, name, description, author, category, iconUrl, repository,
      latestVersion, instruments, installCount, externalService, availableForPlans, localizations,
      installed, installedVersion
    )
  }
