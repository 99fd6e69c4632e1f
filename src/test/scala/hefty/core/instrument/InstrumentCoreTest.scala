/*
 * Unit tests for the instrument core's parts that need no actor system: risk-level parsing,
 * ranking and inference, and timeout configuration from HOCON and a user file. They also cover
 * path resolution and local-API URL matching in InvocationContext, capability inference in
 * InstrumentDescriptor, and how PluginSafety turns thrown errors into results. Each test builds
 * its inputs inline and shares only the metadata helper. Temporary files and directories made here
 * are not removed.
 */
package hefty.core.instrument

import com.typesafe.config.ConfigFactory
import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, InvalidPathException, Paths}

class InstrumentCoreTest:

  /**
   * Fixes every metadata field except side effects, category, access mode and maximum timeout, so
   * each assertion turns only on those.
   */
  private def metadata(sideEffects: List[String], category: InstrumentCategory = InstrumentCategory.System,
                       accessMode: AccessMode = AccessMode.Exclusive, maxMs: Long = 120_000L) =
    InstrumentMetadata("probe", category, "probe", accessMode, Platform.All, Json.obj(), Json.obj(),
      sideEffects, 1_000L, maxMs)

  @Test def riskLevelParsingRankingAndInference(): Unit =
    assertEquals(Some(RiskLevel.SystemExecute), RiskLevel.parseStrict("SystemExecute"))
    assertEquals(None, RiskLevel.parseStrict("unknown"))
    assertTrue(RiskLevel.Critical.rank > RiskLevel.NetworkWrite.rank)
    assertTrue(RiskLevel.ReadOnly.rank < RiskLevel.NetworkRead.rank)
    // wallet with network gives Critical, and an empty side-effect list gives ReadOnly even in the
    // Filesystem category, so here the side effects drive the result more than the category.
    assertEquals(RiskLevel.Critical, RiskLevel.fromSideEffects(List("wallet", "network"), InstrumentCategory.Network))
    assertEquals(RiskLevel.ReadOnly, RiskLevel.fromSideEffects(Nil, InstrumentCategory.Filesystem))
    assertEquals(RiskLevel.LocalWrite, RiskLevel.fromSideEffects(List("cache"), InstrumentCategory.System))
    // the enum codec writes the case name and refuses an unknown one, naming what it decodes
    assertEquals(Json.fromString("NetworkRead"), (RiskLevel.NetworkRead: RiskLevel).asJson)
    // The decode failure message must mention "result status", which is how the enum codec names
    // the type it was decoding.
    assertTrue(decode[InstrumentResultStatus]("\"Nope\"").left.exists(_.getMessage.contains("result status")))
    assertEquals(Right(InstrumentResultStatus.Timeout), decode[InstrumentResultStatus]("\"Timeout\""))

  @Test def timeoutResolutionWithOverridesAndUserKeys(): Unit =
    val config = ConfigFactory.parseString(
      """hefty.instruments { action-timeout-buffer-ms = 5000
        |  timeouts { _default { max = 300s }, clock { max = 20s }, reasoning { default = 40s } } }""".stripMargin)
    val userFile = Files.createTempFile("timeouts", ".conf")
    // The user file repeats clock and sets its own _default of 1 s. Yet only clock is expected
    // among the user override names, and the 300 s result below shows the file's _default did not
    // replace the global one.
    Files.writeString(userFile, "hefty.instruments.timeouts { clock { max = 20s }, _default { max = 1s } }")
    val cfg = InstrumentTimeoutConfig.fromConfig(config, userFile)
    assertEquals(5000L, cfg.actionTimeoutBufferMs)
    assertEquals(Set("clock"), cfg.userOverrideNames)
    // reasoning has its own entry, so its 40 s default wins although the second key names clock.
    // The next line uses action, which has no entry, so clock's 20 s max applies.
    assertEquals(40_000L, cfg.resolveMax("reasoning", metadata(Nil), Some("clock")))
    assertEquals(20_000L, cfg.resolveMax("action", metadata(Nil), Some("clock")))
    // without an override the global default is a floor, and a larger metadata limit wins
    assertEquals(300_000L, cfg.resolveMax("action", metadata(Nil), Some("other")))
    // Metadata asks for 900 s, which is above the 300 s global default, so 900000 is returned.
    assertEquals(900_000L, cfg.resolveMax("action", metadata(Nil, maxMs = 900_000L), None))
    // An empty config read without a user file must equal the Empty constant.
    assertEquals(InstrumentTimeoutConfig.Empty, InstrumentTimeoutConfig.fromConfig(ConfigFactory.empty()))
    // A dotted key is quoted so it stays a single config path segment, and milliseconds are
    // written with an ms suffix: 1500 becomes "1500ms".
    assertEquals(Map("hefty.instruments.timeouts.\"a.b\".max" -> "1500ms"),
      InstrumentTimeoutConfig.toConfigMap(Map("a.b" -> InstrumentTimeoutConfig.Entry(1500))))
    // Entry decodes from a maxMs field.
    assertEquals(Right(Map("x" -> InstrumentTimeoutConfig.Entry(7))),
      decode[Map[String, InstrumentTimeoutConfig.Entry]]("""{"x":{"maxMs":7}}"""))

  @Test def invocationContextResolvesPaths(): Unit =
    val dir = Files.createTempDirectory("activity")
    // Relative paths normalize under conversationDirPath, so "x/../b.txt" becomes conv/b.txt, and
    // resolving creates conv. Absolute paths are normalized but not confined to it, and a
    // URL-shaped string throws InvalidPathException.
    val ctx = InvocationContext("a1", "s1", None, conversationDirPath = Some(dir.resolve("conv").toString))
    assertEquals(dir.resolve("conv/b.txt"), ctx.resolvePath("x/../b.txt"))
    assertTrue(Files.isDirectory(dir.resolve("conv")))
    assertEquals(Paths.get("/etc/hosts"), ctx.resolvePath("/etc/../etc/hosts"))
    assertThrows(classOf[InvalidPathException], () => ctx.resolvePath("HTTPS://example.org/x"))
    val bare = InvocationContext("a1", "s1", None)
    // With no conversation directory, a relative path resolves against the process working
    // directory.
    assertEquals(Paths.get("rel").toAbsolutePath.normalize(), bare.resolvePath("rel"))
    // the local API (which gets the agent token) is the base's own host and port only
    val local = bare.copy(localApiBaseUrl = Some("http://localhost:41890"))
    // Only the base's exact host and port match: port 418901 and a host that merely starts with
    // localhost:41890 are both rejected.
    assertEquals(List(true, false, false), List("http://localhost:41890/api/v1/x", "http://localhost:418901/x",
      "http://localhost:41890.example.org/x").map(local.isLocalApiUrl))
    // the stop callback does not travel and decodes to one that says false
    val back = decode[InvocationContext](ctx.copy(stopRequested = () => true).asJson.noSpaces)
    assertEquals(Right(false), back.map(_.stopRequested()))

  @Test def descriptorInfersCapabilitiesAndRisk(): Unit =
    // Exclusive filesystem access yields Write only and Shared adds Read. The Network category
    // without side effects yields Read and Network, and secrets plus shell yield Secrets and
    // Execute with no Read.
    val fs = InstrumentDescriptor.fromMetadata(metadata(List("filesystem")), InstrumentOrigin.Internal)
    assertEquals(Set(Capability.Write), fs.capabilities)
    assertEquals(RiskLevel.LocalWrite, fs.riskLevel)
    val shared = InstrumentDescriptor.fromMetadata(metadata(List("filesystem"), accessMode = AccessMode.Shared), InstrumentOrigin.Internal)
    assertEquals(Set(Capability.Read, Capability.Write), shared.capabilities)
    val net = InstrumentDescriptor.fromMetadata(metadata(Nil, InstrumentCategory.Network), InstrumentOrigin.Internal)
    assertEquals(Set(Capability.Read, Capability.Network), net.capabilities)
    val secret = InstrumentDescriptor.fromMetadata(metadata(List("secrets", "shell")), InstrumentOrigin.Internal)
    assertEquals(Set(Capability.Secrets, Capability.Execute), secret.capabilities)

  @Test def pluginSafetyTurnsThrowsIntoResults(): Unit =
    val ok = InstrumentResult.stdio("fine")
    // A block that does not throw has its result returned as the very same instance.
    assertSame(ok, PluginSafety.guard("p")(ok))
    // LinkageError, which is not a NonFatal throwable, is still caught and gets
    // LibraryInitErrorCode; an ordinary exception gets INTERNAL_ERROR.
    val fatal = PluginSafety.guard("p")(throw new LinkageError("bad lib"))
    assertEquals(InstrumentResultStatus.Error, fatal.status)
    assertEquals(Some(PluginSafety.LibraryInitErrorCode), fatal.error.map(_.code))
    val plain = PluginSafety.guard("p")(throw new IllegalStateException("boom"))
    assertEquals(Some("INTERNAL_ERROR"), plain.error.map(_.code))
