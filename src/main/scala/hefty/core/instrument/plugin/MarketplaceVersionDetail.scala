/*
 * Gives the full record of one published plugin version: owning plugin, compatibility, platforms,
 * dependencies, isolation mode, artifact size and checksum, and changelog. It comes with JSON
 * codecs. It is the richer counterpart of MarketplaceVersionSummary, and its decoder mirrors that
 * one's defaults.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplaceVersionDetail(
  id: String,
  pluginId: String,
  version: String,
  minHeftyVersion: Option[String],
  platforms: List[String],
  dependencies: List[String],
  isolationMode: String,
  artifactSize: Long,
  artifactSha256: String,
  changelog: Option[String],
  publishedAt: String
)

object MarketplaceVersionDetail:
  given Encoder[MarketplaceVersionDetail] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceVersionDetail]

  /**
   * Same defaults as MarketplaceVersionSummary: platforms List("All"), ClassLoaderIsolated, size
   * 0, empty checksum. Additionally id and pluginId are required and dependencies default to
   * empty.
   */
  given Decoder[MarketplaceVersionDetail] = Decoder.instance { c =>
    for
      id <- c.get[String]("id")
      pluginId <- c.get[String]("pluginId")
      version <- c.get[String]("version")
      minHeftyVersion <- c.get[Option[String]]("minHeftyVersion")
      platforms <- c.getOrElse[List[String]]("platforms")(List("All"))
      dependencies <- c.getOrElse[List[String]]("dependencies")(List.empty)
      isolationMode <- c.getOrElse[String]("isolationMode")("ClassLoaderIsolated")
      // The size is a Long, so sizes past Int range still decode; a missing size reads as 0, which
      // looks the same as an empty artifact.
      artifactSize <- c.getOrElse[Long]("artifactSize")(0L)
      artifactSha256 <- c.getOrElse[String]("artifactSha256")("")
      changelog <- c.get[Option[String]]("changelog")
      // An absent or null publishedAt becomes an empty string; the value is kept as text and is
      // never parsed as a timestamp.
      publishedAt <- c.getOrElse[String]("publishedAt")("")
    yield MarketplaceVersionDetail(id, pluginId, version, minHeftyVersion, platforms, dependencies, isolationMode, artifactSize, artifactSha256, changelog, publishedAt)
  }
