/*
 * Checks a PEM bundle of X.509 certificates against a license trust anchor and returns a
 * VerifiedLicense holding the decoded level. buildChain parses the text and drops duplicates and
 * copies of the root. It takes the certificate that issues none of the others as the license and
 * walks its issuers up to the root. It then rejects stray certificates, issuers that cannot sign
 * or that carry the level extension, anything outside its validity at now, and a license that can
 * sign, and finally decodes the critical level extension. The for comprehension stops at the first
 * LicenseRejection.
 */
package unnamed

import java.time.Instant
import scala.annotation.tailrec
import LicenseRejection.{RejectionReasons, RejectionReason}

object LicenseChainBuilder extends com.typesafe.scalalogging.LazyLogging:

  /**
   * Index of the keyCertSign bit in the boolean array from getKeyUsage.
   */
  private val KeyCertSign = 5
  /**
   * DER tag byte of an OCTET STRING.
   */
  private val OctetStringTag: Byte = 0x04

  import java.security.cert.X509Certificate
  import scala.util.{ Failure, Success, Try }

  def buildChain(pemString: String, trustAnchor: LicenseTrustAnchor, now: Instant): Either[LicenseRejection, VerifiedLicense] = for
    parsed <- parsePem(pemString)
    rootHash = LicenseRootLoader.sha256Hex(trustAnchor.root)
    // Copies of the root are removed, so the root is never a license candidate or a file issuer;
    // it is reached only through isIssuerOf(root, current).
    certs = parsed.distinctBy(LicenseRootLoader.sha256Hex).filterNot(c => LicenseRootLoader.sha256Hex(c) == rootHash)
    chain <- {
      val root = trustAnchor.root
      // For a file with intermediate A, intermediate B and a license, only the license signs no
      // other certificate, so it is the sole candidate.
      val licenseCandidates = certs.filter(c => !certs.exists(other => (other ne c) && isIssuerOf(c, other)))
      val reconstructed = licenseCandidates.map { candidate =>
        @tailrec
        def extend(acc: List[X509Certificate], remaining: List[X509Certificate], current: X509Certificate): Either[LicenseRejection, IssuerChain] =
          // Exactly one remaining certificate may issue current; the found issuer is removed from
          // remaining, so the walk always shrinks and ends.
          remaining.filter(c => isIssuerOf(c, current)) match
            case issuer :: Nil => extend(acc :+ issuer, remaining.filterNot(_ eq issuer), issuer)
            // Issuers are collected from the license upward, ending below the root.
            case Nil if isIssuerOf(root, current) => Right(IssuerChain(candidate, acc))
            case Nil =>
              Left(LicenseRejection(RejectionReasons.UntrustedRoot,
                s"""certificate "${current.getSubjectX500Principal.getName}" is issued by neither a certificate of the file nor the license root"""))
            case several =>
              Left(LicenseRejection(RejectionReasons.Malformed,
                s"""${several.size} certificates of the file issue "${current.getSubjectX500Principal.getName}""""))
        extend(Nil, certs.filterNot(_ eq candidate), candidate)
      }
      // A single candidate returns its own result, keeping its specific error; otherwise exactly
      // one successful chain must exist, and zero candidates or several successes give
      // NoUniqueLicenseCertificate.
      reconstructed match
        case single :: Nil => single
        case _ => reconstructed.collect { case Right(c) => c } match
          case single :: Nil => Right(single)
          case _ => Left(LicenseRejection(RejectionReasons.NoUniqueLicenseCertificate,
            s"""found ${licenseCandidates.size} candidates for the license certificate, expected exactly one"""))
    }
    _ <- {
      val chainCerts = chain.license :: chain.issuers
      val outside = certs.filterNot(chainCerts.contains)
      Either.cond(outside.isEmpty, (), {
        val quoted = outside.map(c => s""""${c.getSubjectX500Principal.getName}"""")
        LicenseRejection(RejectionReasons.UnexpectedCertificate, s"certificates outside the license chain: ${quoted.mkString(", ")}")
      })
    }
    // Every issuer must be a CA; a missing key usage extension is accepted, but a present one must
    // assert keyCertSign.
    _ <- (chain.issuers.filterNot(c => isCa(c) && (c.getKeyUsage == null || hasKeyCertSign(c))) match
      case Nil => Right(())
      case bad :: _ => Left(LicenseRejection(RejectionReasons.IssuerNotCa,
        s"""issuer "${bad.getSubjectX500Principal.getName}" cannot sign certificates: ${if !isCa(bad) then "it is not a CA" else "its key usage does not assert keyCertSign"}""")): Either[LicenseRejection, Unit])
    // An issuer carrying the level extension, critical or not, is a license used as an issuer and
    // is rejected.
    _ <- (chain.issuers.find { c =>
      val oid = LicenseLevels.getExtensionOid
      hasExtension(c.getCriticalExtensionOIDs, oid) || hasExtension(c.getNonCriticalExtensionOIDs, oid)
    } match
      case None => Right(())
      case Some(c) => Left(LicenseRejection(RejectionReasons.LicenseIsCa,
        s"""license certificate "${c.getSubjectX500Principal.getName}" issues another certificate: a license is the final certificate of its chain""")): Either[LicenseRejection, Unit])
    // Checked in order root, license, then issuers from the license upward; the first failing
    // certificate decides the error, and None becomes Right(()). A now equal to notBefore or
    // notAfter passes.
    _ <- (("root", trustAnchor.root) :: ("license", chain.license) :: chain.issuers.map(("issuer", _))).collectFirst {
      case (label, c) if now.isBefore(c.getNotBefore.toInstant) =>
        validityError(RejectionReasons.NotYetValid, label, c, now)
      case (label, c) if now.isAfter(c.getNotAfter.toInstant) =>
        validityError(RejectionReasons.Expired, label, c, now)
    }.toLeft(())
    license = chain.license
    _ <- Either.cond(!isCa(license) && !hasKeyCertSign(license), (), {
      LicenseRejection(RejectionReasons.LicenseIsCa,
        s"""license certificate "${license.getSubjectX500Principal.getName}" can sign certificates""")
    })
    level <- {
      val oid = LicenseLevels.getExtensionOid
      if hasExtension(license.getCriticalExtensionOIDs, oid) then
        // the extension value is a DER OCTET STRING with a short-form length wrapping the level
        val derOctets = Option(license.getExtensionValue(oid)).filter(_.length >= 2).flatMap { v =>
          // For bytes 04 03 x y z the length 3 equals 5 minus 2, so x y z are decoded; long-form
          // lengths of 0x80 or more are rejected.
          val contentLength = v(1) & 0xFF
          if v(0) == OctetStringTag && contentLength < 0x80 && contentLength == v.length - 2 then Some(v.drop(2)) else None
        }
        derOctets.flatMap(LicenseLevels.decodeLevel) match
          case Some(level) => Right(level)
          case None =>
            Left(LicenseRejection(RejectionReasons.InvalidLevel,
              s"""level extension of "${license.getSubjectX500Principal.getName}" is not exactly one DER UTF8String naming a level"""))
      else if hasExtension(license.getNonCriticalExtensionOIDs, oid) then
        // The extension is present but not critical, which is refused.
        Left(LicenseRejection(RejectionReasons.LevelNotCritical,
          s"""level extension of "${license.getSubjectX500Principal.getName}" is not critical"""))
      else
        Left(LicenseRejection(RejectionReasons.MissingLevel,
          s"""license certificate "${license.getSubjectX500Principal.getName}" carries no level"""))
    }
  yield VerifiedLicense(level, license, LicenseRootLoader.sha256Hex(license))

  private def parsePem(pemString: String): Either[LicenseRejection, List[X509Certificate]] =
    def parsePemCertificates(s: String): List[X509Certificate] = PemParser.parse(s)
    // Exceptions from PemParser become Malformed; an empty result is NoCertificate for blank text
    // and Malformed otherwise.
    Try(parsePemCertificates(pemString)) match
      case Failure(e) => Left(LicenseRejection(RejectionReasons.Malformed, s"PEM text could not be parsed: ${messageOf(e)}"))
      case Success(Nil) =>
        Left(if pemString.isBlank then LicenseRejection(RejectionReasons.NoCertificate, "the text is blank")
             else LicenseRejection(RejectionReasons.Malformed, "the text holds no PEM certificate"))
      case Success(parsed) => Right(parsed)

  /** Whether the OID set is present and contains the given OID. */
  private def hasExtension(oids: java.util.Set[String], oid: String): Boolean =
    oids != null && oids.contains(oid)

  private def messageOf(e: Throwable): String = Option(e.getMessage).getOrElse(e.toString)

  private def subjectName(cert: X509Certificate): String = cert.getSubjectX500Principal.getName

  /** Certificate A signed certificate B: the subject of A must be the issuer of B, and B's signature must verify with A's key. */
  private def isIssuerOf(issuer: X509Certificate, subject: X509Certificate): Boolean =
    // The name check runs first so verify runs only on matching names; any exception from verify
    // counts as not issued.
    issuer.getSubjectX500Principal == subject.getIssuerX500Principal &&
      Try(subject.verify(issuer.getPublicKey)).isSuccess

  /**
   * getBasicConstraints is -1 for a non-CA and the path length constraint otherwise.
   */
  private def isCa(cert: X509Certificate): Boolean = cert.getBasicConstraints >= 0

  private def hasKeyCertSign(cert: X509Certificate): Boolean =
    val usage = cert.getKeyUsage
    // The length check guards key usage arrays too short to hold bit 5.
    usage != null && usage.length > KeyCertSign && usage(KeyCertSign)

  private def validityError(reason: RejectionReason, role: String, cert: X509Certificate, now: Instant): LicenseRejection =
    // Shows the validity window next to now, naming the certificate by role and subject.
    LicenseRejection(reason,
      s"""$role certificate "${subjectName(cert)}" is valid from ${cert.getNotBefore.toInstant} to ${cert.getNotAfter.toInstant}, not at $now""")
