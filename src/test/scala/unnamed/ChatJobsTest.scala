/*
 * Starts two stub HTTP servers (LLM and embedding) on their own Pekko actor system, boots the
 * application with its cognition and embedding base URLs aimed at their ports, and drives the
 * chat, activity, event, usage, file, conversation and feedback routes over real HTTP. Each test
 * signs in by public key through `token`, sends a message with `chat`, and then either polls the
 * activity with `finished` or reads server-sent events that `events` pushes into a queue. The
 * fields are built in declaration order: the stub ports must exist before `TestApp.start` puts
 * them into the config, and `owner` needs the running app. With one instance per class, the app,
 * the stubs and the owner token are shared by all tests, and `stop` shuts down both systems after
 * the last test.
 */
package unnamed

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The chat and activity jobs from the program's start, over HTTP, against the LLM and embedding stand-ins. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatJobsTest:
  /**
   * The actor system only hosts the stub servers, so it has an empty behavior and receives no
   * messages.
   */
  private val stubSystem = ActorSystem(Behaviors.empty, "chat-stubs")
  /**
   * Blocks up to 10 seconds for the stub to bind, then reads the port it was given.
   */
  private val llmPort = Await.result(stubs.AnthropicStub.start()(using stubSystem), 10.seconds).localAddress.getPort
  private val embedPort = Await.result(new stubs.EmbeddingStub().start()(using stubSystem), 10.seconds).localAddress.getPort
  /**
   * The overrides send the program's LLM and embedding traffic to the loopback stub ports, so no
   * outside service is contacted.
   */
  private val app = TestApp.start(Map(
    "hefty.cognition.base-url" -> s"http://127.0.0.1:$llmPort", "hefty.cognition.text-model" -> "claude-test",
    "hefty.embedding.base-url" -> s"http://127.0.0.1:$embedPort"))
  /**
   * Created once when the class is built, so every test shares this session for "owner-key".
   */
  private val owner = token("owner-key")

  /**
   * Runs once after all tests because of the per-class lifecycle; the app is stopped before the
   * stub system it calls.
   */
  @AfterAll def stop(): Unit =
    app.stop()
    stubSystem.terminate()

  private def token(key: String): String =
    // If the reply has no "token" field, `toOption.get` throws and fails the test at construction
    // or at the call site.
    json(app.send("POST", "/api/v1/auth/authenticate", Some(s"""{"publicKey":"$key"}""")).body()).hcursor.get[String]("token").toOption.get

  /**
   * A body that is not JSON becomes a JUnit failure that shows the raw text, rather than a parse
   * exception.
   */
  private def json(text: String): Json = parse(text).fold(e => fail(s"not JSON: $text"), identity)

  private def call(method: String, path: String, token: String, body: Option[String] = None): HttpResponse[String] =
    app.send(method, path, body, Seq("Authorization" -> s"Bearer $token"))

  /**
   * Moves down every field but the last, then reads the last one as a string; for example, str(j,
   * "stats", "x") reads j.stats.x. A missing field or a non-string value throws from
   * `toOption.get`.
   */
  private def str(j: Json, fields: String*): String =
    fields.init.foldLeft(j.hcursor: io.circe.ACursor)(_.downField(_)).get[String](fields.last).toOption.get

  /**
   * Expects 202 because the answer is produced after the reply. Returns (conversationId,
   * activityId), and the body is passed as the assertion message so a refusal shows its cause.
   */
  private def chat(token: String, text: String): (String, String) =
    val sent = call("POST", "/api/v1/chat", token, Some(Json.obj("text" -> Json.fromString(text)).noSpaces))
    assertEquals(202, sent.statusCode(), sent.body())
    (str(json(sent.body()), "conversationId"), str(json(sent.body()), "activityId"))

  /** The activity once it is no longer running. */
  private def finished(token: String, activityId: String): Json =
    // Polls every 50 ms while the status is Processing or Streaming. After 20 seconds it returns
    // the last snapshot anyway, so the caller's status assertion reports what was seen instead of
    // hanging.
    val deadline = System.nanoTime() + 20.seconds.toNanos
    var activity = json(call("GET", s"/api/v1/activities/$activityId", token).body())
    while Set("Processing", "Streaming").contains(str(activity, "status")) && System.nanoTime() < deadline do
      Thread.sleep(50)
      activity = json(call("GET", s"/api/v1/activities/$activityId", token).body())
    activity

  /** The data of the caller's `activity` events, collected from GET /api/v1/events. */
  private def events(token: String): LinkedBlockingQueue[Json] =
    // `ofLines` returns once the headers arrive and reads the body lazily, so the stream stays
    // open and the queue can be returned before any event has come.
    val queue = new LinkedBlockingQueue[Json]()
    val request = HttpRequest.newBuilder(URI.create(app.base + "/api/v1/events")).header("Authorization", s"Bearer $token").build()
    val lines = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofLines())
    assertEquals(200, lines.statusCode())
    // Keeps only "data:" lines, drops the 5-character prefix and parses the rest. Lines that are
    // not JSON are skipped because `foreach` on a Left does nothing. The thread is a daemon, so it
    // does not keep the JVM alive.
    val reader = new Thread(() =>
      try lines.body().filter(_.startsWith("data:")).forEach(l => parse(l.drop(5).trim).foreach(queue.add))
      catch case _: java.io.UncheckedIOException => ()) // the program stopped
    reader.setDaemon(true)
    reader.start()
    queue

  /**
   * Reads stats.promptEvalCount from the caller's usage; the tests compare it before and after a
   * chat.
   */
  private def promptTokens(token: String): Int =
    json(call("GET", "/api/v1/account/usage", token).body()).hcursor.downField("stats").get[Int]("promptEvalCount").toOption.get

  @Test def clockAnswerIsStoredWithEventsUsageAndServedFiles(): Unit =
    // The event stream and the usage baseline are taken before the chat is sent, so no event is
    // missed and any growth in usage comes from this activity.
    val stream = events(owner)
    val before = promptTokens(owner)
    val (_, activityId) = chat(owner, "what time is it? use clock")
    // the activity's events up to its answer, which comes after its usage is counted
    val types = Iterator.continually(stream.poll(10, TimeUnit.SECONDS)).takeWhile(_ != null)
      .filter(e => str(e, "activityId") == activityId).map(str(_, "type")).takeWhile(_ != "ActivityResponse").toSet
    assertTrue(Set("ActivityStatusChanged", "ProgressMessage", "PlanProposed").subsetOf(types), types.toString)
    // Usage is counted before the answer event, so by this point the owner's prompt tokens have
    // grown.
    assertTrue(promptTokens(owner) > before)
    val activity = finished(owner, activityId)
    assertEquals("Completed", str(activity, "status"), activity.noSpaces)
    // Flattens the executed actions of every reasoning loop; exactly one action, clock, is
    // expected across them.
    val executed = activity.hcursor.downField("reasoningLoops").as[List[Json]].toOption.get
      .flatMap(_.hcursor.downField("executedActions").as[List[Json]].toOption.get)
    assertEquals(List("clock"), executed.map(str(_, "instrument")))
    val output = str(executed.head, "stdoutPreview")
    assertTrue(output.contains("epochMs"), output)
    // The answer has the form "clock says: " followed by the first line of the action's stdout
    // preview.
    assertTrue(str(activity, "response").contains(s"clock says: ${output.linesIterator.next()}"), str(activity, "response"))

    // the action's output is served from the files route; a path that climbs out is refused
    val file = call("GET", s"/api/v1/activities/$activityId/files/${str(executed.head, "filePath")}", owner)
    assertEquals(200, file.statusCode())
    assertEquals(output, file.body())
    // The ../ segments are sent as %2F so they reach the route still inside the path parameter;
    // the climb is refused with 403, while an unknown file inside the folder gets 404.
    assertEquals(403, call("GET", s"/api/v1/activities/$activityId/files/..%2F..%2Fhefty.db", owner).statusCode())
    assertEquals(404, call("GET", s"/api/v1/activities/$activityId/files/nothing.txt", owner).statusCode())

  @Test def aGuestAskingForTheClockIsDeniedAndTheAnswerSaysSo(): Unit =
    val guest = token("guest-key")
    // The owner demotes "guest-key" to Guest before the guest chats; "guest-key" is already signed
    // in through `token` above.
    assertEquals(200, call("PATCH", "/api/v1/users/guest-key", owner, Some("""{"roles":["Guest"]}""")).statusCode())
    // A Guest is offered no instruments; the stand-in plans only instruments the prompt lists, so the
    // guest's own instructions list the clock, and the plan names it.
    val instructions = Json.obj("instructions" -> Json.fromString("Instruments I know:\n- clock: tells the time")).noSpaces
    assertEquals(200, call("PUT", "/api/v1/account/instructions", guest, Some(instructions)).statusCode())
    // `._2` is the activityId from `chat`.
    val activity = finished(guest, chat(guest, "what time is it? use clock")._2)
    val answer = str(activity, "response")
    // The denial does not fail the activity: the answer starts with "clock failed:" and contains
    // "not allowed".
    assertTrue(answer.startsWith("clock failed:") && answer.contains("not allowed"), answer)

  @Test def aRunningActivityIsStoppedAndAnotherCued(): Unit =
    val stream = events(owner)
    // Uses the same "[[stub:cut]]" marker that CognitionProviderTest shows cutting the reasoning
    // stream after two chunks.
    val (_, stopped) = chat(owner, "use clock [[stub:cut]]")
    assertEquals(200, call("POST", s"/api/v1/activities/$stopped/stop", owner, Some("""{"reason":"enough"}""")).statusCode())
    // Takes the first terminal event of the stopped activity: stopped, answered or failed. It
    // gives up when 10 seconds pass with no event.
    val ends = Iterator.continually(stream.poll(10, TimeUnit.SECONDS)).takeWhile(_ != null)
      .filter(e => str(e, "activityId") == stopped)
      .find(e => Set("ActivityStopped", "ActivityResponse", "ActivityFailed").contains(str(e, "type")))
    // The reason in the event is the one sent in the stop request body.
    assertEquals(Some("ActivityStopped" -> "enough"), ends.map(e => str(e, "type") -> str(e, "reason")))
    // the store keeps a stopped activity as Failed with no response; its events end with ActivityStopped
    assertEquals("Failed", str(finished(owner, stopped), "status"))
    // Drains this activity's events until a second passes with none. ActivityStopped must be among
    // them, and neither ActivityFailed nor ActivityResponse may appear, even though the stored
    // status is Failed.
    val after = Iterator.continually(stream.poll(1, TimeUnit.SECONDS)).takeWhile(_ != null)
      .filter(e => str(e, "activityId") == stopped).map(str(_, "type")).toList
    assertTrue(after.contains("ActivityStopped") && !after.contains("ActivityFailed") && !after.contains("ActivityResponse"), after.toString)
    // Stopping an unknown activity id gives 404.
    assertEquals(404, call("POST", "/api/v1/activities/no-such-activity/stop", owner).statusCode())

    val (_, cued) = chat(owner, "use clock [[stub:cut]]")
    assertEquals(200, call("POST", s"/api/v1/activities/$cued/cue", owner, Some("""{"cue":"in UTC please"}""")).statusCode())
    // The cue text comes back as the "cues" list of the activity's first CuesInjected event.
    val cues = Iterator.continually(stream.poll(10, TimeUnit.SECONDS)).takeWhile(_ != null)
      .filter(e => str(e, "activityId") == cued && str(e, "type") == "CuesInjected").map(_.hcursor.get[List[String]]("cues").toOption.get)
    assertEquals(Some(List("in UTC please")), cues.nextOption())

  @Test def conversationsAreListedRenamedAndDeletedAndFeedbackIsAccepted(): Unit =
    // A key of its own, so the conversation list holds only this test's conversation.
    val user = token("conv-key")
    val (conversationId, first) = chat(user, "hello there")
    finished(user, first)
    // a second message in the same conversation, streamed until its answer
    val streamed = call("POST", "/api/v1/chat/stream", user, Some(s"""{"text":"and again","conversationId":"$conversationId"}"""))
    val last = streamed.body().linesIterator.filter(_.startsWith("data:")).map(l => json(l.drop(5).trim)).toList.last
    assertEquals("ActivityResponse", str(last, "type"))
    assertEquals("You asked: and again", str(last, "response"))
    // Both messages land in the same conversation, so it lists two activities.
    assertEquals(2, json(call("GET", s"/api/v1/conversations/$conversationId/activities", user).body()).asArray.get.size)

    val listed = json(call("GET", "/api/v1/conversations", user).body()).asArray.get
    // The conversation's title is the text of its first message.
    assertEquals(List("hello there"), listed.map(str(_, "title")).toList)
    val renamed = call("PATCH", s"/api/v1/conversations/$conversationId", user, Some("""{"title":"Greetings"}"""))
    assertEquals("Greetings", str(json(renamed.body()), "title"))
    // Another user, even the owner, gets 404 when renaming this user's conversation, as if it did
    // not exist.
    assertEquals(404, call("PATCH", s"/api/v1/conversations/$conversationId", owner, Some("""{"title":"Mine"}""")).statusCode())
    val archived = call("PUT", s"/api/v1/conversations/$conversationId/status", user, Some("""{"status":"Archived"}"""))
    assertEquals("Archived", str(json(archived.body()), "status"))
    assertEquals("Archived", str(json(call("GET", s"/api/v1/conversations/$conversationId", user).body()), "status"))
    // After the delete, both the conversation and its activities answer 404.
    assertEquals(200, call("DELETE", s"/api/v1/conversations/$conversationId", user).statusCode())
    assertEquals(404, call("GET", s"/api/v1/conversations/$conversationId", user).statusCode())
    assertEquals(404, call("GET", s"/api/v1/activities/$first", user).statusCode())

    // A null activityId is accepted with 202, and a body without feedbackType is refused with 400.
    val feedback = call("POST", "/api/v1/feedback", user, Some("""{"feedbackType":"praise","message":"nice","activityId":null}"""))
    assertEquals(202, feedback.statusCode())
    assertEquals(400, call("POST", "/api/v1/feedback", user, Some("""{"message":"no type"}""")).statusCode())
