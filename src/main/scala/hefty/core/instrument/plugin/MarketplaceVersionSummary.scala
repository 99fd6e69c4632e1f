/*
 * Summarizes one published plugin version as embedded in a catalog entry's latestVersion, with
 * JSON codecs. It holds the version string, minimum host version, platforms, isolation mode,
 * artifact size and checksum.
 */
package hefty.core.instrument.plugin

import io.circe.*

case class MarketplaceVersionSummary(
  version: String,
  minHeftyVersion: Option[String],
  platforms: List[String],
  isolationMode: String,
  artifactSize: Long,
  artifactSha256: String,
  changelog: Option[String],
  publishedAt: String
)

object MarketplaceVersionSummary:
  given Encoder[MarketplaceVersionSummary] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceVersionSummary]

  /**
   * Only version is required here; a missing version fails this decode and with it the enclosing
   * catalog entry.
   */
  given Decoder[MarketplaceVersionSummary] = Decoder.instance { c =>
    for
      version <- c.get[String]("version")
      minHeftyVersion <- c.get[Option[String]]("minHeftyVersion")
      // A missing platforms list means List("All"), and a missing isolation mode means
      // ClassLoaderIsolated.
      platforms <- c.getOrElse[List[String]]("platforms")(List("All"))
      isolationMode <- c.getOrElse[String]("isolationMode")("ClassLoaderIsolated")
      // An absent or null size decodes to 0L, while a non-integral or non-numeric value fails the
      // decode.
      artifactSize <- c.getOrElse[Long]("artifactSize")(0L)
      // An absent checksum decodes to an empty string, not None.
      artifactSha256 <- c.getOrElse[String]("artifactSha256")("")
      changelog <- c.get[Option[String]]("changelog")
      // An absent or null publishedAt becomes an empty string rather than None.
      publishedAt <- c.getOrElse[String]("publishedAt")("")
    yield MarketplaceVersionSummary(version, minHeftyVersion, platforms, isolationMode, artifactSize, artifactSha256, changelog, publishedAt)
  }
