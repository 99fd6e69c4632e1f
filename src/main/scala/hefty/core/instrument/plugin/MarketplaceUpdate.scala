/*
 * Pairs an installed plugin's version with a newer catalog version and that artifact's checksum
 * and size; its companion supplies only an encoder.
 */
package hefty.core.instrument.plugin

case class MarketplaceUpdate(
  pluginId: String,
  currentVersion: String,
  availableVersion: String,
  artifactSha256: String,
  artifactSize: Long
)

object MarketplaceUpdate:
  given io.circe.Encoder[MarketplaceUpdate] = io.circe.derivation.ConfiguredEncoder.derived[MarketplaceUpdate]
