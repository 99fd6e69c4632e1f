package hefty.core.instrument

import io.circe.{Decoder, Encoder}
import unnamed.EnumCodecs
import unnamed.EnumCodecs.given

enum Platform:
  case All, Linux, MacOS, Windows

object Platform:
  given Encoder[Platform] = EnumCodecs.encoder[Platform]
  given Decoder[Platform] = EnumCodecs.decoder[Platform](Platform.values, "platform")

  // Detects the host platform from the "os.name" system property; unknown systems map to All.
  def current: Platform =
    // Checks run in order, so a name containing both "mac" and "win" maps to MacOS.
    System.getProperty("os.name").toLowerCase match
      case s if s.contains("linux") => Linux
      case s if s.contains("mac")   => MacOS
      case s if s.contains("win")   => Windows
      case _                        => All
