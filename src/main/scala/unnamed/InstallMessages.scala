/*
 * Defines a JSON-decodable request that carries a single jar path.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

object InstallMessages:
  case class InstallRequest(jarPath: String)

  object InstallRequest:
    /**
     * A missing or non-string jarPath makes decoding fail.
     */
    given Decoder[InstallRequest] =
      ConfiguredDecoder.derived[InstallRequest](using Configuration.default)
