/*
 * Holds an accepted license's LicenseLevel, its X.509 certificate, and a fingerprint string.
 */
package unnamed

import java.security.cert.X509Certificate

case class VerifiedLicense(level: LicenseLevel, certificate: X509Certificate, fingerprint: String)
