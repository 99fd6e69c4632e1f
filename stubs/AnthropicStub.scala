// Stand-in for an LLM host speaking the Anthropic Messages API (POST /v1/messages, plain JSON and SSE
// streaming). It computes its replies from the request:
//  - a reasoning request (its system text asks for "nextPlan"): once the conversation holds action
//    results ("[N] instrument (status): output" lines), a finalResponse built from them; otherwise a
//    nextPlan calling the first listed instrument ("- name: ..." lines) that the user's text names,
//    or, when it names none, a finalResponse repeating the request;
//  - a JSON request (the system text asks for "a single valid JSON document"): an instance of the
//    JSON schema in the system text, or else of the JSON example in the user's text, filled from the
//    user's text (the part between <<<TEXT and TEXT>>> when marked): capitalised words become names,
//    sentences that mention them become the other strings, an enum takes its first value;
//  - anything else: "Echo: " and the last user text.
// Usage is the word count of the request and of the reply. A marker anywhere in the request makes it
// fail: [[stub:429]] answers 429 (asking to retry after 30 s), [[stub:500]] answers 500, [[stub:cut]] cuts the stream after two
// text deltas, [[stub:max_tokens]] stops half way with stop_reason max_tokens.
// Start: AnthropicStub.start(port) from a test, or run main with an optional port (0 = a free one);
// point the server at it with cognition provider "anthropic" and base URL http://127.0.0.1:PORT.
package stubs

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.marshalling.sse.EventStreamMarshalling.*
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.sse.ServerSentEvent
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.scaladsl.Source

import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

