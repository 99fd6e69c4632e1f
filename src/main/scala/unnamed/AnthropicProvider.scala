package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import org.apache.pekko.http.scaladsl.model.HttpHeader
import org.apache.pekko.http.scaladsl.model.headers.RawHeader

/**
 * Anthropic Messages protocol provider.
 *
 * The differences from OpenAI that this provider encapsulates:
 *   - authentication uses an `x-api-key` header, plus a mandatory `anthropic-version`
 *     header on every request;
 *   - the API base URL is normalised to end in `/v1` before `/messages` is appended;
 *   - the request body carries a top-level `system` field instead of a
 *     `{"role": "system"}` turn inside the `messages` array, so any system-role turns are
 *     hoisted out and joined with a blank line, and `max_tokens` is always present in the body;
 *   - responses use a `content` array of typed blocks (`text`, `thinking`, ...) rather than
 *     a single message field;
 *   - SSE events use snake_case `type` discriminators (`message_delta`, `content_block_delta`,
 *     `message_stop`) with token usage split between input_tokens and output_tokens.
 */
object AnthropicProvider extends LazyLogging, ChatProtocol:

  override val name: String = "anthropic"
  override def supportsStreaming: Boolean = true

  /** The Anthropic API version header value sent with every request. */
  private val ApiVersion: String = "2023-06-01"

  /**
   * Build the full Anthropic Messages URL by normalising the input to the `/v1` shape and
   * then appending the `/messages` path:
   *
   *   - `"http://localhost:10001"`        -> `"http://localhost:10001/v1/messages"`
   *   - `"http://localhost:10001/v1"`     -> `"http://localhost:10001/v1/messages"`
   *   - `"http://localhost:10001/v1/"`    -> `"http://localhost:10001/v1/messages"`
   *   - `"https://api.anthropic.com/v1"`  -> `"https://api.anthropic.com/v1/messages"`
   */
  def buildMessagesUrl(baseUrl: String): String =
    val v1Base = baseUrl match
      // Already ends in /v1 -> use it as-is.
      case url if url.endsWith("/v1") => url
      // Already contains /v1/ somewhere -> truncate at the /v1, discarding anything after it.
      case url if url.contains("/v1/") => url.split("/v1/").head + "/v1"
      // No /v1 anywhere -> append /v1.
      case url => url + "/v1"
    v1Base + "/messages"

  /**
   * Build the Anthropic-specific request headers. The result is always non-empty: the
   * `anthropic-version` header is mandatory. The `x-api-key` header is present iff `apiKey`
   * is `Some`.
   */
  override def buildHeaders(apiKey: Option[String]): List[HttpHeader] =
    val versionHeader: HttpHeader = RawHeader("anthropic-version", ApiVersion)
    // Without a key only the version header is sent. With a key, x-api-key comes first.
    apiKey.fold(List(versionHeader)): key =>
      List(RawHeader("x-api-key", key), versionHeader)

  /**
   * Build the request body for the Anthropic Messages API:
   *
   *   - system-role messages are hoisted out of `messages` and into a top-level `system`
   *     field. If there is no system text, the `system` field is omitted.
   *   - `max_tokens` is always present. When `maxTokens` is None, the provider falls
   *     back to `params("streamMaxTokens")` if present, then to the streaming default.
   *   - sampling parameters use the Anthropic wire names: `temperature`, `top_p`.
   *
   * A non-empty `reasoningEffort` option is emitted as `output_config.effort`, unless the
   * `think` option is `false`, in which case it is suppressed.
   */
  override def buildRequest(
    model: String,
    messages: Json,
    stream: Boolean,
    @annotation.unused followStream: Boolean,
    maxTokens: Option[Int],
    params: Map[String, Json]
  ): Json =
    // Hoist any system-role messages out of the messages array and into a top-level
    // `system` field.
    val items = messages.asArray.getOrElse(Vector.empty)
    // partition keeps the relative order of the remaining turns. A system turn whose content is
    // not a plain string adds nothing to systemText but is still removed from messages.
    val (system, rest) = items.partition: m =>
      m.hcursor.get[String]("role").toOption == Some("system")
    // Two system turns "A" and "B" become "A\n\nB". With none, the text is empty and the system
    // field is left out below.
    val systemText = system.flatMap(_.hcursor.get[String]("content").toOption).mkString("\n\n")

    // An explicit maxTokens argument always wins over params("streamMaxTokens").
    val maxTokensValue = maxTokens.getOrElse(resolveMaxTokens(params))
    var body = Json.obj(
      "model" -> Json.fromString(model),
      "messages" -> Json.arr(rest*),
      "max_tokens" -> Json.fromInt(maxTokensValue),
      "stream" -> Json.fromBoolean(stream)
    )
    if systemText.nonEmpty then
      body = body.deepMerge(Json.obj("system" -> Json.fromString(systemText)))
    params.get("temperature").flatMap(_.as[Double].toOption).foreach: t =>
      // fromDoubleOrNull writes JSON null for NaN or infinite values instead of failing.
      body = body.deepMerge(Json.obj("temperature" -> Json.fromDoubleOrNull(t)))
    params.get("topP").flatMap(_.as[Double].toOption).foreach: p =>
      body = body.deepMerge(Json.obj("top_p" -> Json.fromDoubleOrNull(p)))

    // Only an explicit boolean false counts. A missing or non-boolean think value leaves effort
    // emission on.
    val thinkOff = params.get("think").flatMap(_.as[Boolean].toOption).contains(false)
    // An empty reasoningEffort string is treated the same as an absent one.
    val reasoningEffort = params.get("reasoningEffort").flatMap(_.as[String].toOption).filter(_.nonEmpty)

    // `think = false` suppresses `output_config.effort`; otherwise the effort is emitted
    // verbatim when present.
    if !thinkOff then
      reasoningEffort.foreach: effort =>
        body = body.deepMerge(Json.obj("output_config" -> Json.obj("effort" -> Json.fromString(effort))))

    // Log the chosen payload shape for diagnostics.
    val effortDescription =
      if thinkOff then "suppressed (think=false)"
      else reasoningEffort.fold("absent (no reasoningEffort option)")(e => s"emitted '$e'")
    logger.debug(
      s"Anthropic request built - systemHoisted=${systemText.nonEmpty}, maxTokens=$maxTokensValue, outputConfig.effort=$effortDescription"
    )
    body

  /**
   * Concatenate the `field` value of every `content` block whose `type` is `blockType`.
   * Returns `None` when the result is empty.
   */
  private def extractTextBlocks(json: Json, blockType: String, field: String): Option[String] =
    val text = json.hcursor
      .downField("content")
      .focus
      .flatMap(_.asArray)
      .getOrElse(Vector.empty)
      .filter(_.hcursor.get[String]("type").toOption == Some(blockType))
      .flatMap(_.hcursor.get[String](field).toOption)
      .mkString
    // Matching blocks that are all empty also yield None, which lets extractText fall back to
    // thinking.
    if text.nonEmpty then Some(text) else None

  /**
   * Anthropic responses carry `content` as an array of typed blocks. The visible answer is
   * the concatenation of every `{"type": "text", "text": "..."}` block; when there is none,
   * the concatenated thinking blocks are used instead.
   */
  override def extractText(json: Json): Option[String] =
    // A response with only thinking blocks still produces visible text from those blocks.
    extractTextBlocks(json, "text", "text").orElse(extractTextBlocks(json, "thinking", "thinking"))

  /** The concatenated text of the `content[] type:"thinking"` blocks. */
  override def extractThinking(json: Json): Option[String] =
    extractTextBlocks(json, "thinking", "thinking")

  /**
   * Anthropic exposes usage via a top-level `usage` object whose fields are `input_tokens`
   * and `output_tokens`. The model is at the response root.
   */
  override def extractUsage(json: Json): Option[TokenUsage] =
    val usage = json.hcursor.downField("usage")
    val inputTokens = usage.downField("input_tokens").as[Int].toOption
    val outputTokens = usage.downField("output_tokens").as[Int].toOption
    val model = json.hcursor.downField("model").as[String].toOption
    // None only when both counts are missing. If just one is present, the other is reported as 0.
    if inputTokens.isEmpty && outputTokens.isEmpty then None
    else Some(UsageBuilder.build(model, inputTokens.getOrElse(0), outputTokens.getOrElse(0)))

  /**
   * Read `delta.stop_reason` from a `message_delta` event and map Anthropic's values onto
   * the OpenAI-style names (`tool_use` -> `tool_calls`, `max_tokens` -> `length`,
   * `end_turn` -> `stop`); other values pass through unchanged.
   */
  override def extractStopReason(json: Json): Option[String] =
    val cursor = json.hcursor
    // Events other than message_delta, including message_stop, never carry a stop reason.
    if cursor.get[String]("type").toOption.contains("message_delta") then
      cursor.downField("delta").get[String]("stop_reason").toOption
        .filter(_.nonEmpty)
        .map: reason =>
          val mapped = reason match
            case "tool_use" => "tool_calls"
            case "max_tokens" => "length"
            // This maps the value to itself, so the result matches the passthrough case.
            case "stop_sequence" => "stop_sequence"
            case "end_turn" => "stop"
            case other => other
          logger.debug(s"Anthropic stream terminal message_delta - stop_reason '$reason' mapped to '$mapped'")
          mapped
    else None

  /**
   * Parse Anthropic SSE events. The top-level `type` discriminates the event:
   *
   *   - `message_start`         -> opens the message; no content (skipped)
   *   - `content_block_start`   -> opens a block; no content (skipped)
   *   - `content_block_delta`   -> carries `delta.text` (returned as text) or
   *     `delta.thinking` (returned as thinking)
   *   - `content_block_stop`    -> closes a block; no content (skipped)
   *   - `message_delta`         -> carries `usage` (extracted); terminal
   *   - `message_stop`          -> terminal marker
   */
  override def parseStreamEvent(json: Json): (Option[String], Boolean, Option[TokenUsage], Option[String]) =
    val cursor = json.hcursor
    // An event with no type becomes "" and falls through to the non-terminal default case. Tuple
    // slots are (text, terminal, usage, thinking).
    cursor.get[String]("type").toOption.getOrElse("") match
      case "content_block_delta" =>
        val delta = cursor.downField("delta")
        // Only text_delta and thinking_delta produce content; other delta types are skipped and
        // are not terminal.
        delta.get[String]("type").toOption.getOrElse("") match
          case "text_delta" =>
            (
              delta.get[String]("text").toOption.filter(_.nonEmpty),
              false,
              None,
              None
            )
          case "thinking_delta" =>
            // Thinking is returned as a separate carrier; the event is not terminal.
            val thinking = delta.get[String]("thinking").toOption.filter(_.nonEmpty)
            thinking.foreach(t => logger.debug(s"Thinking arrived via thinking_delta (${t.length} chars)"))
            (None, false, None, thinking)
          case _ => (None, false, None, None)
      // This event is terminal whether or not it carries usage. Streaming usage has no model, so
      // None is passed.
      case "message_delta" =>
        val usage = cursor.downField("usage")
        val inputTokens = usage.downField("input_tokens").as[Int].toOption
        val outputTokens = usage.downField("output_tokens").as[Int].toOption
        val u =
          if inputTokens.isEmpty && outputTokens.isEmpty then None
          else Some(UsageBuilder.build(None, inputTokens.getOrElse(0), outputTokens.getOrElse(0)))
        (None, true, u, None)
      case "message_stop" => (None, true, None, None)
      case _ => (None, false, None, None)

  /** A `{"type":"text","text":"…"}` block. */
  private def textBlock(text: String): Json =
    Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(text))

  /** An image block carrying base64 data in a `source` object. */
  private def imageBlock(mediaType: String, data: String): Json =
    Json.obj("type" -> Json.fromString("image"),
             "source" -> Json.obj("type" -> Json.fromString("base64"),
                                  "media_type" -> Json.fromString(mediaType),
                                  "data" -> Json.fromString(data)))

  /**
   * Anthropic content blocks: a text block carries prose, and an image block carries its
   * pixels as a base64 `source`. A [[ContentBlock.DataUriBlock]] is split into media type
   * (defaulting to `image/png`) and base64 data. A [[ContentBlock.ImageFileBlock]] is
   * resolved into the same `source` shape, or, when the file cannot be read, a placeholder
   * text block.
   */
  private def toContentBlock(b: ContentBlock): Json = b match
    case ContentBlock.TextBlock(text) =>
      textBlock(text)
    case ContentBlock.DataUriBlock(dataUri) =>
      // Only the first comma separates header from payload. "data:image/jpeg;base64,AAAA" gives
      // mime "image/jpeg" and data "AAAA", and "data:;base64,AAAA" falls back to image/png. With
      // no comma, the whole string is sent as data with image/png.
      val comma = dataUri.indexOf(',')
      val mime =
        if comma >= 0 then
          dataUri.substring(0, comma).stripPrefix("data:").takeWhile(_ != ';') match
            case "" => "image/png"
            case m => m
        else "image/png"
      val data = if comma >= 0 then dataUri.substring(comma + 1) else dataUri
      imageBlock(mime, data)
    case ContentBlock.ImageFileBlock(path, mime) =>
      // The media type always comes from the block itself; the resolver supplies only the base64
      // data.
      ImageFileResolver.resolve(b) match
        case Some(data) => imageBlock(mime, data)
        case None => textBlock(s"[Image file not found: $path]")

  /** Build a block-bearing user turn in Anthropic's array-of-blocks content shape: a text
   *  block followed by one block per attachment. */
  override def userMessage(text: String, blocks: List[ContentBlock]): Json =
    Json.obj(
      "role" -> Json.fromString("user"),
      "content" -> Json.arr((textBlock(text) :: blocks.map(toContentBlock)) *)
    )

  /**
   * Build any turn. When `asBlocks` is set, the content is the array-of-blocks shape
   * built from `blocks`; otherwise it is the plain `text` string.
   */
  override def message(role: String, text: String, blocks: List[ContentBlock], asBlocks: Boolean): Json =
    // When set, text is ignored entirely, and an empty blocks list gives an empty content array.
    if asBlocks then
      Json.obj(
        "role" -> Json.fromString(role),
        "content" -> Json.arr(blocks.map(toContentBlock) *)
      )
    else
      Json.obj("role" -> Json.fromString(role), "content" -> Json.fromString(text))

  /**
   * Resolve the `max_tokens` value for a request that did not supply an explicit
   * `maxTokens` argument: `params("streamMaxTokens")` if present, else the
   * [[ProviderDefaults]] streaming default.
   */
  private def resolveMaxTokens(params: Map[String, Json]): Int =
    // A streamMaxTokens value that is not an integer is ignored in favour of the default.
    params.get("streamMaxTokens").flatMap(_.as[Int].toOption)
      .getOrElse(defaultStreamMaxTokens)

  /** The streaming default from [[ProviderDefaults]]. */
  private def defaultStreamMaxTokens: Int = ProviderDefaults.streamMaxTokens
