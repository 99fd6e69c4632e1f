package hefty.core.instrument

import io.circe.syntax.*
import io.circe.{Decoder, Encoder}
import unnamed.EnumCodecs
import unnamed.EnumCodecs.given

enum InstrumentResultStatus:
  case Success, Error, Timeout

object InstrumentResultStatus:
  given Encoder[InstrumentResultStatus] = EnumCodecs.encoder[InstrumentResultStatus]
  /**
   * The decoder is handed every case through values. The label "result status" names the kind of
   * value being decoded.
   */
  given Decoder[InstrumentResultStatus] =
    EnumCodecs.decoder[InstrumentResultStatus](InstrumentResultStatus.values, "result status")
