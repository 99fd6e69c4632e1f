package hefty.core.instrument

import io.circe.{Decoder, Encoder}

enum AccessMode:
  case Shared, Exclusive, Pooled, ReadWriteSplit

object AccessMode:
  /**
   * Wire names are lower snake case. Unlike InstrumentCategory, decoding is case-sensitive, so
   * "Shared" is rejected.
   */
  given Encoder[AccessMode] = Encoder[String].contramap {
    case Shared         => "shared"
    case Exclusive      => "exclusive"
    case Pooled         => "pooled"
    case ReadWriteSplit => "read_write_split"
  }
  given Decoder[AccessMode] = Decoder[String].emap {
    case "shared"           => Right(Shared)
    case "exclusive"        => Right(Exclusive)
    case "pooled"           => Right(Pooled)
    case "read_write_split" => Right(ReadWriteSplit)
    case s                  => Left(s"Invalid access mode: $s")
  }
