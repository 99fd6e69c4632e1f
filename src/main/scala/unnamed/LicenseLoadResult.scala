/*
 * Holds accepted and rejected licences; highestAccepted is None when none were accepted.
 */
package unnamed

final case class LicenseLoadResult(accepted: List[VerifiedLicense], rejected: List[RejectedLicense]):
  def highestAccepted: Option[LicenseLevel] = LicenseLevel.highest(accepted.map(_.level))
