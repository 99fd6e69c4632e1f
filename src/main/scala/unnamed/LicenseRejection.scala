/*
 * Names the reasons a license certificate can be rejected and pairs one with free-text detail,
 * which describe renders as one line.
 */
package unnamed

object LicenseRejection:
    enum Reason:
        case Malformed
        case NoCertificate
        case NoUniqueLicenseCertificate

        case UntrustedRoot
        case UnexpectedCertificate
        case IssuerNotCa
        case LicenseIsCa

        case NotYetValid
        case Expired
        case MissingLevel
        case LevelNotCritical
        case InvalidLevel

    /**
     * Aliases, so callers may write RejectionReasons.Expired and the type RejectionReason.
     */
    val RejectionReasons: Reason.type = Reason
    type RejectionReason = Reason

final case class LicenseRejection(reason: LicenseRejection.Reason,
                                  detail: String):
    /**
     * Every reason takes the one branch: Expired with detail "x" gives "Expired: x".
     */
    def describe: String = reason match
        case other => s"$other: $detail"
