package hefty.core.instrument

import com.typesafe.scalalogging.Logger
import io.circe.Json
import org.slf4j.{Logger => Slf4jLogger}

/** Failure isolation for instrument implementations.
 *
 *  Catches anything thrown by an instrument body and translates it into a
 *  structured [[InstrumentResult]] instead of letting it escape. Any
 *  `Error` (for example a `LinkageError` raised while loading a plugin's
 *  bundled libraries) is reported with the error code
 *  [[PluginSafety#LibraryInitErrorCode]] so callers can pattern-match on it.
 *
 *  Use:
 *
 *  {{{
 *    PluginSafety.guard("my-instrument-name", logger) {
 *      ... risky work that needs the plugin's bundled resources ...
 *    }
 *  }}}
 */
object PluginSafety {

  /** The `error.code` value used on the structured [[InstrumentResult]]
   *  produced by [[guard]] when an `Error` escapes the instrument. */
  val LibraryInitErrorCode: String = "LIBRARY_INIT_ERROR"

  /** Run `body`, turning anything it throws into a failure result.
   *
   *  Three outcomes:
   *
   *  - `body` returns normally           : its [[InstrumentResult]] is the return value.
   *  - `body` throws an `Error`          : we log the full exception, then
   *                                         return a failure [[InstrumentResult]]
   *                                         whose `error.code` is
   *                                         [[LibraryInitErrorCode]] and whose
   *                                         `error.message` tells the user the
   *                                         plugin's bundled libraries are
   *                                         broken and probably need a
   *                                         reinstall.
   *  - `body` throws anything else       : we log at error level, return a
   *                                         generic failure
   *                                         [[InstrumentResult]] with
   *                                         `error.code = "INTERNAL_ERROR"`.
   *
   *  No Future wrapper, no retries. Logging is skipped when `logger` is null. */
  def guard(
    name: String,
    logger: Slf4jLogger = null)(body: => InstrumentResult
  ): InstrumentResult = {

    // This is read before body runs, so durationMs on a failure covers the time up to the throw
    // plus logging. A normal result is returned unchanged, and its duration is not set here.
    val startMillis = System.currentTimeMillis()

    try {
      body
    } catch {
      // Every `Error`, including linkage failures, is reported as a
      // library-init failure; any other throwable as an internal error.
      case e: Error =>
        fatalResult(name, e, startMillis, logger)
      // This must stay after the Error case: Error is a Throwable, so matching Throwable first
      // would send every Error to INTERNAL_ERROR.
      case e: Throwable =>
        unexpectedResult(name, e, startMillis, logger)
    }
  }

  /** Overload of [[guard]] that accepts the typesafe-scalalogging
   *  [[Logger]] wrapper. Convenience for instrument implementations
   *  that already hold one. */
  def guard(
    name: String,
    logger: Logger
  )(body: => InstrumentResult): InstrumentResult =
    // A null wrapper becomes a null SLF4J logger, which the primary overload treats as no logging
    // instead of failing on underlying.
    guard(name, if (logger == null) null else logger.underlying)(body)

  /** Build the structured failure [[InstrumentResult]] for a fatal
   *  library-load error. Public so other callers can produce the same
   *  shape without duplicating it. */
  def fatalResult(name: String,
                  throwable: Throwable,
                  startMillis: Long,
                  logger: Slf4jLogger = null
                 ): InstrumentResult = {
    // A null logger skips logging. The throwable follows the three placeholder arguments, so SLF4J
    // logs it as the exception with its stack trace rather than formatting it into the text.
    Option(logger).foreach { log =>
      log.error(
        "Instrument {} hit a fatal bundled-library error ({}): {}",
        name,
        throwable.getClass.getName,
        Option(throwable.getMessage).getOrElse("(no message)"),
        throwable
      )
    }

    val elapsedMs = System.currentTimeMillis() - startMillis
    // A null getMessage becomes "(no message)", e.g. "Instrument 'x' failed to load its bundled
    // libraries: java.lang.NoClassDefFoundError: (no message). This usually ...".
    val message = (
      s"Instrument '$name' failed to load its bundled libraries: " +
      s"${throwable.getClass.getName}: " +
      Option(throwable.getMessage).getOrElse("(no message)") +
      ". " + BrokenBuildGuidance
    )

    // The same message goes to both stderr and error.message, and stdout is always empty.
    InstrumentResult.stdio(
      stdout     = "",
      stderr     = message,
      status     = InstrumentResultStatus.Error,
      error      = Some(InstrumentError(
        code    = LibraryInitErrorCode,
        message = message,
        details = Some(fatalDetails(throwable))
      )),
      durationMs = elapsedMs
    )
  }

  /** Overload of [[fatalResult]] that accepts the typesafe-scalalogging
   *  [[Logger]] wrapper. Convenience mirror of the [[guard]] overload. */
  def fatalResult(name: String,
                  throwable: Throwable,
                  startMillis: Long,
                  logger: Logger
                 ): InstrumentResult =
    fatalResult(name, throwable, startMillis, if (logger == null) null else logger.underlying)

  // -- Internals --

  /** Remediation hint appended to fatal-result messages. */
  private val BrokenBuildGuidance: String =
    "This usually means the plugin's bundled libraries are broken or " +
    "incompatible with this Hefty build; reinstalling or updating the " +
    "plugin usually fixes it."

  /** Extract a small JSON `details` map from the throwable: the class of
   *  the throwable and, if present, the class of its cause. The stack
   *  trace is not included here; only the logger receives it. */
  private def fatalDetails(throwable: Throwable): Json = {
    val builder = List.newBuilder[(String, Json)]
    // Despite the key name, "cause" holds the class of the thrown value itself, and "rootCause"
    // holds only its direct cause, not the deepest one.
    builder += ("cause" -> Json.fromString(throwable.getClass.getName))
    // A null cause leaves out the rootCause key instead of writing a null.
    Option(throwable.getCause).foreach { c =>
      builder += ("rootCause" -> Json.fromString(c.getClass.getName))
    }
    Json.obj(builder.result()*)
  }

  /** Build a generic failure [[InstrumentResult]] for any throwable other
   *  than an `Error` that escaped the instrument body. */
  private def unexpectedResult(
    name: String,
    throwable: Throwable,
    startMillis: Long,
    logger: Slf4jLogger
  ): InstrumentResult = {
    Option(logger).foreach { log =>
      log.error(
        "Instrument {} escaped an unexpected throwable ({}): {}",
        name,
        throwable.getClass.getName,
        Option(throwable.getMessage).getOrElse("(no message)"),
        throwable
      )
    }

    val elapsedMs = System.currentTimeMillis() - startMillis
    val message = (
      s"Instrument '$name' failed unexpectedly: " +
      s"${throwable.getClass.getName}: " +
      Option(throwable.getMessage).getOrElse("(no message)")
    )

    // Unlike fatal results, no details map is attached.
    InstrumentResult.stdio(
      stdout     = "",
      stderr     = message,
      status     = InstrumentResultStatus.Error,
      error      = Some(InstrumentError(
        code    = "INTERNAL_ERROR",
        message = message,
        details = None
      )),
      durationMs = elapsedMs
    )
  }
}
