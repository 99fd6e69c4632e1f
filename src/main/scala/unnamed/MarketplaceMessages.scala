/*
 * Decodes a marketplace install request made of a required plugin id and an optional version
 * string.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

object MarketplaceMessages:
  case class MarketplaceInstallRequest(
    pluginId: String,
    version: Option[String] = None
  )

  object MarketplaceInstallRequest:
    /**
     * An absent or null version decodes to None, and a missing pluginId fails decoding.
     */
    given Decoder[MarketplaceInstallRequest] =
      ConfiguredDecoder.derived[MarketplaceInstallRequest](using Configuration.default)
