/*
 * Reads a PEM resource from the classpath, parses it and requires a single certificate, which is
 * accepted only if its SHA-256 matches the embedded hex fingerprint. The steps run as an Either
 * for-comprehension, so the first Left ends the chain and becomes the result. On success the
 * result holds the certificate paired with the expected fingerprint.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import unnamed.LicenseRootFailure._

import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.HexFormat
import scala.util.{Failure, Success, Try}

// Loads the bundled license root certificate and checks it against the
// embedded fingerprint.
object LicenseRootLoader extends LazyLogging {

  private val ResourcePath = "license/license-root.pem"
  /**
   * Compared without regard to case against the lowercase hex that sha256Hex produces.
   */
  private val embeddedFingerprint = "d05e045d99e642311e0857a5b1b8711c59c5e02fab159e6c3e04fb7e8b8be624"

  // SHA-256 over the DER-encoded certificate, as lowercase hex.
  def sha256Hex(certificate: X509Certificate): String =
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded))

  // Integrity gate, independent of where the anchor was read from.
  def verifyRoot(anchor: LicenseTrustAnchor): Either[LicenseRootFailure, X509Certificate] = {
    val hint = sha256Hex(anchor.root)
    if (hint.equalsIgnoreCase(anchor.expectedFingerprint)) Right(anchor.root)
    else Left(FingerprintMismatch(anchor.expectedFingerprint, hint))
  }

  // Reads the bundled PEM, requires exactly one certificate and runs it
  // through the fingerprint gate.
  def readLicenseRoot(): Either[LicenseRootFailure, LicenseTrustAnchor] =
    for {
      // getResourceAsStream gives null for an absent resource, and Option turns that into
      // ResourceMissing instead of a NullPointerException.
      text        <- Option(getClass.getClassLoader.getResourceAsStream(ResourcePath)) match {
                       case None => Left(ResourceMissing(ResourcePath))
                       case Some(s) => Try(readText(s)) match {
                         case Success(t) => Right(t)
                         case Failure(e) => Left(ResourceUnreadable(e))
                       }
                     }
      // Any exception from the parser becomes Unparsable, and an empty list gives
      // NotExactlyOneCertificate(0).
      certificate <- Try(parseCertificates(text)) match {
                       case Failure(e) => Left(Unparsable(e))
                       case Success(List(c)) => Right(c)
                       case Success(other) => Left(NotExactlyOneCertificate(other.size))
                     }
      anchor       = LicenseTrustAnchor(certificate, embeddedFingerprint)
      // Only a Left matters here. A pass is logged at debug level, and the result is the anchor
      // built above.
      _           <- verifyRoot(anchor) match {
                       case Right(_) =>
                         logger.debug(s"Embedded license root passed the integrity gate: sha256=$embeddedFingerprint")
                         Right(anchor)
                       case Left(e) => Left(e)
                     }
    } yield anchor

  private def parseCertificates(s: String): List[X509Certificate] = PemParser.parse(s)

  private def readText(stream: InputStream): String =
    // finally closes the stream even when reading throws, and that exception then surfaces as
    // ResourceUnreadable.
    try new String(stream.readAllBytes(), StandardCharsets.UTF_8)
    finally stream.close()

}
