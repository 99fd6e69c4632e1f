package unnamed

/** What the Platform is asked to confirm about one accepted licence certificate. */
final case class LicenseCertificateSummary(fingerprint: String, serialNumber: String, level: String)
