package unnamed

import java.nio.file.Path
import scala.annotation.experimental

/**
 * Experimental: any code using this type must itself be marked experimental.
 */
@experimental
case class RejectedLicense(file: Path, reason: LicenseRejection)
