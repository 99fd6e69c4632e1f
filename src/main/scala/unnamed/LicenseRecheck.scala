package unnamed

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

import scala.util.Try

object LicenseRecheck:
    sealed trait RecheckEvent

    case object Recheck extends RecheckEvent

    case object RecheckNow extends RecheckEvent

    case class RecheckCompleted(result: Try[LicenseLoadResult],
                                confirmation: Option[PlatformConfirmation]) extends RecheckEvent

    case class PlatformConfirmation(sent: Set[String],
                                    answer: Try[LicenseVerificationResponse])
    /**
     * Level and platform config live in shared atomic references, so they can be replaced outside
     * this State. The flags and the revoked set start cleared and change only through a new copy.
     */
    case class State(levelRef: AtomicReference[Option[CertificateLevel]],
                     clock: () => Instant,
                     loadLicenses: Instant => LicenseLoadResult,
                     platformConfigRef: AtomicReference[PlatformConfig],
                     clientFactory: PlatformConfig => PlatformClient,
                     inFlight: Boolean = false,
                     pending: Boolean = false,
                     revoked: Set[String] = Set.empty)
