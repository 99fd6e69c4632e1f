/*
 * Defines JSON request bodies naming a text model or a cognition backend connection, each with a
 * circe decoder derived under the default, unrenamed field configuration.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder}

object ModelRequests {
  case class TextModelRequest(
    model: String
  )

  object TextModelRequest {
    given Decoder[TextModelRequest] =
      ConfiguredDecoder.derived(using Configuration.default)
  }

  case class CognitionConnectionRequest(
    backend: String,
    baseUrl: String,
    apiKey: Option[String] = None
  )

  object CognitionConnectionRequest {
    given Decoder[CognitionConnectionRequest] =
      ConfiguredDecoder.derived[CognitionConnectionRequest](using Configuration.default)
  }

}
