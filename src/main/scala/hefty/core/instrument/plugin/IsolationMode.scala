/*
 * Lists the ways a plugin can be isolated and converts each mode to and from a JSON string.
 */
package hefty.core.instrument.plugin

import io.circe.{Encoder, Decoder}

enum IsolationMode:
  case InProcess, ClassLoaderIsolated, External

object IsolationMode:
  /**
   * Writes the exact case name, so decoding an encoded value gives back the same mode.
   */
  given Encoder[IsolationMode] = Encoder.encodeString.contramap {
    case InProcess           => "InProcess"
    case ClassLoaderIsolated => "ClassLoaderIsolated"
    case External            => "External"
  }
  /**
   * Matching ignores case, so "inprocess" and "INPROCESS" both decode to InProcess, while an
   * unlisted string such as "Thread" fails with an Unknown isolation mode error.
   */
  given Decoder[IsolationMode] = Decoder.decodeString.emap {
    case s if s.equalsIgnoreCase("InProcess")           => Right(InProcess)
    case s if s.equalsIgnoreCase("ClassLoaderIsolated") => Right(ClassLoaderIsolated)
    case s if s.equalsIgnoreCase("Sandboxed")           =>
      // "Sandboxed" is accepted as an alias of ClassLoaderIsolated.
      Right(ClassLoaderIsolated)
    case s if s.equalsIgnoreCase("External")            => Right(External)
    case s => Left(s"Unknown isolation mode: $s")
  }
