/*
 * Runs the application with a temporary data dir holding one premium licence signed by a freshly
 * made root, and with that root as the trust anchor. It checks how the plan follows licences and
 * the platform link: the plan starts at basic, becomes premium after a recheck, stays premium when
 * the link is unreachable, and drops back to basic when LicenseCheckStub refuses the certificate.
 * The app and the server are stopped in finally, whatever the outcome.
 */
package unnamed

import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stubs.LicenseCheckStub

import java.net.ServerSocket
import java.nio.file.Files

/** Licences and the platform link, from the program's start behind the gate. */
class PlatformJobsTest:
  /**
   * Polls every 100 ms for up to 10 seconds, then asserts once more so that a timeout fails the
   * test.
   */
  private def eventually(check: => Boolean): Unit =
    val deadline = System.currentTimeMillis() + 10_000
    while !check && System.currentTimeMillis() < deadline do Thread.sleep(100)
    assertTrue(check)

  @Test def licencesArePublishedConfirmedAndRevoked(): Unit =
    val root = LicenseFixtures.issue("Root", ca = true, keyCertSign = Some(true))
    val dataDir = Files.createTempDirectory("hefty-platform")
    Files.createDirectories(dataDir.resolve("license"))
    Files.writeString(dataDir.resolve("license/premium.crt"),
      LicenseFixtures.issue("Licensee", Some(root), level = Some("premium")).pem)
    val stub = LicenseCheckStub.start()
    val app = TestApp.start(dataDir = dataDir, root = root.anchor)
    try
      val owner = app.as(app.authenticate("owner-key"))
      def plan = parse(app.get("/api/v1/platform/plan", owner*).body()).flatMap(_.hcursor.get[String]("slug"))
      // The licence on disk is not reflected until a recheck, which is accepted with 202 and
      // completes in the background.
      assertEquals(Right("basic"), plan)
      assertEquals(202, app.send("POST", "/api/v1/platform/recheck", None, owner).statusCode())
      eventually(plan == Right("premium"))
      assertTrue(app.get("/api/v1/platform/certificates", owner*).body().contains("\"level\":\"premium\""))

      // a platform link without a key is not configured; an unreachable one leaves the level
      assertEquals(200, app.send("PUT", "/api/v1/platform/config", Some("""{"enabled":true}"""), owner).statusCode())
      // Enabling the link without an API key makes confirm answer 503.
      assertEquals(503, app.send("POST", "/api/v1/platform/certificates/confirm", None, owner).statusCode())
      // Bound and closed at once, giving a port nothing listens on.
      val deadPort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
      app.send("PUT", "/api/v1/platform/config", Some(s"""{"url":"http://127.0.0.1:$deadPort"}"""), owner)
      app.send("PUT", "/api/v1/secrets", Some("""{"key":"platform.api-key","value":"k-123"}"""), owner)
      // With a key but no reachable platform, confirm answers 502, and a recheck half a second
      // later still leaves premium in place.
      assertEquals(502, app.send("POST", "/api/v1/platform/certificates/confirm", None, owner).statusCode())
      app.send("POST", "/api/v1/platform/recheck", None, owner)
      Thread.sleep(500)
      assertEquals(Right("premium"), plan)

      // the stand-in refuses every certificate: the level is revoked; the secret was the key it got
      val set = app.send("PUT", "/api/v1/platform/config", Some(s"""{"url":"${stub.url}"}"""), owner)
      val config = parse(set.body()).toOption.get.hcursor
      assertEquals(Right(true), config.get[Boolean]("enabled"))
      assertEquals(Right(true), config.get[Boolean]("apiKeySet"))
      val confirm = app.send("POST", "/api/v1/platform/certificates/confirm", None, owner)
      assertTrue(confirm.body().contains("\"valid\":false"), confirm.body())
      // The server received the secret stored earlier under platform.api-key.
      assertEquals(Some("k-123"), stub.lastApiKey)
      eventually(plan == Right("basic"))

      // a user who is neither Owner nor Admin may read but not change the link or set secrets
      val user = app.as(app.authenticate("user-key"))
      assertEquals(200, app.get("/api/v1/platform/config", user*).statusCode())
      assertEquals(403, app.send("PUT", "/api/v1/secrets", Some("""{"key":"x","value":"y"}"""), user).statusCode())
    finally
      app.stop()
      stub.stop()
