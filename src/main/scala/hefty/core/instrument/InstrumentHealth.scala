package hefty.core.instrument

import io.circe.syntax.*
import io.circe.{Encoder, Json}

enum InstrumentHealth:
  case Healthy
  case Degraded(reason: String)
  case Unavailable(reason: String)

object InstrumentHealth:
  /**
   * Healthy carries only a status field. Degraded and Unavailable also write their reason.
   */
  given Encoder[InstrumentHealth] = Encoder.instance {
    case Healthy => Json.obj("status" -> Json.fromString("healthy"))
    case Degraded(reason) => Json.obj("status" -> Json.fromString("degraded"), "reason" -> Json.fromString(reason))
    case Unavailable(reason) => Json.obj("status" -> Json.fromString("unavailable"), "reason" -> Json.fromString(reason))
  }
