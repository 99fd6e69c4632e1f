/*
 * Records where an instrument comes from and maps each origin to a JSON object with a "type" tag.
 * A dynamic origin nests its source's own tagged object under "source". Decoding reads the tag and
 * then only the fields that case needs.
 */
package hefty.core.instrument

import io.circe.*

/** Origin of an instrument - where it comes from. */
enum InstrumentOrigin:
  case Internal
  case Plugin(pluginId: String)
  case Dynamic(source: DynamicSource)
  case PlatformService(serviceLabel: String)

object InstrumentOrigin:
  given Encoder[InstrumentOrigin] = Encoder.instance {
    case Internal =>
      Json.obj("type" -> Json.fromString("internal"))
    case Plugin(pluginId) =>
      Json.obj(
        "type" -> Json.fromString("plugin"),
        "pluginId" -> Json.fromString(pluginId),
      )
    case Dynamic(source) =>
      Json.obj(
        "type" -> Json.fromString("dynamic"),
        "source" -> Encoder[DynamicSource].apply(source),
      )
    case PlatformService(label) =>
      Json.obj(
        "type" -> Json.fromString("platform_service"),
        "serviceLabel" -> Json.fromString(label),
      )
  }

  given Decoder[InstrumentOrigin] = Decoder.instance { cursor =>
    cursor.get[String]("type").flatMap {
      // Internal carries no data, so its object holds only the tag and nothing else is read.
      case "internal" => Right(Internal)
      case "plugin" =>
        cursor.get[String]("pluginId").map(Plugin(_))
      case "dynamic" =>
        // Uses the DynamicSource decoder, so a fault inside the nested object, such as an unknown
        // source tag, fails the whole origin.
        cursor.get[DynamicSource]("source").map(Dynamic(_))
      case "platform_service" =>
        cursor.get[String]("serviceLabel").map(PlatformService(_))
      case other =>
        Left(DecodingFailure(s"Unknown origin type: $other", cursor.history))
    }
  }
