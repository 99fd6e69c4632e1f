/*
 * Pairs a licence certificate with its issuer certificates, readable only inside the package.
 */
package unnamed

import java.security.cert.X509Certificate

object LicenseModel:
  final case class IssuerChain(private[unnamed] val license: X509Certificate, private[unnamed] val issuers: List[X509Certificate])
