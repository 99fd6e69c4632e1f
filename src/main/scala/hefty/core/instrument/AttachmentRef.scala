package hefty.core.instrument

import io.circe.syntax.*
import io.circe.{Decoder, Encoder}

/**
 * All four fields are required when decoding, so a missing one fails.
 */
final case class AttachmentRef(
  ref: String,
  mediaType: String,
  fileName: String,
  sizeBytes: Long
)

object AttachmentRef:
  given Encoder[AttachmentRef] = Encoder.AsObject.derived
  given Decoder[AttachmentRef] = Decoder.derived
