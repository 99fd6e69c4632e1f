package unnamed

import io.circe.{Decoder, Encoder}

/** Whether a user may sign in. A suspended user gets no session and loses the open ones. */
enum UserStatus {
  case Active, Suspended
}

object UserStatus {
  given Encoder[UserStatus] = EnumCodecs.encoder

  given Decoder[UserStatus] = EnumCodecs.decoder
}
