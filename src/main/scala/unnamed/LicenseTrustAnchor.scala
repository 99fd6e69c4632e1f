/*
 * Pairs a root certificate with the hex SHA-256 fingerprint it must match.
 */
package unnamed

import java.security.cert.X509Certificate

final case class LicenseTrustAnchor(root: X509Certificate, expectedFingerprint: String)
