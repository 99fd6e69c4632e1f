/*
 * Starts the application once per class, with a MarketplaceStub server as its platform URL and a
 * data dir that already holds one plugin. It covers plugins loaded at startup, installed from a
 * jar path in each isolation mode, refused for requiring a newer core, and browsed, installed,
 * updated and removed through the marketplace routes. The shelf is filled with three built jars
 * before MarketplaceStub starts on it. Invocations go straight to the instrument manager with a
 * 60-second wait, and routes are called with the owner's bearer token. stop shuts the instrument
 * manager down before stopping the app and the server.
 */
package unnamed

import hefty.core.instrument.{InstrumentMgmtError, InstrumentResult, InvocationContext, InvocationError}
import hefty.core.instrument.plugin.ExamplePluginJar.{build, manifest}
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import stubs.MarketplaceStub
import unnamed.InstrumentRequests.RunInstrumentRequest

import java.nio.file.Files
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext}

/** Plugins from the program's start: loaded from the data dir, installed by jar path and from the marketplace stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginJobsTest:
  private given ExecutionContext = ExecutionContext.global
  private val tmp = Files.createTempDirectory("plugin-jobs")
  private val shelf = tmp.resolve("shelf")
  // Two versions of market, both class-loader isolated, give the update check a newer version to
  // offer. ledger's category is what the finance filter matches.
  build(shelf, manifest(id = "market", mode = "ClassLoaderIsolated"))
  build(shelf, manifest(id = "market", version = "1.1.0", mode = "ClassLoaderIsolated"))
  build(shelf, manifest(id = "ledger", extra = Seq("category" -> "finance".asJson)))
  private val stub = MarketplaceStub.start(shelf)
  // a plugin already in <data dir>/plugins, for the plans that bought it, renamed by its setting
  private val dataDir = Files.createTempDirectory("hefty-data")
  // availableForPlans limits preloaded to the enterprise plan, so an invocation without that plan
  // gets UNAUTHORIZED_PLAN.
  build(dataDir.resolve("plugins"), manifest(id = "preloaded", extra = Seq("availableForPlans" -> List("enterprise").asJson)))
  /**
   * These settings set the instrument names preloaded_shout and market_shout, while the example
   * plugin installed by path is invoked as example_shout.
   */
  private val app = TestApp.start(Map(
    "hefty.platform.url" -> stub.url,
    "hefty.plugins.preloaded.instrument" -> "preloaded_shout",
    "hefty.plugins.market.instrument" -> "market_shout"), dataDir)
  private val ownerKey = "owner-key"
  /**
   * The owner token is fetched once at construction; .get fails class setup if no token comes
   * back.
   */
  private val auth = "Authorization" -> s"Bearer ${json(app.send("POST", "/api/v1/auth/authenticate",
    Some(s"""{"publicKey":"$ownerKey"}""")).body()).hcursor.get[String]("token").toOption.get}"

  @AfterAll def stop(): Unit =
    app.services.instrumentManager.shutdown()
    app.stop()
    stub.stop()

  private def json(text: String): Json = parse(text).toOption.get
  private def call(method: String, path: String, body: Option[Json] = None) =
    // Sends with the owner's header and returns the status with the parsed body; a non-JSON body
    // makes json throw.
    val response = app.send(method, path, body.map(_.noSpaces), Seq(auth))
    (response.statusCode(), json(response.body()))
  /**
   * Invokes through the manager rather than HTTP, with the Owner role and an optional billing
   * plan. An unknown instrument is a Left, while a plan refusal is a Right result carrying an
   * error code.
   */
  private def invoke(name: String, plan: Option[String] = None): Either[InstrumentMgmtError, InstrumentResult] =
    val context = InvocationContext("activity-1", "session-1", None, billingPlan = plan)
    Await.result(app.services.instrumentManager.invoke(
      RunInstrumentRequest(name, Json.obj("text" -> "hi".asJson), context, Set(UserRole.Owner))), 60.seconds)
  /**
   * Falls back to text naming the instrument, so a failed invocation shows up in the assertion
   * message.
   */
  private def stdout(name: String, plan: Option[String] = None): String =
    invoke(name, plan).toOption.flatMap(_.data).flatMap(_.hcursor.get[String]("stdout").toOption).getOrElse(s"no output from $name")
  private def listed(): Map[String, Json] =
    // Keys the plugin listing by id; a later entry with the same id replaces an earlier one.
    call("GET", "/api/v1/plugins")._2.asArray.get.map(p => p.hcursor.get[String]("id").toOption.get -> p).toMap

  @Test def loadedAtStartThenInstalledInvokedListedAndUninstalledInEachIsolationMode(): Unit =
    assertTrue(stdout("preloaded_shout", Some("enterprise")).startsWith("HI pid="))
    assertEquals(Some("UNAUTHORIZED_PLAN"), invoke("preloaded_shout").toOption.flatMap(_.error).map(_.code))

    // Only External mode runs the plugin in another process: its reported pid then differs from
    // this JVM's pid, while the other modes report this one.
    val ownPid = ProcessHandle.current().pid()
    for mode <- List("InProcess", "ClassLoaderIsolated", "External") do
      // The same plugin id, example, is installed, checked and removed in each mode, so each round
      // starts with it absent.
      val jar = build(tmp.resolve(s"src-$mode"), manifest(mode = mode))
      val (status, installed) = call("POST", "/api/v1/plugins/install", Some(Json.obj("jarPath" -> jar.toString.asJson)))
      assertEquals((200, Some(mode)), (status, installed.hcursor.get[String]("isolationMode").toOption), installed.noSpaces)
      val out = stdout("example_shout")
      assertTrue(out.startsWith("HI pid="), out)
      assertEquals(mode == "External", !out.contains(s"pid=$ownPid "), s"$mode: $out")
      assertEquals(Some(List("example_shout")), listed().get("example").flatMap(_.hcursor.get[List[String]]("instruments").toOption))

      assertEquals(200, call("DELETE", "/api/v1/plugins/example")._1)
      assertFalse(listed().contains("example"))
      assertEquals(Left(InvocationError("Unknown instrument: example_shout")), invoke("example_shout"))
    // After the last removal, a second delete answers 404.
    assertEquals(404, call("DELETE", "/api/v1/plugins/example")._1)

  @Test def aPluginNeedingANewerCoreIsRefusedWithItsMessage(): Unit =
    val jar = build(tmp.resolve("src-newer"), manifest(id = "newer", extra = Seq("minHeftyVersion" -> "9.0.0".asJson)))
    val (status, answer) = call("POST", "/api/v1/plugins/install", Some(Json.obj("jarPath" -> jar.toString.asJson)))
    // The 400 message names the required and current versions, and the refused plugin still
    // appears in the listing with failure kind coreTooOldForPlugin.
    assertEquals((400, Some(s"Plugin newer requires Hefty >= 9.0.0 but current is ${ApiVersions.coreVersion}")),
      (status, answer.hcursor.get[String]("error").toOption))
    assertEquals(Some("coreTooOldForPlugin"),
      listed().get("newer").flatMap(_.hcursor.downField("failureReason").get[String]("kind").toOption))

  @Test def browseSeeInstallInvokeUpdateAndUninstallFromTheMarketplace(): Unit =
    def ids(query: String) = call("GET", s"/api/v1/marketplace/plugins$query")._2.hcursor.downField("plugins")
      .as[List[Json]].toOption.get.map(_.hcursor.get[String]("pluginId").toOption.get)
    // Category and search each narrow the listing to a single plugin.
    assertEquals((List("ledger", "market"), List("ledger"), List("market")),
      (ids(""), ids("?category=finance"), ids("?search=Example%20market")))

    val (status, detail) = call("GET", "/api/v1/marketplace/plugins/market")
    // Versions come newest first, and market is not yet installed.
    assertEquals((200, Some(List("1.1.0", "1.0.0")), Some(false)), (status,
      detail.hcursor.downField("versions").as[List[Json]].toOption.map(_.flatMap(_.hcursor.get[String]("version").toOption)),
      detail.hcursor.downField("plugin").get[Boolean]("installed").toOption))
    assertEquals(404, call("GET", "/api/v1/marketplace/plugins/missing")._1)

    val request = Some(Json.obj("pluginId" -> "market".asJson, "version" -> "1.0.0".asJson))
    // Marking this version damaged makes its checksum check fail, so the install answers 502 and
    // leaves nothing installed. The mark is cleared right away so the next install succeeds.
    stub.damaged.put(("market", "1.0.0"), ())
    val (badStatus, bad) = call("POST", "/api/v1/marketplace/install", request)
    stub.damaged.clear()
    assertEquals(502, badStatus)
    assertTrue(bad.hcursor.get[String]("error").exists(_.startsWith("Checksum mismatch for market v1.0.0")), bad.noSpaces)
    assertFalse(listed().contains("market"))

    assertEquals(200, call("POST", "/api/v1/marketplace/install", request)._1)
    // MarketplaceStub records each install under the plugin and the owner key, and the marketplace
    // uninstall below empties that record again.
    assertEquals(Map(("market", ownerKey) -> "1.0.0"), stub.installs.toMap)
    assertTrue(stdout("market_shout").startsWith("HI pid="))
    assertEquals(Some("1.0.0"), call("GET", "/api/v1/marketplace/plugins/market")._2.hcursor
      .downField("plugin").get[String]("installedVersion").toOption)
    // With 1.0.0 installed and 1.1.0 on the shelf, exactly one update entry is offered.
    val updates = call("GET", "/api/v1/marketplace/updates")._2.asArray.get
    assertEquals(List(("market", "1.0.0", "1.1.0")), updates.toList.map(u => (u.hcursor.get[String]("pluginId").toOption.get,
      u.hcursor.get[String]("currentVersion").toOption.get, u.hcursor.get[String]("availableVersion").toOption.get)))

    assertEquals(200, call("DELETE", "/api/v1/marketplace/install/market")._1)
    assertTrue(stub.installs.isEmpty)
    // After the marketplace uninstall, the renamed instrument can no longer be invoked.
    assertTrue(invoke("market_shout").isLeft)
