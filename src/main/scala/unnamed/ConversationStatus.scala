/*
 * Lists the three conversation states, with JSON codecs taken from the shared EnumCodecs helpers.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum ConversationStatus {
  case Active, Idle, Archived
}

object ConversationStatus {
  given Encoder[ConversationStatus] = EnumCodecs.encoder

  given Decoder[ConversationStatus] = EnumCodecs.decoder
}
