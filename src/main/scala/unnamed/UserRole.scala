package unnamed

import io.circe.{Decoder, Encoder}

/**
 * A caller's role. OWNER and ADMIN are unrestricted; USER and GUEST go through the role-based
 * instrument filter.
 */
enum UserRole {
  case Owner, Admin, User, Guest
}

object UserRole {
  given Encoder[UserRole] = EnumCodecs.encoder

  given Decoder[UserRole] = EnumCodecs.decoder
}
