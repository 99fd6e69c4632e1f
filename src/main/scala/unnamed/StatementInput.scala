/*
 * Decodes a predicate and value pair from JSON with circe's derived decoder, using the default
 * configuration.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder

case class StatementInput(predicate: String, value: String)

object StatementInput:
  given Decoder[StatementInput] = ConfiguredDecoder.derived[StatementInput](using Configuration.default)
