package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Locale
import scala.jdk.CollectionConverters.*
import scala.util.Failure
import scala.util.Success
import scala.util.Try

/** Reads every `.crt` certificate found in a `license` folder, validates each one against the given
  * [[LicenseTrustAnchor]], and keeps accepted and rejected certificates separately.
  *
  * A missing or unlistable folder yields an empty result instead of an error.
  */
object LicenseLoader extends LazyLogging:

  /** Name of the folder, under the root, holding the certificates. */
  private val FolderName = "license"

  /**
   * Compared against the lower-cased file name, so ".CRT" also matches.
   */
  private val Extension = ".crt"

  private val NoLicenses = LicenseLoadResult(Nil, Nil)

  /** Loads and validates every certificate of `root/license`.
    *
    * A missing folder or one that cannot be listed gives an empty result; a file that cannot be read
    * becomes a [[LicenseRejection]]. `now` is passed on to the validation of each certificate.
    */
  def loadLicenses(root: Path, trustAnchor: LicenseTrustAnchor, now: Instant): LicenseLoadResult =
    val licenseDir = root.resolve(FolderName)

    // Also false when the path does not exist, so a missing folder is not an error.
    if !Files.isDirectory(licenseDir) then
      logger.debug("License folder {} is missing or is not a directory: no certificate to load", licenseDir)
      NoLicenses
    else
      // A listing failure yields no result at all, not rejections per file.
      Try(listFiles(licenseDir)) match
        case Failure(cause) =>
          logger.warn(
            "License folder {} could not be listed, no certificate loaded: {}",
            licenseDir,
            describeError(cause)
          )
          NoLicenses

        case Success(files) =>
          // Each result stays paired with its file so rejections can name it; order follows the
          // sorted listing.
          val results = files.map(file => file -> loadOne(file, trustAnchor, now))

          results.foreach:
            case (file, Right(license)) =>
              logger.debug("License certificate accepted: {} — level={}", file, license.level)
            case (file, Left(rejection)) =>
              logger.warn("License certificate rejected: {} — {}", file, rejection.describe)

          val result = LicenseLoadResult(
            accepted = results.collect { case (_, Right(license)) => license },
            rejected = results.collect { case (file, Left(rejection)) => RejectedLicense(file, rejection) }
          )

          logger.debug(
            "License folder {} loaded: accepted={}, rejected={}, level={}",
            licenseDir,
            result.accepted.size,
            result.rejected.size,
            result.highestAccepted
          )

          result

  /** Lists the regular files directly in `path` whose name ends with [[Extension]] (ignoring case),
    * sorted by name. The caller wraps this in `Try`.
    */
  private def listFiles(path: Path): List[Path] =
    // The stream holds an open directory handle; toList consumes it before the finally closes it.
    val stream = Files.list(path)
    try
      stream
        .iterator()
        .asScala
        .filter: file =>
          // Locale.ROOT keeps the lower-casing independent of the default locale; directories
          // named "*.crt" are skipped.
          Files.isRegularFile(file) && file.getFileName.toString.toLowerCase(Locale.ROOT).endsWith(Extension)
        .toList
        .sortBy(_.getFileName.toString)
    finally stream.close()

  /** Validates a single file, folding a read error into a rejection instead of an exception. */
  private def loadOne(path: Path, trustAnchor: LicenseTrustAnchor, now: Instant): Either[LicenseRejection, ActiveLicense] =
    // Any read error, including bytes that are not valid UTF-8, becomes a Malformed rejection.
    Try(Files.readString(path, StandardCharsets.UTF_8)) match
      case Failure(cause) =>
        Left(LicenseRejection(LicenseRejection.RejectionReasons.Malformed, s"file could not be read: ${describeError(cause)}"))

      case Success(text) =>
        LicenseChainBuilder.buildChain(text, trustAnchor, now)

  /** Short summary of a failure: the exception's simple class name and its message, if any. */
  private def describeError(e: Throwable): String =
    // With no message only the class name is kept, e.g. "AccessDeniedException".
    e.getClass.getSimpleName + Option(e.getMessage).map(": " + _).getOrElse("")
