/*
 * Tests PluginManager end to end with real jars from ExamplePluginJar. They cover install, invoke,
 * list and uninstall in all three isolation modes, and refusals with their recorded failure kinds.
 * They also check concurrent calls into one External plugin, manifest decoding, SemVer ordering,
 * and the ordering and pruning of a plugin folder loaded at start. Each test uses its own
 * subfolder of one temporary directory, and PluginTesting.shout invokes an instrument and returns
 * its stdout.
 */
package hefty.core.instrument.plugin

import hefty.core.instrument.*
import io.circe.Json
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{ Files, Path }
import scala.concurrent.duration.*
import scala.concurrent.{ Await, ExecutionContext, Future }
import scala.jdk.CollectionConverters.*

object PluginTesting:
  /**
   * The global context runs the invocation futures and Future.traverse.
   */
  given ExecutionContext = ExecutionContext.global
  val ctx: InvocationContext = InvocationContext("activity-1", "session-1", None)

  /** Invokes the instrument with {"text":"hi"} and returns its stdout. */
  def shout(pm: PluginManager, name: String = "example_shout"): String =
    // `.get` fails the test when no instrument by that name is registered.
    val result = Await.result(pm.get(name).get.invoke(Json.obj("text" -> "hi".asJson), ctx), 60.seconds)
    assertEquals(InstrumentResultStatus.Success, result.status)
    result.data.get.hcursor.get[String]("stdout").toOption.get

