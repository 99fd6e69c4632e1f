/*
 * Builds LicenseCertificateSummary values and encodes them by hand as a JSON object with three
 * string fields.
 */
package unnamed

import io.circe.{Encoder, Json}

object LicenseCertificateSummaryCompanion {
  def create(fingerprint: String, serialNumber: String, level: String): LicenseCertificateSummary =
    LicenseCertificateSummary(fingerprint, serialNumber, level)

  /**
   * The keys are written literally, so renaming a case class field leaves the JSON keys unchanged.
   */
  given Encoder[LicenseCertificateSummary] = Encoder.instance { cert =>
    Json.obj(
      "fingerprint"  -> Json.fromString(cert.fingerprint),
      "serialNumber" -> Json.fromString(cert.serialNumber),
      "level"        -> Json.fromString(cert.level)
    )
  }
}
