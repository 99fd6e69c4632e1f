/*
 * Tests PlatformClient against the LicenseCheckStub HTTP server, and the LicenseRecheck actor that
 * publishes the license level into an AtomicReference. Each test gets its own root CA, and
 * certificates it signs are written under a temp data dir's license folder and read by
 * loadLicensesAt. The actor's timers are set to an hour, so runs happen only on RecheckNow, and
 * the test swaps the platform config through configRef between runs.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stubs.LicenseCheckStub
import unnamed.LicenseFixtures.issue
import unnamed.LicenseRecheck.RecheckNow
import unnamed.ServerConfig.PlatformConfig

import java.net.ServerSocket
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}
import scala.concurrent.duration.*

class LicenseRecheckTest:
  private val root = issue("Test Root", ca = true, keyCertSign = Some(true))
  private def platform(url: String, enabled: Boolean = true) = PlatformConfig(enabled, url, Some("key-1"), 60, false)
  /**
   * Binding and then closing an ephemeral loopback port yields a URL where nothing listens, so
   * connections to it fail.
   */
  private def deadUrl = { val s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress); s.close(); s"http://127.0.0.1:${s.getLocalPort}" }

  private def eventually(cond: => Boolean): Unit =
    val deadline = System.nanoTime() + 10.seconds.toNanos
    // Polls every 20 ms for up to 10 seconds, then asserts the condition one last time.
    while !cond && System.nanoTime() < deadline do Thread.sleep(20)
    assertTrue(cond)

  @Test def platformClientSendsKeyAndDecodesAnswer(): Unit =
    val stub = LicenseCheckStub.start()
    try
      val answer = PlatformClient(platform(stub.url)).confirm(List(LicenseCertificateSummary("ab12", "1f", "premium")))
      // The stub answers valid = false for the one summary sent.
      assertEquals(LicenseVerificationResponse(List(LicenseVerificationEntry("ab12", valid = false))), answer.get)
      assertEquals(Some("key-1"), stub.lastApiKey)
      assertTrue(PlatformClient(platform(deadUrl)).confirm(Nil).isFailure)
    finally stub.stop()

  @Test def recheckPublishesLevelAndAppliesPlatformVerdict(): Unit =
    val dataDir = Files.createTempDirectory("recheck")
    val levelRef = new AtomicReference[Option[LicenseLevel]](None)
    val configRef = new AtomicReference(platform(deadUrl, enabled = false))
    val loads = new AtomicInteger()
    // Loads are counted through a wrapper so the test can see when a run has started.
    val load = LicenseRecheck.loadLicensesAt(dataDir, root.anchor)
    val stub = LicenseCheckStub.start()
    val system = ActorSystem(LicenseRecheck.recheckBehavior(levelRef, () => Instant.now(), configRef, PlatformClient(_),
      initialCheckDelay = 1.hour, recheckInterval = 1.hour, loadLicenses = at => { loads.incrementAndGet(); load(at) }), "recheck")
    // Returns once a run triggered now has completed: runs are serial, so the next load starts after it.
    def recheck(): Unit =
      val before = loads.get
      system ! RecheckNow
      eventually(loads.get > before)
      system ! RecheckNow
      eventually(loads.get > before + 1)
    try
      recheck()
      // There is no license directory yet, so no level is published.
      assertEquals(None, levelRef.get)
      Files.createDirectories(dataDir.resolve("license"))
      Files.writeString(dataDir.resolve("license/premium.crt"), issue("Licensee", Some(root), level = Some("premium")).pem)
      system ! RecheckNow
      // A premium certificate signed by the root raises the level on the next run.
      eventually(levelRef.get == Some(LicenseLevel.Premium))
      // Platform link on but unreachable: the level stands.
      configRef.set(platform(deadUrl))
      recheck()
      assertEquals(Some(LicenseLevel.Premium), levelRef.get)
      // The stand-in refuses every certificate: the level is revoked.
      configRef.set(platform(stub.url))
      system ! RecheckNow
      // The stub's refusal clears the level, and the stub saw the configured API key.
      eventually(levelRef.get.isEmpty)
      assertEquals(Some("key-1"), stub.lastApiKey)
    finally
      system.terminate()
      stub.stop()
