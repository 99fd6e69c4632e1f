/*
 * Checks how the program starts. With a trust anchor it serves the OpenAPI document and its docs
 * page; in the bad cases it refuses to start. The refusal helper builds an actor system over the
 * given data directory and settings, expects AppBootstrap.start to throw, and always terminates
 * the system. It then returns the exception so each case can check its message or type.
 */
package unnamed

import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import scala.concurrent.ExecutionContext

class StartTest:

  @Test def startsBehindTheGateAndServesTheDocs(): Unit =
    val app = TestApp.start()
    try
      val spec = app.get("/api/v1/docs/openapi.json")
      assertEquals(200, spec.statusCode())
      val json = parse(spec.body()).toOption.get
      assertEquals(Some("Hefty REST API"), json.hcursor.downField("info").get[String]("title").toOption)
      // The spec must list the event stream path and a bearerAuth security scheme.
      assertTrue(json.hcursor.downField("paths").downField("/api/v1/events").succeeded)
      assertTrue(json.hcursor.downField("components").downField("securitySchemes").downField("bearerAuth").succeeded)
      val page = app.get("/api/v1/docs/index.html")
      assertEquals(200, page.statusCode())
      assertTrue(page.body().contains("openapi.json"))
    finally app.stop()

  private def refusal(settings: Map[String, AnyRef], dataDir: java.nio.file.Path, withAnchor: Boolean,
                      models: Option[(String, String, String) => ModelManager] = None): Exception =
    given system: org.apache.pekko.actor.typed.ActorSystem[Nothing] = TestApp.systemFor(dataDir, settings)
    given ExecutionContext = system.executionContext
    try
      // Option.when passes no anchor override when withAnchor is false.
      assertThrows(classOf[Exception], () =>
        AppBootstrap.start(models, Option.when(withAnchor)(TestApp.anchor)))
    finally system.terminate()

  @Test def refusesToStartOnTheGateABadDataDirOrABadConfig(): Unit =
    val gate = refusal(Map.empty, Files.createTempDirectory("hefty-gate"), withAnchor = false)
    assertTrue(gate.getMessage.startsWith("License root certificate check failed"), gate.getMessage)

    val unwritable = Files.createTempDirectory("hefty-unwritable")
    // A non-empty directory created at the .hefty-write-test entry is expected to make the data
    // directory count as not writable.
    Files.createDirectories(unwritable.resolve(".hefty-write-test").resolve("blocker"))
    val dir = refusal(Map.empty, unwritable, withAnchor = true)
    assertTrue(dir.getMessage.startsWith(s"Data directory '$unwritable' is not writable"), dir.getMessage)
    val file = Files.createTempFile("hefty-not-a-dir", ".txt")
    // A plain file given as data directory is expected to fail with an IOException, so only the
    // type is checked.
    assertTrue(refusal(Map.empty, file, withAnchor = true).isInstanceOf[java.io.IOException])

    val bad = refusal(Map("hefty.cognition.provider" -> "nope", "hefty.cognition.max-tokens" -> "-1"),
      Files.createTempDirectory("hefty-bad"), withAnchor = true)
    // Both bad settings are reported together, hence the count of 2.
    assertTrue(bad.getMessage.startsWith("Invalid configuration (2 error(s))"), bad.getMessage)
    assertTrue(bad.getMessage.contains("unknown provider 'nope'"))

  @Test def aFailureMidwayIsRethrownAfterTheCleanup(): Unit =
    // The model factory throws, and the test expects its own message to come back from start.
    val boom = refusal(Map("hefty.cognition.configured-at" -> "2026-01-01T00:00:00Z"),
      Files.createTempDirectory("hefty-midway"), withAnchor = true,
      models = Some((_, _, _) => throw new IllegalStateException("model host unreachable")))
    assertEquals("model host unreachable", boom.getMessage)
