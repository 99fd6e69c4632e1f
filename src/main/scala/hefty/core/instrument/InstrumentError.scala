package hefty.core.instrument

import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}

/**
 * When details is None it encodes as an explicit null, not as a missing field.
 */
final case class InstrumentError(
  code: String,
  message: String,
  details: Option[Json]
)

object InstrumentError:
  given Encoder[InstrumentError] = Encoder.AsObject.derived
  given Decoder[InstrumentError] = Decoder.derived
