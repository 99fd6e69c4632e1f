/*
 * Describes where a dynamic instrument comes from and maps each kind to and from a JSON object
 * tagged by a "type" field. The encoder writes the tag plus the case's string fields under their
 * own names. The decoder reads the tag first and then only the fields that tag needs, so encoding
 * and then decoding gives back an equal value.
 */
package hefty.core.instrument

import io.circe.*

/** Source of a dynamic instrument. */
enum DynamicSource:
  case McpClient(endpoint: String, connectionId: String)
  case CustomPrompt(templateId: String)
  case ApiEndpoint(url: String)
  case RssFeed(feedUrl: String)

object DynamicSource:
  given Encoder[DynamicSource] = Encoder.instance {
    case McpClient(endpoint, connectionId) =>
      Json.obj(
        "type" -> Json.fromString("mcp_client"),
        "endpoint" -> Json.fromString(endpoint),
        "connectionId" -> Json.fromString(connectionId),
      )
    case CustomPrompt(templateId) =>
      Json.obj(
        "type" -> Json.fromString("custom_prompt"),
        "templateId" -> Json.fromString(templateId),
      )
    case ApiEndpoint(url) =>
      Json.obj(
        "type" -> Json.fromString("api_endpoint"),
        "url" -> Json.fromString(url),
      )
    case RssFeed(feedUrl) =>
      Json.obj(
        "type" -> Json.fromString("rss_feed"),
        "feedUrl" -> Json.fromString(feedUrl),
      )
  }

  /**
   * A missing or non-string "type", an unknown tag, or a missing field of the chosen case gives a
   * DecodingFailure; any other fields in the object are ignored.
   */
  given Decoder[DynamicSource] = Decoder.instance { cursor =>
    cursor.get[String]("type").flatMap {
      case "mcp_client" =>
        for
          endpoint <- cursor.get[String]("endpoint")
          connectionId <- cursor.get[String]("connectionId")
        yield McpClient(endpoint, connectionId)
      case "custom_prompt" =>
        cursor.get[String]("templateId").map(CustomPrompt(_))
      case "api_endpoint" =>
        cursor.get[String]("url").map(ApiEndpoint(_))
      case "rss_feed" =>
        cursor.get[String]("feedUrl").map(RssFeed(_))
      case other =>
        // For example, {"type": "ftp"} fails here with the message "Unknown dynamic source type:
        // ftp".
        Left(DecodingFailure(s"Unknown dynamic source type: $other", cursor.history))
    }
  }
