/*
 * Tests the SessionManager actor through ask messages. It covers who becomes Owner, who may manage
 * users and roles, custom roles carried into sessions, partial user updates, suspension,
 * instructions, usage totals, token expiry under an injected clock, and the SSE route's bearer
 * check. One actor system serves the whole class and is terminated after all tests. Each test
 * spawns its own manager under a unique name, so users and roles do not leak between tests.
 */
package hefty.core.session

import hefty.core.session.SessionManager.*
import io.circe.parser.decode
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.{HttpRequest, StatusCodes}
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import unnamed.*
import unnamed.UpdateUserRequestCompanion.given

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.duration.*
import scala.concurrent.{Await, Future}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionManagerTest {

  private given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "session-test")
  private given timeout: Timeout = Timeout(5.seconds)
  /**
   * Gives each spawned manager a distinct actor name, since two children of the same parent cannot
   * share a name.
   */
  private val counter = new AtomicLong()

  @AfterAll def stop(): Unit = system.terminate()

  private def await[A](f: Future[A]): A = Await.result(f, 10.seconds)

  /**
   * The clock is injectable so expiry can be tested by moving time; sessions last one hour, and
   * the agent name and profile given here come back from GetAgentName and GetAgentProfile.
   */
  private def spawn(now: () => Instant = () => Instant.now()): ActorRef[Command] =
    system.systemActorOf(SessionManager(Some("Agent"), Map("defaultAllowedRiskLevel" -> "networkread"), 1.hour, now),
      s"sm-${counter.incrementAndGet()}")

  private def auth(sm: ActorRef[Command], key: String): Session =
    // The first Authenticate for a key creates that user; toOption.get throws on a Left, which
    // fails the test.
    await(sm.ask[Either[SessionError, Session]](Authenticate(key, _))).toOption.get

  private def update(sm: ActorRef[Command], by: String, key: String, json: String) =
    // Decodes the JSON patch with the given decoder from UpdateUserRequestCompanion, so an absent
    // field and an explicit null reach the manager differently.
    await(sm.ask[Either[SessionError, User]](UpdateUser(by, key, decode[UpdateUserRequest](json).toOption.get, _)))

  @Test def firstKeyIsOwnerAndOwnerAssignsCustomRole(): Unit = {
    val sm = spawn()
    // The first key seen becomes Owner and later keys get User; a repeat sign-in does not change
    // the Owner's roles.
    assertEquals(Set(UserRole.Owner), auth(sm, "owner-key").roles)
    val user = auth(sm, "user-key")
    assertEquals(Set(UserRole.User), user.roles)
    assertEquals(Set(UserRole.Owner), auth(sm, "owner-key").roles, "a later sign-in keeps the Owner")

    val config = CustomRoleConfig(allowedInstruments = Set("fetch"), maxRiskLevel = "ReadOnly")
    val role = await(sm.ask[Either[SessionError, CustomRole]](CreateCustomRole("owner-key", "Reader", "reads", config, _))).toOption.get
    assertEquals(List(role), await(sm.ask[List[CustomRole]](ListCustomRoles(_))))
    assertTrue(update(sm, "owner-key", "user-key", s"""{"customRoleId":"${role.id}"}""").isRight)

    val users = await(sm.ask[Either[SessionError, List[User]]](ListUsers("owner-key", _))).toOption.get
    assertEquals(Some(role.id), users.find(_.publicKey == "user-key").flatMap(_.customRoleId))
    // The session now carries the role's rules for the instrument filter.
    val session = await(sm.ask[Either[SessionError, Session]](ValidateToken(user.token, _))).toOption.get
    assertEquals(Some(config), session.customRoleConfig)
    assertEquals("user-key", session.identity.publicKey)

    // An unknown role id is rejected with NotFound.
    assertTrue(update(sm, "owner-key", "user-key", """{"customRoleId":"nope"}""").left.exists(_.isInstanceOf[SessionError.NotFound]))
  }

  @Test def guestAndUserMayNotManageButOwnerMay(): Unit = {
    val sm = spawn()
    auth(sm, "owner-key"); auth(sm, "user-key"); auth(sm, "guest-key")
    // guest-key signed in as a plain User, so the Owner demotes it to Guest here.
    assertTrue(update(sm, "owner-key", "guest-key", """{"roles":["Guest"]}""").isRight)

    def forbidden[A](e: Either[SessionError, A]) = e.left.exists(_.isInstanceOf[SessionError.Forbidden])
    // Both Guest and User are refused all three management actions: updating a user, listing users
    // and creating a role.
    for key <- List("guest-key", "user-key") do
      assertTrue(forbidden(update(sm, key, "owner-key", """{"roles":["Guest"]}""")), key)
      assertTrue(forbidden(await(sm.ask[Either[SessionError, List[User]]](ListUsers(key, _)))), key)
      assertTrue(forbidden(await(sm.ask[Either[SessionError, CustomRole]](CreateCustomRole(key, "x", "", CustomRoleConfig(), _)))), key)
    assertTrue(update(sm, "owner-key", "user-key", """{"roles":["Admin"]}""").isRight)
    assertTrue(update(sm, "user-key", "guest-key", """{"priority":5}""").isRight, "an Admin may manage")

    // A suspended user can neither sign in nor use an open session.
    val token = auth(sm, "guest-key").token
    assertTrue(await(sm.ask[Either[SessionError, User]](SetUserStatus("owner-key", "guest-key", UserStatus.Suspended, _))).isRight)
    assertTrue(await(sm.ask[Either[SessionError, Session]](Authenticate("guest-key", _))).isLeft)
    assertTrue(await(sm.ask[Either[SessionError, Session]](ValidateToken(token, _))).isLeft)
  }

  @Test def absentFieldKeepsAndNullClears(): Unit = {
    val sm = spawn()
    auth(sm, "owner-key"); auth(sm, "user-key")
    assertEquals(Some("Ann"), update(sm, "owner-key", "user-key", """{"displayName":"Ann"}""").toOption.get.displayName)
    // Only priority is sent, so displayName keeps the value "Ann" set before.
    val kept = update(sm, "owner-key", "user-key", """{"priority":7}""").toOption.get
    assertEquals((Some("Ann"), 7), (kept.displayName, kept.priority))
    assertEquals(Some("Ann"), await(sm.ask[GetDisplayNameResult](GetDisplayName("user-key", _))) match
      case GetDisplayNameSuccess(name) => name)
    // An explicit null clears the field, unlike the absent field above.
    assertEquals(None, update(sm, "owner-key", "user-key", """{"displayName":null}""").toOption.get.displayName)
  }

  @Test def instructionsUsageAndAgent(): Unit = {
    val sm = spawn()
    auth(sm, "owner-key")
    assertTrue(await(sm.ask[Either[SessionError, User]](SetInstructions("owner-key", "Answer briefly", _))).isRight)
    assertEquals(GetInstructionsSuccess(Some("Answer briefly")), await(sm.ask[GetInstructionsResult](GetCachedInstructions("owner-key", _))))
    // An unknown key gets the failure result rather than an empty success.
    assertTrue(await(sm.ask[GetInstructionsResult](GetCachedInstructions("stranger", _))).isInstanceOf[GetInstructionsFailure])

    // The ! sends are fire-and-forget; the ask that follows sees both, because messages from one
    // sender to one actor arrive in order.
    sm ! AddUserUsageStats("owner-key", TokenUsage(promptEvalCount = 10, evalCount = 3, llmCallCount = 1))
    sm ! AddUserUsageStats("owner-key", TokenUsage(lostPromptEvalCount = 4, lostLlmCallCount = 1))
    val usage = await(sm.ask[Either[SessionError, UsageStatsResponse]](GetUsage("owner-key", _))).toOption.get
    // Each field is summed across both additions, so the totals hold the first call's counts and
    // the second call's lost counts, with 2 after the two additions.
    assertEquals(UsageStatsResponse(TokenUsage(10, 3, 1, None, 4, 0, 1), 2), usage)

    assertEquals(GetAgentNameSuccess(Some("Agent")), await(sm.ask[GetAgentNameResult](GetAgentName(_))))
    assertEquals(GetAgentProfileSuccess(Map("defaultAllowedRiskLevel" -> "networkread")),
      await(sm.ask[GetAgentProfileResult](GetAgentProfile(_))))
  }

  @Test def tokenExpiryAndUnknownToken(): Unit = {
    // The closure reads the var on each call, so reassigning clock moves the manager's time.
    var clock = Instant.parse("2025-01-01T00:00:00Z")
    val sm = spawn(() => clock)
    val session = auth(sm, "owner-key")
    // Expiry is the sign-in time plus the one hour given at spawn.
    assertEquals(clock.plusSeconds(3600), session.expiresAt)
    def validate(t: String) = await(sm.ask[Either[SessionError, Session]](ValidateToken(t, _)))
    assertTrue(validate(session.token).isRight)
    assertEquals(Left(SessionError.Unauthorized("Unknown session token")), validate("no-such-token"))
    // With the clock exactly at expiresAt, the token already counts as expired.
    clock = clock.plusSeconds(3600)
    assertEquals(Left(SessionError.Unauthorized("Session expired")), validate(session.token))
  }

  @Test def sseSessionsAnswers401WithoutValidToken(): Unit = {
    val sm = spawn()
    val token = auth(sm, "owner-key").token
    val route = path("events") {
      SseSessions.sessionFor(sm, system, timeout) { session => complete(session.identity.publicKey) }
    }
    // Port 0 lets the OS pick a free port, which is read back from localAddress.
    val binding = await(Http().newServerAt("127.0.0.1", 0).bind(route))
    try {
      val url = s"http://127.0.0.1:${binding.localAddress.getPort}/events"
      def get(auth: Option[String]) =
        val res = await(Http().singleRequest(HttpRequest(uri = url, headers = auth.map(t => Authorization(OAuth2BearerToken(t))).toList)))
        (res.status, await(res.entity.toStrict(5.seconds)).data.utf8String)
      assertEquals(StatusCodes.Unauthorized, get(None)._1)
      // An unknown token gets a 401 with a JSON error body, and the inner route is never reached.
      assertEquals((StatusCodes.Unauthorized, """{"error":"Unknown session token"}"""), get(Some("bogus")))
      // A valid token reaches the inner route, which echoes the session's public key.
      assertEquals((StatusCodes.OK, "owner-key"), get(Some(token)))
    } finally await(binding.unbind())
  }
}