class PluginManagerTest:
  import PluginTesting.{ *, given }
  import ExamplePluginJar.{ build, manifest }

  /**
   * Each test works in its own subfolder, so managers never load jars meant for another test.
   */
  private val tmp = Files.createTempDirectory("plugins")
  private def jars(dir: Path) = Files.list(dir).iterator.asScala.count(_.toString.endsWith(".jar"))

  @Test def installInvokeListAndUninstallInEachIsolationMode(): Unit =
    val ownPid = ProcessHandle.current().pid()
    for mode <- List("InProcess", "ClassLoaderIsolated", "External") do
      val dir = tmp.resolve(mode)
      val pm = PluginManager(dir, None)
      pm.initialize()
      try
        // The jar is built outside the manager's folder, so installing must copy it in, and after
        // uninstalling the folder is expected to hold zero jars.
        assertEquals(Right("example"), pm.installPlugin(build(tmp.resolve(s"src-$mode"), manifest(mode = mode))).map(_.id))
        val out = shout(pm)
        assertTrue(out.startsWith("HI pid="), out)
        // The trailing space stops a pid that merely begins with this process's digits from
        // counting as a match. Only External must run in another process, and only
        // ClassLoaderIsolated must use a loader other than the system one.
        assertEquals(mode == "External", !out.contains(s"pid=$ownPid "), s"$mode: $out")
        assertEquals(mode == "ClassLoaderIsolated", out.endsWith("hostLoader=false"), s"$mode: $out")
        assertEquals(List(("example", mode, List("example_shout"))),
          pm.listPlugins().map(i => (i.manifest.id, i.manifest.isolationMode.toString, i.instrumentNames)))
        assertEquals(Some(InstrumentOrigin.Plugin("example")), pm.get("example_shout").map(_.origin))
        assertTrue(pm.listPlugins().head.asJson.hcursor.get[String]("state").contains("initialized"))
        // a manager started on the same folder loads what was installed
        val restarted = PluginManager(dir, None)
        restarted.initialize()
        try assertTrue(shout(restarted).startsWith("HI"))
        finally restarted.shutdown()
        assertTrue(pm.uninstallPlugin("example").isDefined)
        // Uninstalling must remove the listing, the instrument and the jar on disk.
        assertEquals((Nil, None, 0), (pm.listPlugins(), pm.get("example_shout"), jars(dir)))
      finally pm.shutdown()

  @Test def refusesNewerCoreOtherPlatformMissingDependencyAndTakenName(): Unit =
    val pm = PluginManager(tmp.resolve("refusals"), None)
    pm.initialize()
    // Picks a platform that is neither All nor the current one. `.get` fails if no such platform
    // exists.
    val other = Platform.values.find(p => p != Platform.All && p != Platform.current).get
    def install(id: String, extra: (String, Json)*) =
      pm.installPlugin(build(tmp.resolve("src-refusals"), manifest(id = id, extra = extra))).left.map(_.message)
    try
      // The messages are compared exactly, including the running version 0.36.2.
      assertEquals(Left("Plugin newer requires Hefty >= 9.0.0 but current is 0.36.2"),
        install("newer", "minHeftyVersion" -> "9.0.0".asJson))
      assertEquals(Left(s"Plugin elsewhere requires platforms List($other) but current is ${Platform.current}"),
        install("elsewhere", "platforms" -> Json.arr(other.toString.asJson)))
      assertEquals(Left("Plugin needy requires dependency base which is not loaded"),
        install("needy", "dependencies" -> Json.arr("base".asJson)))
      assertEquals(Right("example"), install("example").map(_.id))
      // copycat uses the same provider, so it declares example_shout again and collides with
      // example.
      assertEquals(Left("Plugin copycat instrument 'example_shout' conflicts with plugin 'example'"), install("copycat"))
      assertEquals(List("example"), pm.listPlugins().map(_.manifest.id))
      val failed = pm.listFailedPlugins().map(i => i.manifest.id -> i.failureReason.map(_.kind)).toMap
      // Only the version refusal gets its own kind; the platform, dependency and name-conflict
      // refusals are all recorded as "other".
      assertEquals(Map("newer" -> Some("coreTooOldForPlugin"), "elsewhere" -> Some("other"),
        "needy" -> Some("other"), "copycat" -> Some("other")), failed)
      // a refused External plugin's child JVM is ended
      def children() = ProcessHandle.current().children().count()
      // farcopy runs External and collides on example_shout. The check polls up to 50 times, every
      // 100 ms, until the child-process count is back to its earlier value.
      val before = children()
      assertTrue(install("farcopy", "isolationMode" -> "External".asJson).isLeft)
      assertEquals(before, Iterator.continually { Thread.sleep(100); children() }.take(50).find(_ == before).getOrElse(children()))
    finally pm.shutdown()

  @Test def concurrentCallsToTwoInstrumentsOfOneExternalPluginEachGetTheirOwnAnswer(): Unit =
    // The per-plugin config "second" makes the provider create example_echo next to example_shout,
    // both served by one External process.
    val pm = PluginManager(tmp.resolve("concurrent"), None, None, Map("example" -> Map("second" -> "example_echo")))
    pm.initialize()
    try
      assertTrue(pm.installPlugin(build(tmp.resolve("src-concurrent"), manifest(mode = "External"))).isRight)
      // Forty calls alternate between the two instruments. Each answer must start with "CALL i "
      // for its own i, and the space keeps call 1 from accepting call 10's output.
      val calls = (1 to 40).map(i => i -> (if i % 2 == 0 then "example_shout" else "example_echo"))
      val answers = Await.result(Future.traverse(calls) { (i, name) =>
        pm.get(name).get.invoke(Json.obj("text" -> s"call $i".asJson), ctx).map(i -> _.data.get.hcursor.get[String]("stdout"))
      }, 60.seconds)
      answers.foreach((i, out) => assertTrue(out.exists(_.startsWith(s"CALL $i ")), s"call $i got $out"))
    finally pm.shutdown()

  @Test def manifestSemVerAndLoadOrderRules(): Unit =
    // The mode "sandboxed" must decode as ClassLoaderIsolated and a null description as "".
    val sandboxed = manifest(mode = "sandboxed", extra = Seq("description" -> Json.Null))
    assertEquals(Right((IsolationMode.ClassLoaderIsolated, "")),
      sandboxed.as[PluginManifest].map(m => (m.isolationMode, m.description)))
    assertTrue(sandboxed.mapObject(_.remove("platforms")).as[PluginManifest].isLeft)
    assertTrue(sandboxed.mapObject(_.add("isolationMode", "Docker".asJson)).as[PluginManifest]
      .left.exists(_.getMessage.contains("Unknown isolation mode: Docker")))

    // Numeric parts compare as numbers (10 > 9), and a release ranks above its pre-release.
    // Numeric pre-release ids compare as numbers, an alphanumeric id ranks above a numeric one,
    // and build metadata is ignored.
    assertTrue(SemVer.compare("1.10.0", "1.9.9") > 0)
    assertTrue(SemVer.compare("1.0.0", "1.0.0-rc.1") > 0)
    assertTrue(SemVer.compare("1.0.0-rc.10", "1.0.0-rc.9") > 0)
    assertTrue(SemVer.compare("1.0.0-alpha", "1.0.0-1") > 0)
    assertEquals(0, SemVer.compare("1.2.3+build.5", "1.2.3"))

    // a folder read at start: dependencies first, the newest of two jars kept (the other deleted),
    // a dependency cycle refused, and ABI stamps below the floor or of another major refused
    val dir = tmp.resolve("ordered")
    // Every put writes into the same folder, with a default ABI of 0.35.0, which is above the
    // 0.34.1 floor named in the expected message.
    def put(id: String, version: String = "1.0.0", deps: List[String] = Nil, abi: String = "0.35.0") =
      build(dir, manifest(id, version, extra = Seq("dependencies" -> deps.asJson, "coreAbiVersion" -> abi.asJson)))
    // The chain c→b→a is written in reverse order. a exists at 1.2.0 and at 0.9.0, and the 0.9.0
    // jar is expected to be deleted.
    put("c", deps = List("b")); put("b", deps = List("a")); put("a", "1.2.0"); val stale = put("a", "0.9.0")
    // x and y depend on each other. ancient is below the ABI floor, and future carries a major
    // version other than the running one.
    put("x", deps = List("y")); put("y", deps = List("x")); put("ancient", abi = "0.30.0"); put("future", abi = "1.0.0")
    val ids = List("a", "b", "c", "x", "y", "ancient", "future")
    // A distinct instrument name per id avoids a clash on example_shout, which would refuse all
    // but the first plugin.
    val pm = PluginManager(dir, None, None, ids.map(id => id -> Map("instrument" -> s"${id}_shout")).toMap)
    try
      val results = pm.loadPluginsFromDirectory()
      // Only a, b and c load, in dependency order.
      assertEquals(List("a", "b", "c"), results.collect { case Right(m) => m.id })
      assertEquals(Some("1.2.0"), pm.getPlugin("a").map(_.manifest.version))
      assertFalse(Files.exists(stale))
      assertTrue(shout(pm, "c_shout").startsWith("HI"))
      // Each side of the cycle is reported as a missing dependency, and the ABI stamp 1.0.0 is
      // reported as a version requirement.
      assertEquals(Set(
        "Plugin x requires dependency y which is not loaded", "Plugin y requires dependency x which is not loaded",
        "Plugin ancient was compiled for core line 0.30.0, which is below the minimum supported ABI 0.34.1 — the running Hefty version is 0.36.2; upgrade the plugin",
        "Plugin future requires Hefty >= 1.0.0 but current is 0.36.2"),
        results.collect { case Left(e) => e.message }.toSet)
    finally pm.shutdown()
