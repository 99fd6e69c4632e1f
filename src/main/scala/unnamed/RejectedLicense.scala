/*
 * Records a license file that was turned down, paired with the LicenseRejection explaining why.
 */
package unnamed

import java.nio.file.Path

case class RejectedLicense(file: Path, reason: LicenseRejection)
