/*
 * Integration tests for InstrumentManager on one real typed actor system shared by the whole class
 * and terminated in stop. Every test builds a fresh manager from the same config, registers Probe
 * instruments as plugin instruments, calls them through run, and shuts the manager down at the
 * end. The built-in clock, health and instruments instruments are expected without any
 * registration. The tests cover instrument security rules, per-call and overridden timeouts,
 * isolation of throwing instruments, role-filtered catalogs, the risk ceiling gate with an agent
 * profile, plan authorization and dynamic API-endpoint instruments.
 */
package hefty.core.instrument

import com.sun.net.httpserver.HttpServer
import com.typesafe.config.ConfigFactory
import hefty.core.instrument.security.*
import hefty.core.session.SessionManager
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import unnamed.InstrumentRequests.{DynamicInstrumentRequest, RunInstrumentRequest}
import unnamed.UserRole

import java.net.InetSocketAddress
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}

/** A test instrument: echoes its input unless given another body. */
class Probe(
  val name: String,
  val riskLevel: RiskLevel = RiskLevel.ReadOnly,
  rules: List[SecurityRule] = Nil,
  commandRisks: Map[String, RiskLevel] = Map.empty,
  category: InstrumentCategory = InstrumentCategory.System,
  body: Json => Future[InstrumentResult] = in => Future.successful(InstrumentResult.stdio(in.noSpaces))
) extends Instrument:
  val origin: InstrumentOrigin = InstrumentOrigin.Internal
  /**
   * commandRisks becomes commandRiskLevels, which the risk-gate test uses to allow "read" while
   * blocking "push" on one instrument.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(name, category, s"$name probe", AccessMode.Shared,
    Platform.All, InstrumentHelpers.makeSchema(), Json.obj(), Nil, 1_000L, 1_000L, commandRiskLevels = commandRisks)
  /**
   * body is called directly, so a body that throws makes invoke itself throw instead of returning
   * a failed future; the "broken" probe depends on this.
   */
  def invoke(input: Json, context: InvocationContext)(using ec: ExecutionContext): Future[InstrumentResult] = body(input)
  def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)
  /**
   * The rules given to the constructor are what the manager checks for this instrument; the path
   * blocklist test supplies one.
   */
  override def securityRules: List[SecurityRule] = rules

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstrumentManagerTest:
  private given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "instrument-manager-test")
  private given ExecutionContext = system.executionContext

  /**
   * Access control is on. Users may go up to NetworkWrite, and guests only to ReadOnly within the
   * system category. The 50 ms action buffer is added to overridden timeouts.
   */
  private val config = ConfigFactory.parseString(
    """hefty.instruments {
      |  action-timeout-buffer-ms = 50
      |  access { enabled = true, user-max-risk-level = NetworkWrite, guest-max-risk-level = ReadOnly,
      |           guest-allowed-categories = [system] }
      |}""".stripMargin)
  private val owner: Set[UserRole] = Set(UserRole.Owner)
  private val guest: Set[UserRole] = Set(UserRole.Guest)
  /**
   * The base context has no timeout, billing plan or purchased plugins; tests copy it to set
   * those.
   */
  private val ctx = InvocationContext("activity-1", "session-1", None)

  /**
   * Only the risk-gate test passes a SessionManager ref, to answer the agent-profile question.
   */
  private def manager(sessionManager: Option[org.apache.pekko.actor.typed.ActorRef[SessionManager.Command]] = None) =
    new InstrumentManager(config, sessionManager = sessionManager)

  /**
   * Defaults to the Owner role and no risk ceiling, and blocks up to 10 s for the result.
   */
  private def run(im: InstrumentManager, name: String, params: Json = Json.obj(), roles: Set[UserRole] = owner,
                  context: InvocationContext = ctx, ceiling: Option[RiskLevel] = None) =
    Await.result(im.invoke(RunInstrumentRequest(name, params, context, roles, riskCeiling = ceiling)), 10.seconds)

  private def stdout(r: Either[InstrumentMgmtError, InstrumentResult]): String =
    // Fails the test unless the call returned a Right whose data has a stdout string, so callers
    // of stdout also assert success.
    r.toOption.flatMap(_.data).flatMap(_.hcursor.get[String]("stdout").toOption).getOrElse(fail(s"no stdout in $r"))

  @AfterAll def stop(): Unit = system.terminate()

  @Test def clockAndHealthRunThroughThePipeline(): Unit =
    val im = manager()
    val clock = run(im, "clock", Json.obj("timezone" -> Json.fromString("Europe/Paris")))
    assertEquals(Some(InstrumentResultStatus.Success), clock.toOption.map(_.status))
    assertTrue(stdout(clock).contains("\"timezone\":\"Europe/Paris\""), stdout(clock))
    assertTrue(stdout(run(im, "health")).contains("\"status\":\"healthy\""))
    assertTrue(stdout(run(im, "instruments", Json.obj("command" -> Json.fromString("list")))).contains("clock"))
    // An unknown name yields a Left InvocationError, not a Right result with an error status.
    assertEquals(Left(InvocationError("Unknown instrument: nope")), run(im, "nope"))
    im.shutdown()

  @Test def aRuleOfTheInstrumentDeniesWithItsName(): Unit =
    val im = manager()
    // The rule blocks paths under /srv/secret for the reader instrument. A denial must carry the
    // rule's name and the requested path.
    val rule = PathBlocklistRule("probe-paths", Set("reader"), true, Set("/srv/secret"), Nil)
    assertEquals(Right(()), im.registerPluginInstruments("files", List(new Probe("reader", rules = List(rule))), None))
    run(im, "reader", Json.obj("path" -> Json.fromString("/srv/secret/key"))) match
      case Left(SecurityError(reason, rule)) =>
        assertEquals(Some("probe-paths"), rule)
        assertTrue(reason.contains("/srv/secret/key"))
      case other => fail(s"expected a denial, got $other")
    // A path outside the blocked prefix passes, and the probe echoes its input back.
    assertTrue(stdout(run(im, "reader", Json.obj("path" -> Json.fromString("/srv/public")))).contains("/srv/public"))
    // a name already taken is refused
    assertTrue(im.registerPluginInstruments("other", List(new Probe("clock")), None).isLeft)
    im.shutdown()

  @Test def timeoutsOverridesAndFailures(): Unit =
    val im = manager()
    // The promise never completes, so only a timeout can end a call to slow.
    val never = new Probe("slow", body = _ => Promise[InstrumentResult]().future)
    im.registerPluginInstruments("slow-plugin", List(never, new Probe("broken", body = _ => throw new IllegalStateException("boom"))), None)
    // A 100 ms per-call timeout gives a Right result with Timeout status and the TIMEOUT code, not
    // a Left.
    val timedOut = run(im, "slow", context = ctx.copy(timeoutMs = Some(100)))
    assertEquals(Some(InstrumentResultStatus.Timeout), timedOut.toOption.map(_.status))
    assertEquals(Some("TIMEOUT"), timedOut.toOption.flatMap(_.error).map(_.code))
    // without an override the 10-minute default would hold; the override cuts it to 150 ms
    im.setTimeoutOverrides(Map("slow" -> InstrumentTimeoutConfig.Entry(100)))
    assertTrue(im.timeouts.userOverrideNames.contains("slow"))
    val started = System.currentTimeMillis()
    assertEquals(Some(InstrumentResultStatus.Timeout), run(im, "slow").toOption.map(_.status))
    assertTrue(System.currentTimeMillis() - started < 5_000)
    // a throwing instrument is isolated by PluginSafety
    assertEquals(Some("INTERNAL_ERROR"), run(im, "broken").toOption.flatMap(_.error).map(_.code))
    im.shutdown()

  @Test def catalogAndAccessFollowTheGuestCeiling(): Unit =
    val im = manager()
    // The NetworkWrite probe is above the guest ReadOnly ceiling, so guests neither see it in
    // their catalog nor can invoke it, while Owner can do both.
    im.registerPluginInstruments("net", List(new Probe("pusher", RiskLevel.NetworkWrite)), None)
    val ownerNames = im.catalogFor(owner).map(_.name)
    val guestNames = im.catalogFor(guest).map(_.name)
    assertTrue(List("clock", "health", "pusher").forall(ownerNames.contains))
    assertTrue(guestNames.contains("clock"))
    assertFalse(guestNames.contains("pusher"))
    assertTrue(run(im, "pusher", roles = guest).left.exists(_.isInstanceOf[SecurityError]))
    assertTrue(run(im, "pusher").isRight)
    im.shutdown()

  @Test def riskGateUsesTheCallCeilingOrTheAgentDefault(): Unit =
    // This actor answers GetAgentProfile with a readonly default risk and ignores every other
    // message.
    val profile = system.systemActorOf(Behaviors.receiveMessage[SessionManager.Command] {
      case SessionManager.GetAgentProfile(replyTo) =>
        replyTo ! SessionManager.GetAgentProfileSuccess(Map(AgentDefaultRiskResolver.ProfileKey -> "readonly"))
        Behaviors.same
      case _ => Behaviors.same
    }, "agent-profile")
    // The instrument as a whole is NetworkWrite, but its per-command risks let read pass a
    // ReadOnly ceiling while push does not.
    val probe = new Probe("repo", RiskLevel.NetworkWrite,
      commandRisks = Map("read" -> RiskLevel.ReadOnly, "push" -> RiskLevel.NetworkWrite))
    def push = Json.obj("command" -> Json.fromString("push"))
    val im = manager()
    im.registerPluginInstruments("git", List(probe), None)
    // A refusal names instrument:command and lists the commands the ceiling still allows.
    run(im, "repo", push, ceiling = Some(RiskLevel.ReadOnly)) match
      case Left(SecurityError(message, _)) =>
        assertTrue(message.contains("repo:push") && message.contains("allowed commands: read"), message)
      case other => fail(s"expected the gate, got $other")
    assertTrue(run(im, "repo", Json.obj("command" -> Json.fromString("read")), ceiling = Some(RiskLevel.ReadOnly)).isRight)
    assertTrue(run(im, "repo", push).isRight) // no ceiling, no agent profile
    // With no per-call ceiling, this manager takes the agent profile's readonly default and
    // refuses push, while an explicit Critical ceiling lets push through.
    val withProfile = manager(Some(profile))
    withProfile.registerPluginInstruments("git", List(probe), None)
    assertTrue(run(withProfile, "repo", push).isLeft)
    assertTrue(run(withProfile, "repo", push, ceiling = Some(RiskLevel.Critical)).isRight)
    im.shutdown(); withProfile.shutdown()

  @Test def planAuthorizationGuardsPluginInstruments(): Unit =
    val im = manager()
    // The plugin requires the premium plan. Refusals arrive as a Right result with the
    // UNAUTHORIZED_PLAN code, which is why code reads the error from toOption.
    im.registerPluginInstruments("pro-tools", List(new Probe("pro")), Some(List("premium")))
    def code(c: InvocationContext) = run(im, "pro", context = c).toOption.flatMap(_.error).map(_.code)
    assertEquals(Some("UNAUTHORIZED_PLAN"), code(ctx.copy(billingPlan = Some("basic"))))
    // A context with no billing plan is refused too.
    assertEquals(Some("UNAUTHORIZED_PLAN"), code(ctx))
    assertEquals(None, code(ctx.copy(billingPlan = Some("premium"))))
    assertEquals(None, code(ctx.copy(billingPlan = Some("enterprise")))) // ranked above premium
    // Buying the plugin by its id admits a basic-plan caller.
    assertEquals(None, code(ctx.copy(billingPlan = Some("basic"), purchasedPlugins = List("pro-tools"))))
    im.shutdown()

  @Test def dynamicInstrumentIsCreatedAndInvoked(): Unit =
    // Binding to port 0 picks a free port. The handler replies with "echo:" followed by the
    // request body.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/echo", exchange => {
      val body = ("echo:" + new String(exchange.getRequestBody.readAllBytes())).getBytes
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    try
      val im = manager()
      val url = s"http://127.0.0.1:${server.getAddress.getPort}/echo"
      // The api_endpoint type takes its url from the config JSON. Invoking sends the input JSON as
      // the request body, hence "echo:{"q":"hi"}" as stdout.
      val created = im.createDynamicInstrument(DynamicInstrumentRequest(Some("echo"), Some("Echo service"),
        "api_endpoint", Json.obj("url" -> Json.fromString(url))))
      assertEquals(Some(InstrumentOrigin.Dynamic(DynamicSource.ApiEndpoint(url))), created.toOption.map(_.origin))
      assertEquals("echo:{\"q\":\"hi\"}", stdout(run(im, "echo", Json.obj("q" -> Json.fromString("hi")))))
      assertTrue(im.instrumentCatalog().exists(i => i.name == "echo" && i.origin.contains("dynamic")))
      // A second instrument named echo is refused, and so is the unknown type ftp.
      assertTrue(im.createDynamicInstrument(DynamicInstrumentRequest(Some("echo"), None, "api_endpoint",
        Json.obj("url" -> Json.fromString(url)))).isLeft)
      assertTrue(im.createDynamicInstrument(DynamicInstrumentRequest(None, None, "ftp", Json.obj())).isLeft)
      im.shutdown()
    finally server.stop(0)
