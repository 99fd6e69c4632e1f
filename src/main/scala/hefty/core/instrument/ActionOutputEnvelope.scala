package hefty.core.instrument

import io.circe.*
import io.circe.syntax.*

final case class ActionOutputEnvelope(
  stdout: String,
  stderr: String,
  attachments: List[AttachmentRef] = List.empty
)

object ActionOutputEnvelope:
  private val baseDecoder = Decoder.derived[ActionOutputEnvelope]

  // Adds an empty attachment list when the field is missing.
  private def withAttachments(obj: JsonObject): JsonObject =
    // Only attachments gets a default. stdout and stderr must be present even though
    // InstrumentResult.stdio defaults stderr to "".
    if obj.contains("attachments") then obj else obj.add("attachments", Json.arr())

  given Encoder[ActionOutputEnvelope] = Encoder.AsObject.derived[ActionOutputEnvelope]
  given Decoder[ActionOutputEnvelope] = baseDecoder.prepare { cursor =>
    cursor.withFocus(_.mapObject(withAttachments))
  }
