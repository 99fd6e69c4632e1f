/*
 * Runs the marketplace client end to end against a local stub that serves jars built into a shelf
 * directory. It covers the catalog with category and search filters, plugin detail,
 * checksum-checked download, install through a PluginManager, install and uninstall reports, and
 * update detection. Updates are worked out from pm.listPlugins(), so the install has to happen
 * before checkUpdates. The stub and the manager are created before the try and stopped in the
 * finally, so a failed assertion still shuts both down.
 */
package hefty.core.instrument.plugin

import io.circe.Json
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stubs.MarketplaceStub

import java.nio.file.Files
import scala.concurrent.duration.*
import scala.concurrent.{ Await, Future }

class PluginMarketplaceTest:
  import PluginTesting.{ *, given }
  import ExamplePluginJar.{ build, manifest }

  /**
   * Every client call returns a Future; a 30-second bound makes a hung stub fail the test instead
   * of stalling it.
   */
  private def await[A](f: Future[A]): A = Await.result(f, 30.seconds)

  @Test def browseInstallFromTheMarketplaceAndSeeUpdates(): Unit =
    val tmp = Files.createTempDirectory("marketplace")
    val shelf = tmp.resolve("shelf")
    // The shelf holds example 1.0.0, example 1.1.0 and ledger tagged finance; versions of one id
    // fold into a single entry, so total is 2 and example's latest is 1.1.0.
    build(shelf, manifest(mode = "ClassLoaderIsolated"))
    // Keeps the 1.1.0 jar's path so its bytes and size can be checked against the reported update.
    val newer = build(shelf, manifest(version = "1.1.0", mode = "ClassLoaderIsolated"))
    build(shelf, manifest(id = "ledger", extra = Seq("category" -> "finance".asJson)))
    val stub = MarketplaceStub.start(shelf)
    val client = PluginMarketplaceClient(stub.url, "test-key")
    val pm = PluginManager(tmp.resolve("plugins"), None)
    pm.initialize()
    try
      val all = await(client.fetchCatalog())
      assertEquals((2, List("example" -> Some("1.1.0"), "ledger" -> Some("1.0.0"))),
        (all.total, all.plugins.map(p => p.pluginId -> p.latestVersion.map(_.version))))
      assertEquals(List("ledger"), await(client.fetchCatalog(category = Some("finance"))).plugins.map(_.pluginId))
      assertEquals(List("example"), await(client.fetchCatalog(search = Some("Example example"))).plugins.map(_.pluginId))

      val detail = await(client.getPluginDetail("example")).get
      assertEquals(List("1.1.0", "1.0.0"), detail.versions.map(_.version))
      // An unknown id yields None rather than a failed future.
      assertEquals(None, await(client.getPluginDetail("missing")))
      val v1 = detail.versions.find(_.version == "1.0.0").get

      // a wrong SHA-256 is refused and nothing is written
      val refused = await(client.downloadPlugin("example", "1.0.0", tmp.resolve("bad"), Some("0" * 64)).failed)
      assertTrue(refused.getMessage.startsWith("Checksum mismatch for example v1.0.0"), refused.getMessage)
      // Files.list throws on a missing directory, so this also shows the refused download left the
      // target directory present but empty.
      assertEquals(0L, Files.list(tmp.resolve("bad")).count())

      // install: download with the checksum check, load, report
      val jar = await(client.downloadPlugin("example", "1.0.0", tmp.resolve("downloads"), Some(v1.artifactSha256)))
      assertEquals(Right("1.0.0"), pm.installPlugin(jar).map(_.version))
      await(client.reportInstall("agent-1", "example", "1.0.0"))
      assertEquals(Map(("example", "agent-1") -> "1.0.0"), stub.installs.toMap)
      assertTrue(shout(pm).startsWith("HI pid="))

      // Hex-encodes the SHA-256 of the 1.1.0 jar as two lowercase digits per byte, the form the
      // update entry must carry.
      val sha = java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(newer)).map(b => f"$b%02x").mkString
      // Only example is installed, at 1.0.0, so exactly one update to 1.1.0 is reported; ledger
      // was never installed and gets no entry.
      assertEquals(List(MarketplaceUpdate("example", "1.0.0", "1.1.0", sha, Files.size(newer))),
        await(client.checkUpdates(pm.listPlugins())))

      assertTrue(pm.uninstallPlugin("example").isDefined)
      await(client.reportUninstall("agent-1", "example"))
      assertTrue(stub.installs.isEmpty)
    finally
      pm.shutdown()
      stub.stop()
