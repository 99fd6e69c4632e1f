/*
 * Each way that loading the license root can fail is a case of a sealed trait, and each case
 * builds its own readable message. The loader returns these cases inside Left values instead of
 * throwing.
 */
package unnamed

sealed trait LicenseRootFailure {
  def message: String
}

object LicenseRootFailure {

  /**
   * Falls back to toString when the throwable's message is null, so a cause with no message still
   * shows its class instead of the word null.
   */
  def messageOf(e: Throwable): String = Option(e.getMessage).getOrElse(e.toString)

  final case class ResourceMissing(path: String) extends LicenseRootFailure {
    def message: String = s"license root resource $path is missing from the classpath"
  }

  final case class ResourceUnreadable(cause: Throwable) extends LicenseRootFailure {
    def message: String = s"license root resource could not be read: ${messageOf(cause)}"
  }

  final case class NotExactlyOneCertificate(count: Int) extends LicenseRootFailure {
    def message: String = s"license root must hold exactly one certificate, found $count"
  }

  final case class Unparsable(cause: Throwable) extends LicenseRootFailure {
    def message: String = s"license root certificate could not be parsed: ${messageOf(cause)}"
  }

  final case class FingerprintMismatch(expected: String, actual: String) extends LicenseRootFailure {
    def message: String = s"license root fingerprint mismatch: expected $expected, actual $actual"
  }

}
