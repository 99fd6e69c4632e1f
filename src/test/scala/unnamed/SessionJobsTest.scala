/*
 * Drives one running program over HTTP as two signed-in identities, an owner and a plain user. It
 * checks user and custom-role management, per-account instructions and usage, and the per-user
 * event stream. The program, its sign-ins and the actor-system givens are made once for the class
 * and shared by all three tests, then stopped after them. Some checks bypass HTTP and reach the
 * session manager actor and the event bus held in the running services.
 */
package unnamed

import hefty.core.session.SessionManager
import io.circe.parser.parse
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.TimeUnit
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.*

/** Sessions, users, roles and the event stream, from the program's start behind the gate. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionJobsTest:
  /**
   * With the PER_CLASS lifecycle this runs once, so every test talks to the same program and data
   * directory.
   */
  private val app = TestApp.start()
  /**
   * Each value is a one-entry Authorization header list, spread with * into the varargs of get.
   */
  private val owner = app.as(app.authenticate("owner-key"))
  private val user = app.as(app.authenticate("user-key"))
  /**
   * These givens serve the ask to the session manager in the instructions test.
   */
  private given org.apache.pekko.actor.typed.ActorSystem[Nothing] = app.system
  private given Timeout = Timeout(5.seconds)

  @AfterAll def stop(): Unit = app.stop()

  @Test def theOwnerGivesAUserACustomRoleThatRulesItsInstruments(): Unit =
    val users = app.get("/api/v1/users", owner*).body()
    // The exact JSON text is matched, so a change of field order or spacing in the users list
    // fails this check.
    assertTrue(users.contains("\"publicKey\":\"owner-key\",\"displayName\":null,\"roles\":[\"Owner\"]"), users)
    assertEquals(403, app.get("/api/v1/users", user*).statusCode())
    val role = app.send("POST", "/api/v1/custom-roles", Some(
      """{"name":"clock only","description":"time","config":{"allowedInstruments":["clock"],"allowedCategories":[],"maxRiskLevel":"ReadOnly"}}"""), owner)
    // The .get fails the test if the created role has no string id.
    val roleId = parse(role.body()).flatMap(_.hcursor.get[String]("id")).toOption.get
    val update = app.send("PATCH", "/api/v1/users/user-key", Some(s"""{"customRoleId":"$roleId","displayName":"Ada"}"""), owner)
    assertEquals(200, update.statusCode(), update.body())
    assertTrue(app.get("/api/v1/users", owner*).body().contains(s""""customRoleId":"$roleId""""))
    assertTrue(app.get("/api/v1/custom-roles", user*).body().contains("clock only"))
    // the custom role now rules the catalog the user sees; the Owner sees everything
    def names(h: Seq[(String, String)]) = parse(app.get("/api/v1/instruments", h*).body()).toOption.get
      .asArray.get.flatMap(_.hcursor.get[String]("name").toOption).toSet
    // The role's allowedInstruments list leaves the user only clock.
    assertEquals(Set("clock"), names(user))
    assertTrue(names(owner).size > 3)
    // null clears a field, an absent one keeps it
    app.send("PATCH", "/api/v1/users/user-key", Some("""{"customRoleId":null}"""), owner)
    val after = app.get("/api/v1/users", owner*).body()
    // displayName keeps Ada from the earlier patch, while the role id is gone.
    assertTrue(after.contains("\"displayName\":\"Ada\"") && !after.contains(roleId), after)

  @Test def instructionsAndUsageGoThroughTheAccount(): Unit =
    app.send("PUT", "/api/v1/account/instructions", Some("""{"instructions":"answer briefly"}"""), user)
    val cached = Await.result(app.services.sessionManager.ask[SessionManager.GetInstructionsResult](
      SessionManager.GetCachedInstructions("user-key", _)), 5.seconds)
    assertEquals(SessionManager.GetInstructionsSuccess(Some("answer briefly")), cached)
    // A tell returns at once, so the sleep gives the actor time to record the usage before it is
    // read back. The 120 passed first comes back as promptEvalCount, and activityCount reads 1.
    app.services.sessionManager ! SessionManager.AddUserUsageStats("user-key", TokenUsage(120, 30, 1))
    Thread.sleep(200)
    val usage = parse(app.get("/api/v1/account/usage", user*).body()).toOption.get.hcursor
    assertEquals(Right(120), usage.downField("stats").get[Int]("promptEvalCount"))
    assertEquals(Right(1), usage.get[Int]("activityCount"))
    assertEquals(401, app.get("/api/v1/account/usage").statusCode())

  @Test def theEventStreamCarriesTheUsersOwnEventsOnly(): Unit =
    assertEquals(401, app.get("/api/v1/events").statusCode())
    assertEquals(401, app.get("/api/v1/events", "Authorization" -> "Bearer nope").statusCode())
    // ofLines hands back the body as lines that arrive while the stream stays open; the 5-second
    // wait covers only getting the response.
    val lines = HttpClient.newHttpClient().sendAsync(
      HttpRequest.newBuilder(URI.create(app.base + "/api/v1/events")).header(user.head._1, user.head._2).build(),
      HttpResponse.BodyHandlers.ofLines()).get(5, TimeUnit.SECONDS).body().iterator().asScala
    Thread.sleep(300)
    val bus = app.services.sseEventBus.get
    // The owner's event is published first, so a first line carrying the user's data shows the
    // owner's event was not delivered here.
    bus.publish("owner-key", "activity", """{"for":"owner"}""")
    bus.publish("user-key", "activity", """{"for":"user"}""")
    assertEquals("""data:{"for":"user"}""", lines.next())
    assertEquals("event:activity", lines.next())
