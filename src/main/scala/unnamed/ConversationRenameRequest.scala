/*
 * Holds the new title for renaming a conversation; the circe encoder and decoder are derived with
 * the default configuration, so the JSON key is "title".
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

final case class ConversationRenameRequest(title: String)

object ConversationRenameRequest {
  given Encoder[ConversationRenameRequest] =
    ConfiguredEncoder.derived[ConversationRenameRequest](using Configuration.default)

  given Decoder[ConversationRenameRequest] =
    ConfiguredDecoder.derived[ConversationRenameRequest](using Configuration.default)
}
