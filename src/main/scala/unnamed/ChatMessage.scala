package unnamed

import io.circe.{Decoder, Encoder}

/** One turn of a conversation: role ("user", "assistant", "system") and its text. */
final case class ChatMessage(role: String, content: String)

object ChatMessage:
  given Encoder.AsObject[ChatMessage] = Encoder.AsObject.derived
  given Decoder[ChatMessage] = Decoder.derived
