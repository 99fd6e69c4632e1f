/*
 * Holds one decoded certificate check: its fingerprint and whether it was reported valid.
 */
package unnamed

case class LicenseVerificationEntry(
  fingerprint: String,
  valid: Boolean
)
