package hefty.core.instrument

import io.circe.{Decoder, Encoder}

enum InstrumentCategory:
  case Shell, Filesystem, Process, Network, Application, Browser, InputCapture, Clipboard, System

object InstrumentCategory:
  /**
   * Matching ignores case and uses snake case for input_capture; an unknown name gives None rather
   * than failing.
   */
  def fromString(s: String): Option[InstrumentCategory] = s.toLowerCase match
    case "shell"         => Some(Shell)
    case "filesystem"    => Some(Filesystem)
    case "process"       => Some(Process)
    case "network"       => Some(Network)
    case "application"   => Some(Application)
    case "browser"       => Some(Browser)
    case "input_capture" => Some(InputCapture)
    case "clipboard"     => Some(Clipboard)
    case "system"        => Some(System)
    case _               => None

  def asString(category: InstrumentCategory): String = category match
    case InstrumentCategory.Shell        => "shell"
    case InstrumentCategory.Filesystem   => "filesystem"
    case InstrumentCategory.Process      => "process"
    case InstrumentCategory.Network      => "network"
    case InstrumentCategory.Application  => "application"
    case InstrumentCategory.Browser      => "browser"
    case InstrumentCategory.InputCapture => "input_capture"
    case InstrumentCategory.Clipboard    => "clipboard"
    case InstrumentCategory.System       => "system"

  /**
   * Encoding goes through asString, so the wire form is always one that fromString accepts back.
   */
  given Encoder[InstrumentCategory] = Encoder[String].contramap(asString)
  given Decoder[InstrumentCategory] =
    // A failed decode puts the rejected text into the error message.
    Decoder[String].emap(s => fromString(s).toRight(s"Invalid instrument category: $s"))
