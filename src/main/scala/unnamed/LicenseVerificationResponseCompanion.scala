/*
 * Decodes a verification reply from its certificates array, using the entry decoder for each
 * element; one bad element fails the whole decode.
 */
package unnamed

import io.circe.Decoder

object LicenseVerificationResponseCompanion {
  import LicenseVerificationEntryCompanion.given

  given Decoder[LicenseVerificationResponse] = Decoder.instance { cursor =>
    for {
      certs <- cursor.downField("certificates").as[List[LicenseVerificationEntry]]
    } yield LicenseVerificationResponse(certs)
  }
}
