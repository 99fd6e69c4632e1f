/*
 * Decodes a JSON secret entry that needs key and value; description may be omitted.
 */
package unnamed

import io.circe.*

final case class SetSecretRequest(
  key: String,
  value: String,
  description: Option[String] = None
)

object SetSecretRequest {
  given Decoder[SetSecretRequest] = Decoder.derived
}
