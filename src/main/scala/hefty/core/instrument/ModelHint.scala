/*
 * Gives model-selection hints; Fast and Full encode as bare strings, while Specific encodes as an
 * object with a type tag and a model id.
 */
package hefty.core.instrument

import io.circe.*

/** Hints for model selection. */
enum ModelHint:
  case Fast
  case Full
  case Specific(modelId: String)

object ModelHint:
  given Encoder[ModelHint] = Encoder.instance {
    case Fast => Json.fromString("fast")
    case Full => Json.fromString("full")
    case Specific(modelId) =>
      Json.obj(
        "type" -> Json.fromString("specific"),
        "modelId" -> Json.fromString(modelId),
      )
  }

  given Decoder[ModelHint] = Decoder.instance { cursor =>
    cursor.as[String].map {
      case "fast" => Fast
      case "full" => Full
      // Any other string decodes as Full; for example, "slow" gives Full rather than an error.
      case _ => Full // default fallback
    }.orElse {
      for
        _ <- cursor.get[String]("type")
        modelId <- cursor.get[String]("modelId")
      yield Specific(modelId)
    }
  }
