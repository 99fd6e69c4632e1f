/*
 * Builds JSON Schema fragments for instrument parameters, turns outputs and failures into
 * InstrumentResult values, reads text out of loosely shaped JSON, and opens HTTP connections for
 * instruments. Every result goes through InstrumentResult.stdio. The error variants set status
 * Error and attach an InstrumentError whose message repeats the stderr text. The only shared value
 * is DefaultUserAgent, which openConnection falls back to.
 */
package hefty.core.instrument

import io.circe.*
import unnamed.ByteFormat

import java.util.Optional

object InstrumentHelpers:

  /**
   * The empty required array makes every listed property optional; use makeSchemaWithRequired when
   * some fields must be present.
   */
  def makeSchema(properties: (String, Json)*): Json = Json.obj(
    "type" -> Json.fromString("object"),
    "properties" -> Json.obj(properties*),
    "required" -> Json.arr(),
  )

  def makeSchemaWithRequired(required: List[String], properties: (String, Json)*): Json = Json.obj(
    "type" -> Json.fromString("object"),
    "properties" -> Json.obj(properties*),
    "required" -> Json.arr(required.map(Json.fromString)*),
  )

  def prop(propType: String, description: String): Json = Json.obj(
    "type" -> Json.fromString(propType),
    "description" -> Json.fromString(description),
  )

  def propWithDefault(propType: String, description: String, default: Json): Json = Json.obj(
    "type" -> Json.fromString(propType),
    "description" -> Json.fromString(description),
    "default" -> default,
  )

  def arrayProp(itemType: String, description: String): Json = Json.obj(
    "type" -> Json.fromString("array"),
    "items" -> Json.obj("type" -> Json.fromString(itemType)),
    "description" -> Json.fromString(description),
  )

  def enumProp(values: List[String], description: String): Json = Json.obj(
    "type" -> Json.fromString("string"),
    "enum" -> Json.arr(values.map(Json.fromString)*),
    "description" -> Json.fromString(description),
  )

  def enumPropWithDefault(values: List[String], description: String, default: Json): Json = Json.obj(
    "type" -> Json.fromString("string"),
    "enum" -> Json.arr(values.map(Json.fromString)*),
    "description" -> Json.fromString(description),
    "default" -> default,
  )

  /**
   * Picks stdout in three steps: a string "stdout" field, then the JSON itself if it is a string,
   * then the compact serialization. For example, {"stdout":"ok"} gives "ok", while {"n":1} gives
   * {"n":1}.
   */
  def success(output: Json): InstrumentResult =
    val stdout = output.hcursor
      .get[String]("stdout")
      .toOption
      .orElse(output.asString)
      .getOrElse(output.noSpaces)
    InstrumentResult.stdio(stdout = stdout)

  def error(code: String, stderr: String): InstrumentResult =
    InstrumentResult.stdio(
      stdout = "",
      stderr = stderr,
      status = InstrumentResultStatus.Error,
      error = Some(InstrumentError(code, stderr, None)),
    )

  def errorWithDetails(code: String, stderr: String, details: Json): InstrumentResult =
    InstrumentResult.stdio(
      stdout = "",
      stderr = stderr,
      status = InstrumentResultStatus.Error,
      error = Some(InstrumentError(code, stderr, Some(details))),
    )

  /**
   * A plain string value wins. An object yields its first string field among body, content, stdout
   * and text, else its compact JSON. Any other present value is serialized, and a missing key
   * gives "". For example, {"q":{"text":"hi"}} with key q gives "hi".
   */
  def extractTextParam(params: Json, key: String): String =
    params.hcursor.get[String](key).getOrElse {
      val value = params.hcursor.downField(key).focus
      value match
        case Some(json) if json.isString => json.asString.getOrElse("")
        case Some(json) if json.isObject =>
          json.hcursor
            .get[String]("body")
            .orElse(json.hcursor.get[String]("content"))
            .orElse(json.hcursor.get[String]("stdout"))
            .orElse(json.hcursor.get[String]("text"))
            .getOrElse(json.noSpaces)
        case Some(json) => json.asString.getOrElse(json.noSpaces)
        case None => ""
    }

  /**
   * The field order (text, body, content, result) differs from extractTextParam. A JSON string is
   * returned as is, and anything unmatched is serialized compactly.
   */
  def extractStdioFromJson(json: Json): String =
    json.asString.getOrElse(
      json.hcursor
        .get[String]("text")
        .toOption
        .orElse(json.hcursor.get[String]("body").toOption)
        .orElse(json.hcursor.get[String]("content").toOption)
        .orElse(json.hcursor.get[String]("result").toOption)
        .getOrElse(json.noSpaces)
    )

  def errorTimed(code: String, stderr: String, duration: Long): InstrumentResult =
    InstrumentResult.stdio(
      stdout = "",
      stderr = stderr,
      status = InstrumentResultStatus.Error,
      error = Some(InstrumentError(code, stderr, None)),
      durationMs = duration,
    )

  /**
   * Only codes of 400 and above count as errors, so 3xx responses are successes. On error the body
   * is still kept as stdout; for example, 404 gives stderr "HTTP 404".
   */
  def httpResult(statusCode: Int, body: String): InstrumentResult =
    if statusCode >= 400 then
      InstrumentResult.stdio(
        stdout = body,
        stderr = s"HTTP $statusCode",
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("HTTP_ERROR", s"HTTP $statusCode", None)),
      )
    else InstrumentResult.stdio(stdout = body)

  def formatBytes(bytes: Long): String =
    ByteFormat.format(bytes)

  /**
   * The Java version is read once, when the object initializes, and "unknown" is used if the
   * property is absent.
   */
  val DefaultUserAgent: String =
    s"HeftyBot/1.0 Java/${System.getProperty("java.version", "unknown")}"

  /**
   * Only configures the connection and does not connect. The caller sets the method and reads the
   * response.
   */
  def openConnection(urlString: String, context: InvocationContext): java.net.HttpURLConnection =
    val url = java.net.URI.create(urlString).toURL
    val connection = url.openConnection().asInstanceOf[java.net.HttpURLConnection]
    connection.setRequestProperty("User-Agent", context.userAgent.getOrElse(DefaultUserAgent))
    // The agent token is only sent to URLs under the local API base URL
    (context.localApiBaseUrl, context.agentToken) match
      // The header is added only when a local API base URL is configured, a token exists, and the
      // URL passes isLocalApiUrl.
      case (Some(_), Some(token)) if context.isLocalApiUrl(urlString) =>
        connection.setRequestProperty("Authorization", s"Bearer $token")
      case _ => ()
    connection

/**
 * Optional.get is called only after isPresent, so an empty Optional maps to None without throwing.
 */
def toScala[T](optional: Optional[T]): Option[T] =
  if optional.isPresent then Some(optional.get)
  else None
