/*
 * Decodes one certificate check from JSON; both fields are required, and decoding stops at the
 * first missing or mistyped one.
 */
package unnamed

import io.circe.Decoder

object LicenseVerificationEntryCompanion {
  given Decoder[LicenseVerificationEntry] = Decoder.instance { cursor =>
    for {
      fingerprint <- cursor.downField("fingerprint").as[String]
      valid       <- cursor.downField("valid").as[Boolean]
    } yield LicenseVerificationEntry(fingerprint, valid)
  }
}