object AnthropicStub:

  def start(port: Int = 0)(using system: ActorSystem[?]): Future[Http.ServerBinding] =
    Http(system.classicSystem).newServerAt("127.0.0.1", port).bind(route)

  def main(args: Array[String]): Unit =
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "anthropic-stub")
    val binding = Await.result(start(args.headOption.fold(0)(_.toInt)), 10.seconds)
    println(s"Anthropic stand-in on http://127.0.0.1:${binding.localAddress.getPort}")

  val route: Route =
    path("v1" / "messages") {
      post {
        entity(as[String]) { raw =>
          parse(raw).toOption match
            case None => complete(error(StatusCodes.BadRequest, "invalid_request_error", "body is not JSON"))
            case Some(request) => respond(raw, request)
        }
      }
    }

  private def error(status: StatusCode, kind: String, message: String): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`,
      Json.obj("type" -> Json.fromString("error"),
        "error" -> Json.obj("type" -> Json.fromString(kind), "message" -> Json.fromString(message))).noSpaces))

  private def words(text: String): Int = text.split("\\s+").count(_.nonEmpty)

  private def respond(raw: String, request: Json): Route =
    if raw.contains("[[stub:429]]") then
      complete(error(StatusCodes.TooManyRequests, "rate_limit_error", "slow down").withHeaders(headers.RawHeader("retry-after", "30")))
    else if raw.contains("[[stub:500]]") then complete(error(StatusCodes.InternalServerError, "api_error", "stand-in failure"))
    else
      val system = request.hcursor.get[String]("system").getOrElse("")
      val turns = request.hcursor.get[List[Json]]("messages").getOrElse(Nil).map { m =>
        val content = m.hcursor.downField("content")
        val text = content.as[String].getOrElse(
          content.as[List[Json]].getOrElse(Nil).flatMap(_.hcursor.get[String]("text").toOption).mkString("\n"))
        (m.hcursor.get[String]("role").getOrElse("user"), text)
      }
      val full = answer(system, turns)
      val capped = raw.contains("[[stub:max_tokens]]")
      val reply = if capped then full.take(full.length / 2) else full
      val stopReason = if capped then "max_tokens" else "end_turn"
      val model = request.hcursor.get[String]("model").getOrElse("stub")
      val usage = Json.obj("input_tokens" -> Json.fromInt(words(system) + turns.map(t => words(t._2)).sum),
        "output_tokens" -> Json.fromInt(words(reply).max(1)))
      if request.hcursor.get[Boolean]("stream").contains(true) then complete(stream(reply, model, stopReason, usage, raw.contains("[[stub:cut]]")))
      else complete(HttpResponse(entity = HttpEntity(ContentTypes.`application/json`, Json.obj(
        "id" -> Json.fromString("msg_stub"), "type" -> Json.fromString("message"), "role" -> Json.fromString("assistant"),
        "model" -> Json.fromString(model),
        "content" -> Json.arr(Json.obj("type" -> Json.fromString("text"), "text" -> Json.fromString(reply))),
        "stop_reason" -> Json.fromString(stopReason), "usage" -> usage).noSpaces)))

  private def stream(reply: String, model: String, stopReason: String, usage: Json, cut: Boolean): Source[ServerSentEvent, ?] =
    def event(fields: (String, Json)*): ServerSentEvent =
      val json = Json.obj(fields*)
      ServerSentEvent(json.noSpaces, json.hcursor.get[String]("type").toOption)
    def delta(kind: String, field: String, text: String) =
      event("type" -> Json.fromString("content_block_delta"), "index" -> Json.fromInt(if kind == "thinking_delta" then 0 else 1),
        "delta" -> Json.obj("type" -> Json.fromString(kind), field -> Json.fromString(text)))
    val head = List(
      event("type" -> Json.fromString("message_start"), "message" -> Json.obj("id" -> Json.fromString("msg_stub"), "model" -> Json.fromString(model))),
      delta("thinking_delta", "thinking", s"Reading ${reply.length} characters of reply."))
    val deltas = reply.grouped(16).toList.map(delta("text_delta", "text", _))
    val tail = List(
      event("type" -> Json.fromString("message_delta"), "delta" -> Json.obj("stop_reason" -> Json.fromString(stopReason)), "usage" -> usage),
      event("type" -> Json.fromString("message_stop")))
    // The cut comes a moment after the first deltas, so the client has the reply's start when the connection drops.
    if cut then Source(head ++ deltas.take(2)).concat(Source.single(0).delay(200.millis).map(_ => throw new RuntimeException("stand-in cut the stream")))
    else Source(head ++ deltas ++ tail)

  private val ResultLine = """^\[(\d+)\] (\S+) \((success|error)\): ?(.*)$""".r
  private val InstrumentLine = """^- ([^:\s]+):.*$""".r

  private def answer(system: String, turns: List[(String, String)]): String =
    val userTexts = turns.filter(_._1 == "user").map(_._2)
    val lines = userTexts.flatMap(_.linesIterator)
    if system.contains("nextPlan") then
      val results = lines.collect { case ResultLine(n, name, status, output) => (n, name, status, output) }
      if results.nonEmpty then
        val text = results.map((_, name, status, output) => if status == "success" then s"$name says: $output" else s"$name failed: $output")
        Json.obj("finalResponse" -> Json.fromString(text.mkString("\n"))).noSpaces
      else
        val request = userTexts.filterNot(t => t.startsWith("Notes:") || t.startsWith("Your earlier steps:")).lastOption.getOrElse("")
        val named = system.linesIterator.collect { case InstrumentLine(name) => name }
          .find(name => s"(?i)\\b${java.util.regex.Pattern.quote(name)}\\b".r.findFirstIn(request).isDefined)
        named match
          case Some(name) => Json.obj("nextPlan" -> Json.obj(
              "actions" -> Json.arr(Json.obj("instrument" -> Json.fromString(name), "parameters" -> Json.obj(),
                "rationale" -> Json.fromString(s"The user asked for $name"), "riskLevel" -> Json.fromString("ReadOnly"))),
              "confidence" -> Json.fromDoubleOrNull(0.9), "responseDraft" -> Json.fromString(s"Running $name"))).noSpaces
          case None => Json.obj("finalResponse" -> Json.fromString(s"You asked: $request")).noSpaces
    else if system.contains("single valid JSON document") then
      val all = userTexts.mkString("\n")
      val marked = "(?s)<<<TEXT\\n(.*)\\nTEXT>>>".r.findFirstMatchIn(all).map(_.group(1))
      val schema = system.indexOf("schema:") match
        case -1 => None
        case i => firstObject(system.substring(i)).map(_._1)
      (schema, firstObject(all)) match
        case (Some(s), _) => instance("", s, None, marked.getOrElse(all)).noSpaces
        case (None, Some((example, source))) => fill("", example, None, marked.getOrElse(all.replace(source, " "))).noSpaces
        case _ => Json.obj("text" -> Json.fromString(all), "words" -> Json.fromInt(words(all))).noSpaces
    else "Echo: " + userTexts.lastOption.getOrElse("")

  /** The first JSON object written in `text`, with its source text. */
  private def firstObject(text: String): Option[(Json, String)] =
    text.indices.iterator.filter(i => text.charAt(i) == '{').flatMap { start =>
      var depth = 0
      var inString = false
      var escaped = false
      var end = -1
      var i = start
      while end < 0 && i < text.length do
        val c = text.charAt(i)
        if inString then
          if escaped then escaped = false else if c == '\\' then escaped = true else if c == '"' then inString = false
        else if c == '"' then inString = true
        else if c == '{' then depth += 1
        else if c == '}' then
          depth -= 1
          if depth == 0 then end = i + 1
        i += 1
      Option.when(end > 0)(text.substring(start, end)).flatMap(s => parse(s).toOption.map(_ -> s))
    }.nextOption()

  /** An instance of a JSON schema, turned into an example and filled; an enum gives its first value. */
  private def instance(key: String, schema: Json, name: Option[String], text: String): Json =
    val c = schema.hcursor
    c.get[List[Json]]("enum").toOption.flatMap(_.headOption).getOrElse(c.get[String]("type").getOrElse("") match
      case "object" => Json.fromFields(c.downField("properties").focus.flatMap(_.asObject).fold(Nil)(_.toList)
          .map((k, v) => k -> instance(k, v, name, text)))
      case "array" =>
        val items = c.downField("items").focus.getOrElse(Json.obj())
        if items.hcursor.get[String]("type").contains("object") then Json.fromValues(names(text).map(n => instance(key, items, Some(n), text)))
        else fill(key, Json.arr(Json.fromString("")), name, text)
      case "number" | "integer" => fill(key, Json.fromInt(0), name, text)
      case "boolean" => fill(key, Json.True, name, text)
      case _ => fill(key, Json.fromString(""), name, text))

  private def names(text: String): List[String] = "\\b[A-Z][A-Za-z0-9]+\\b".r.findAllIn(text).toList.distinct.take(3)

  private def fill(key: String, template: Json, name: Option[String], text: String): Json =
    val sentences = text.split("(?<=[.!?])\\s+").map(_.trim).filter(_.nonEmpty).toList
    val names = this.names(text)
    template.fold(
      Json.Null,
      _ => Json.fromBoolean(name.forall(text.contains)),
      n => if n.toDouble > 0 && n.toDouble < 1 then Json.fromJsonNumber(n) else Json.fromInt(name.fold(sentences.size)(x => x.r.findAllIn(text).size)),
      _ =>
        if Set("name", "title", "entity", "label").contains(key.toLowerCase) then Json.fromString(name.orElse(names.headOption).getOrElse(text.take(40)))
        else Json.fromString(name.flatMap(x => sentences.find(_.contains(x))).orElse(sentences.headOption).getOrElse(text)),
      items => items.headOption match
        case Some(item) if item.isObject => Json.fromValues(names.take(3).map(n => fill(key, item, Some(n), text)))
        case Some(item) if item.isString => Json.fromValues(names.map(Json.fromString))
        case _ => Json.arr(),
      obj => Json.fromFields(obj.toList.map((k, v) => k -> fill(k, v, name, text)))
    )
