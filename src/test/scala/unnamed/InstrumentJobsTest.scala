/*
 * Starts a JDK HttpServer on a free loopback port as the target of dynamic api_endpoint
 * instruments. Then boots the app with instrument access control on: users may go up to Critical
 * risk, and guests only up to ReadOnly and only clock and health. It checks the catalog each role
 * sees, the invocation pipeline called directly through instrumentManager, and the dynamic,
 * timeout and prompt instrument routes. The fields run in order: the endpoint is started before
 * the app, and the guest is demoted by the owner right after signing in. `app.as` turns a token
 * into the header sequence that `names` and `app.send` take.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import hefty.core.instrument.{InstrumentResultStatus, InvocationContext, SecurityError}
import io.circe.Json
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import unnamed.InstrumentRequests.RunInstrumentRequest

import java.net.InetSocketAddress
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The instrument catalog, pipeline and management routes, from the program's start behind the gate. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstrumentJobsTest:
  private val endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  // Requests to /slow wait 3 seconds before answering. Every request gets back "pong " followed by
  // its own body, so a test can see what the instrument sent.
  endpoint.createContext("/", exchange => {
    if exchange.getRequestURI.getPath == "/slow" then Thread.sleep(3000)
    val body = s"pong ${new String(exchange.getRequestBody.readAllBytes())}".getBytes
    exchange.sendResponseHeaders(200, body.length)
    exchange.getResponseBody.write(body)
    exchange.close()
  })
  endpoint.start()
  private val endpointUrl = s"http://127.0.0.1:${endpoint.getAddress.getPort}"

  /**
   * The action timeout buffer is set to 0 ms.
   */
  private val app = TestApp.start(Map(
    "hefty.instruments.action-timeout-buffer-ms" -> Long.box(0L),
    "hefty.instruments.access.enabled" -> Boolean.box(true),
    "hefty.instruments.access.user-max-risk-level" -> "Critical",
    "hefty.instruments.access.guest-max-risk-level" -> "ReadOnly",
    "hefty.instruments.access.guest-allowed-instruments" -> java.util.List.of("clock", "health")))
  private val owner = app.as(app.authenticate("owner-key"))
  private val guest =
    val token = app.authenticate("guest-key")
    app.send("PATCH", "/api/v1/users/guest-key", Some("""{"roles":["Guest"]}"""), owner)
    app.as(token)

  @AfterAll def stop(): Unit =
    app.stop()
    endpoint.stop(0)

  /**
   * The set of instrument names in the catalog as seen with the given headers.
   */
  private def names(h: Seq[(String, String)]) = parse(app.get("/api/v1/instruments", h*).body()).toOption.get
    .asArray.get.flatMap(_.hcursor.get[String]("name").toOption).toSet

  /**
   * Skips HTTP and the caller's role: it invokes as Owner with a fixed context and returns the
   * pipeline's Either result.
   */
  private def invoke(name: String, params: Json) =
    val ctx = InvocationContext("activity-1", "session-1", None)
    Await.result(app.services.instrumentManager.invoke(
      RunInstrumentRequest(name, params, ctx, Set(UserRole.Owner)))(using app.system.executionContext), 10.seconds)

  @Test def theCatalogFollowsTheCallersRole(): Unit =
    // A guest sees exactly the two instruments on its allow list.
    assertEquals(Set("clock", "health"), names(guest))
    assertTrue(names(owner).contains("knowledge") && names(owner).contains("instruments"))
    val clock = parse(app.get("/api/v1/instruments", guest*).body()).toOption.get.asArray.get
      .find(_.hcursor.get[String]("name").contains("clock")).get
    // Parameters are listed as one "name: type — description" string.
    assertEquals(Right("timezone: string — IANA time zone, e.g. Europe/Paris"), clock.hcursor.get[String]("parameters"))

  @Test def thePipelineRunsInstrumentsAndAppliesItsRules(): Unit =
    assertEquals(Some(InstrumentResultStatus.Success), invoke("clock", Json.obj()).toOption.map(_.status))
    assertTrue(invoke("health", Json.obj()).toOption.flatMap(_.data).exists(_.noSpaces.contains("healthy")))
    // Even as Owner, a path parameter to /etc/shadow is refused by the "default-path-blocklist"
    // rule before the instrument runs.
    invoke("clock", Json.obj("path" -> Json.fromString("/etc/shadow"))) match
      case Left(SecurityError(_, rule)) => assertEquals(Some("default-path-blocklist"), rule)
      case other => fail(s"not denied: $other")

  @Test def dynamicInstrumentsTimeoutsAndPromptInstrumentsAreManaged(): Unit =
    def create(name: String, path: String) = app.send("POST", "/api/v1/instruments/dynamic", Some(
      s"""{"name":"$name","sourceType":"api_endpoint","config":{"url":"$endpointUrl/$path"}}"""), owner)
    assertEquals(201, create("ping", "fast").statusCode())
    assertEquals(403, app.send("POST", "/api/v1/instruments/dynamic", Some("{}"), guest).statusCode())
    // The reply starts with "pong {", showing that the JSON parameters were posted as the request
    // body.
    assertTrue(invoke("ping", Json.obj("q" -> Json.fromInt(1))).toOption.flatMap(_.data).exists(_.noSpaces.contains("pong {")))

    assertEquals(201, create("slow", "slow").statusCode())
    // The 300 ms override on "slow" is listed under userOverrides. Against the endpoint's 3-second
    // delay, the call ends with Timeout status.
    val set = app.send("PUT", "/api/v1/instruments/timeouts", Some("""{"overrides":{"slow":{"maxMs":300}}}"""), owner)
    assertTrue(set.body().contains("\"userOverrides\":[\"slow\"]"), set.body())
    assertEquals(Some(InstrumentResultStatus.Timeout), invoke("slow", Json.obj()).toOption.map(_.status))

    // Replacing the prompt instrument's definition is echoed in the reply, and its new description
    // appears in the owner's catalog.
    val update = app.send("PUT", "/api/v1/instruments/prompt/text_assist", Some(
      """{"description":"Rewrites text","promptTemplate":"Rewrite: {{text}}","maxTokens":200,"parseAsJson":false,"modelHint":"Full","riskLevel":"ReadOnly"}"""), owner)
    assertEquals(200, update.statusCode(), update.body())
    assertTrue(update.body().contains("\"promptTemplate\":\"Rewrite: {{text}}\""))
    assertTrue(app.get("/api/v1/instruments", owner*).body().contains("\"description\":\"Rewrites text\""))
