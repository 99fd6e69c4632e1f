/*
 * Wraps one HTTP-backed DynamicSource as an Instrument: the source case fixes the risk level, the
 * input schema and what invoke does. invoke runs the work on the caller's ExecutionContext, marked
 * as blocking, and hands ApiEndpoint to callEndpoint and RssFeed to readFeed. Any other source
 * case ends in an UNSUPPORTED_SOURCE error result.
 */
package hefty.core.instrument

import io.circe.Json

import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.util.Using

/**
 * A dynamic instrument over an HTTP source. ApiEndpoint: a GET when the input is empty, else a
 * POST of the input as JSON; the response body is the result. RssFeed: the titles and links of the
 * feed's items (or Atom entries), one a line, at most "limit" of them.
 */
class DynamicInstrument(val name: String, description: String, source: DynamicSource) extends Instrument:
  val origin: InstrumentOrigin = InstrumentOrigin.Dynamic(source)

  /**
   * RSS feeds only read, so they get NetworkRead; every other source case, ApiEndpoint included,
   * is rated NetworkWrite.
   */
  val riskLevel: RiskLevel = source match
    case _: DynamicSource.RssFeed => RiskLevel.NetworkRead
    case _                        => RiskLevel.NetworkWrite

  val metadata: InstrumentMetadata = InstrumentMetadata(name, InstrumentCategory.Network, description,
    AccessMode.Shared, Platform.All, source match
      case _: DynamicSource.RssFeed =>
        InstrumentHelpers.makeSchema("limit" -> InstrumentHelpers.prop("integer", "Maximum number of items"))
      case _ => Json.obj("type" -> Json.fromString("object")),
    InstrumentHelpers.makeSchema(), List("network"), 30_000L, 120_000L)

  def invoke(input: Json, context: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] =
    Future(blocking(source match
      case DynamicSource.ApiEndpoint(url) => callEndpoint(url, input, context)
      case DynamicSource.RssFeed(feedUrl) => readFeed(feedUrl, input.hcursor.get[Int]("limit").getOrElse(20), context)
      case other => InstrumentHelpers.error("UNSUPPORTED_SOURCE", s"No HTTP source: $other")
    ))

  def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)

  private def callEndpoint(url: String, input: Json, context: InvocationContext): InstrumentResult =
    val conn = InstrumentHelpers.openConnection(url, context)
    // Only a non-empty JSON object triggers the POST; an empty object, an array or a scalar input
    // sends a plain GET.
    if input.asObject.exists(_.nonEmpty) then
      conn.setRequestMethod("POST")
      conn.setDoOutput(true)
      conn.setRequestProperty("Content-Type", "application/json")
      // The body must be written before getResponseCode, because asking for the response code
      // sends the request.
      Using.resource(conn.getOutputStream)(_.write(input.noSpaces.getBytes(StandardCharsets.UTF_8)))
    val code = conn.getResponseCode
    val stream = if code >= 400 then conn.getErrorStream else conn.getInputStream
    // getErrorStream can return null when there is no body, so it is wrapped in Option and a
    // missing stream gives an empty body.
    val body = Option(stream).map(s => Using.resource(s)(in => new String(in.readAllBytes(), StandardCharsets.UTF_8))).getOrElse("")
    InstrumentHelpers.httpResult(code, body)

  private def readFeed(feedUrl: String, limit: Int, context: InvocationContext): InstrumentResult =
    val conn = InstrumentHelpers.openConnection(feedUrl, context)
    val code = conn.getResponseCode
    if code >= 400 then InstrumentHelpers.httpResult(code, "")
    else
      val factory = DocumentBuilderFactory.newInstance()
      // With this feature on, the parser throws on any document that has a DOCTYPE declaration.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      val doc = Using.resource(conn.getInputStream)(factory.newDocumentBuilder().parse(_))
      // RSS "item" elements are tried first, then Atom "entry"; if neither tag occurs, the result
      // is an empty stdout.
      val items = Seq("item", "entry").map(doc.getElementsByTagName).find(_.getLength > 0)
      // A limit of zero or less makes the range empty, so no lines come out.
      val lines = items.toList.flatMap(nodes => (0 until math.min(nodes.getLength, limit)).map { i =>
        val el = nodes.item(i).asInstanceOf[org.w3c.dom.Element]
        def text(tag: String) = Option(el.getElementsByTagName(tag).item(0))
        // Atom links carry the URL in an href attribute and RSS links carry it as text; e.g. title
        // "A" with link text "u" gives the line "A — u".
        val link = text("link").map(n => Option(n.getAttributes.getNamedItem("href")).map(_.getNodeValue).getOrElse(n.getTextContent))
        text("title").map(_.getTextContent.trim).getOrElse("") + link.map(l => s" — ${l.trim}").getOrElse("")
      })
      InstrumentResult.stdio(lines.mkString("\n"))
