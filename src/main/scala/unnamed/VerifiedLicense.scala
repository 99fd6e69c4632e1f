package unnamed

import scala.annotation.experimental
import java.security.cert.X509Certificate

/**
 * Experimental like RejectedLicense, so users must also be marked experimental.
 */
@experimental
case class VerifiedLicense(level: LicenseLevel, certificate: X509Certificate, fingerprint: String)
