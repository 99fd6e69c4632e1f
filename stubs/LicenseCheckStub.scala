// Stand-in for the Platform's licence-check service, for tests. It always refuses: every
// certificate of a POST /api/agent/licenses/verify request is answered valid=false. It binds
// 127.0.0.1 on the given port (0 or none: a free one) and remembers the X-API-Key header of the
// last request. Run by hand: stubs.LicenseCheckStub [port]
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

final class LicenseCheckStub private (server: HttpServer):
  @volatile var lastApiKey: Option[String] = None

  def url: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  def stop(): Unit = server.stop(0)

  server.createContext("/api/agent/licenses/verify", (exchange: HttpExchange) => {
    lastApiKey = Option(exchange.getRequestHeaders.getFirst("X-API-Key"))
    val request = parse(new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8))
    val fingerprints = request.toOption
      .flatMap(_.hcursor.downField("certificates").as[List[Json]].toOption)
      .map(_.flatMap(_.hcursor.downField("fingerprint").as[String].toOption))
    val (status, body) = fingerprints match
      case Some(fps) if exchange.getRequestMethod == "POST" =>
        200 -> Json.obj("certificates" -> Json.arr(fps.map(fp =>
          Json.obj("fingerprint" -> Json.fromString(fp), "valid" -> Json.False))*)).noSpaces
      case _ => 400 -> """{"error":"expected POST {\"certificates\":[{\"fingerprint\":...}]}"}"""
    val bytes = body.getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()

object LicenseCheckStub:
  def start(port: Int = 0): LicenseCheckStub =
    new LicenseCheckStub(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0))

  def main(args: Array[String]): Unit =
    val stub = start(args.headOption.fold(0)(_.toInt))
    println(s"Licence-check stand-in on ${stub.url}")
