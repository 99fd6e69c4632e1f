/*
 * Wraps the list of certificate checks decoded from a verification reply.
 */
package unnamed

case class LicenseVerificationResponse(
  certificates: List[LicenseVerificationEntry]
)
