/*
 * Starts the whole application once per class through TestApp, with its text model pointed at a
 * local AnthropicStub server and its embedding endpoint at an EmbeddingStub server. The tests then
 * drive the app both through HTTP routes and directly through the services' swappable providers.
 * The actor system, the two servers, the app and the two bearer headers are fields built in
 * declaration order, so the servers' ports are known before the app's settings are assembled. The
 * PER_CLASS lifecycle keeps this one instance alive for all tests until stop tears it down, so the
 * tests share the app's state.
 */
package unnamed

import hefty.core.cognition.InstrumentInfo
import io.circe.{Decoder, Json}
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.scaladsl.Sink
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/** Cognition, the provider catalog and status, the models and embeddings, from the program's start against the stand-ins. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModelJobsTest:
  /**
   * Terminated only in stop, after the app has been stopped.
   */
  private given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "model-jobs-stubs")
  private given ExecutionContext = system.executionContext
  /**
   * Every future here is awaited with a 20-second limit, so a hung server fails the test instead
   * of blocking it.
   */
  private def await[T](f: Future[T]): T = Await.result(f, 20.seconds)

  /**
   * Field initialisers run in order: both servers are bound and awaited before app is started with
   * their ephemeral ports in its settings.
   */
  private val llmUrl = s"http://127.0.0.1:${await(stubs.AnthropicStub.start()).localAddress.getPort}"
  private val embedPort = await(new stubs.EmbeddingStub().start()).localAddress.getPort
  private val app = TestApp.start(Map("hefty.cognition.base-url" -> llmUrl, "hefty.cognition.text-model" -> "claude-test",
    "hefty.embedding.provider" -> "ollama", "hefty.embedding.base-url" -> s"http://127.0.0.1:$embedPort"))
  /**
   * Re-read on each use rather than cached in a field, so it reflects the services after the model
   * or connection is switched.
   */
  private def llm = app.services.swappableCognitionProvider

  /**
   * Authenticates by public key and turns the returned token into an Authorization header. The
   * .get throws if the body has no token, which fails class setup.
   */
  private def signIn(key: String): Seq[(String, String)] =
    val body = app.send("POST", "/api/v1/auth/authenticate", Some(s"""{"publicKey":"$key"}""")).body()
    Seq("Authorization" -> s"Bearer ${parse(body).flatMap(_.hcursor.get[String]("token")).toOption.get}")
  /**
   * The two keys get different rights: routes below answer 403 to user where owner succeeds.
   */
  private val owner = signIn("owner-key")
  private val user = signIn("user-key")

  /**
   * Requests as owner, asserts 200 with the body shown on failure, and returns the parsed JSON for
   * cursor checks.
   */
  private def getJson(path: String): Json =
    val response = app.get(path, owner*)
    assertEquals(200, response.statusCode(), response.body())
    parse(response.body()).toOption.get
  /**
   * Writes use the owner's headers by default; pass user to exercise the 403 path.
   */
  private def put(path: String, body: String, as: Seq[(String, String)] = owner) = app.send("PUT", path, Some(body), as)

  @AfterAll def stop(): Unit =
    app.stop()
    system.terminate()

  @Test def cognitionCallsFromTheStartReturnWhatTheStandInComputed(): Unit =
    // The echoed text and token counts are what the AnthropicStub server returns for this prompt,
    // and the usage carries the configured model name.
    assertEquals(("Echo: hello there world", Some(TokenUsage(3, 4, 1, Some("claude-test")))), await(llm.complete("hello there world")))
    // The returned JSON must have a people array whose names are exactly Ada, the only person
    // named in the prompt's text.
    val (json, usage) = await(llm.completeJson("""list them: Ada writes code. {"people": [{"name": ""}]}"""))
    assertEquals(Right(List("Ada")), parse(json).flatMap(_.hcursor.downField("people").as[List[Json]])
      .map(_.flatMap(_.hcursor.get[String]("name").toOption)))
    assertTrue(usage.exists(_.hasUsage))
    val schema = """{"type":"object","properties":{"name":{"type":"string"}}}"""
    // extractJson works from the fenced text against the given schema, and the name must come back
    // as Grace.
    val (extracted, extractUsage) = await(llm.extractJson[Json]("<<<TEXT\nGrace runs the lab.\nTEXT>>>", schema))
    assertEquals(Right("Grace"), extracted.hcursor.get[String]("name"))
    assertTrue(extractUsage.exists(_.hasUsage))

    // A processing activity that asks to use clock, with clock as the only instrument on offer;
    // the remaining context fields are empty or None.
    val context = ReasoningContext(Activity("act-m", "conv-m", ActivityInput(Some("what time is it? use clock")), None, None,
        Nil, None, ActivityStatus.Processing, Instant.now(), None, None, false, None),
      List(InstrumentInfo("clock", "system", "Tells the current time")), Nil, None, None, None, None, Nil, None,
      _ => None, None, None, None, None, None, None)
    // The event stream and the final decision come back separately. The stream is drained first
    // and must contain a text delta, then the decision must plan exactly one action on clock and
    // report usage.
    val (events, decision) = llm.reasonStreaming(context)
    assertTrue(await(events.runWith(Sink.seq)).exists(_.isInstanceOf[StreamEvent.TextDelta]))
    val planned = await(decision)
    assertEquals(List("clock"), planned.nextPlan.toList.flatMap(_.actions.map(_.instrument)))
    assertTrue(planned.usage.exists(_.hasUsage))

  @Test def catalogStatusAndThrottleRoutesAnswer(): Unit =
    // Without a token the provider catalog answers 401.
    assertEquals(401, app.get("/api/v1/system/providers").statusCode())
    val catalog = getJson("/api/v1/system/providers").as[List[Json]].toOption.get
    // The catalog ids are expected in this fixed order.
    assertEquals(List("ollama", "openai-compatible", "hefty", "anthropic", "tensorfold"), catalog.flatMap(_.hcursor.get[String]("id").toOption))
    val ready = getJson("/api/v1/system/readiness").hcursor
    assertEquals(Right(true), ready.get[Boolean]("knowledgeReady"))

    // After a completed call, the provider route reports the provider as available, with source
    // "request".
    await(llm.complete("ping"))
    val provider = getJson("/api/v1/system/provider").hcursor
    assertEquals((Right("anthropic"), Right(true), Right("request")),
      (provider.get[String]("provider"), provider.get[Boolean]("available"), provider.get[String]("source")))
    // a 429 asking to wait 30 s throttles the provider until an answer comes through
    assertInstanceOf(classOf[RateLimitException], await(llm.complete("[[stub:429]] hi").failed))
    // One throttle is counted, and the remaining wait lies between 20 and 30 seconds, allowing for
    // time already spent since the 429.
    val throttled = getJson("/api/v1/system/throttle").hcursor
    assertEquals((Right(true), Right(1)), (throttled.get[Boolean]("throttled"), throttled.get[Int]("consecutiveThrottles")))
    assertTrue(throttled.get[Long]("remainingMs").exists(ms => ms > 20_000 && ms <= 30_000))
    // The next successful call clears the throttle.
    await(llm.complete("ping"))
    assertEquals(Right(false), getJson("/api/v1/system/throttle").hcursor.get[Boolean]("throttled"))

  @Test def switchingTheTextModelAndTheConnectionTakesEffectOnTheNextCall(): Unit =
    // user is refused with 403 and changes nothing. The owner's change shows in the model reported
    // by the very next completion and in the models listing.
    assertEquals(403, put("/api/v1/models/text", """{"model":"claude-other"}""", user).statusCode())
    assertEquals(200, put("/api/v1/models/text", """{"model":"claude-other"}""").statusCode())
    assertEquals(Some("claude-other"), await(llm.complete("hi"))._2.flatMap(_.model))
    assertEquals(Right("claude-other"), getJson("/api/v1/models").hcursor.downField("textModel").get[String]("name"))

    // An unknown backend is refused with 400.
    assertEquals(400, put("/api/v1/models/connection", """{"backend":"nope","baseUrl":""}""").statusCode())
    // Binds an ephemeral port and closes it at once, giving a local port with nothing listening,
    // so calls there fail to connect.
    val deadPort = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    put("/api/v1/models/connection", s"""{"backend":"anthropic","baseUrl":"http://127.0.0.1:$deadPort","apiKey":"k"}""")
    // With its only connection unreachable, the call fails with ProvidersExhaustedException.
    assertInstanceOf(classOf[ProvidersExhaustedException], await(llm.complete("hi").failed))
    // Switching back sends no apiKey and no model, yet the response still shows the earlier model
    // and a key set.
    val back = parse(put("/api/v1/models/connection", s"""{"backend":"anthropic","baseUrl":"$llmUrl"}""").body()).toOption.get.hcursor
    // the same provider keeps its text model and key
    assertEquals((Right("claude-other"), Right(true)), (back.get[String]("textModel"), back.get[Boolean]("apiKeySet")))
    assertEquals("Echo: hi", await(llm.complete("hi"))._1)
    // Restores the text model, because the other tests share this instance.
    put("/api/v1/models/text", """{"model":"claude-test"}""")

  @Test def theModelHostPullsTheEmbeddingModelAndEmbeddingsHaveItsDimension(): Unit =
    // Before any download the model host is reachable but the embedding model is not available.
    val before = getJson("/api/v1/models").hcursor
    assertEquals((Right(true), Right(false)),
      (before.get[Boolean]("ollamaAvailable"), before.downField("embeddingModel").get[Boolean]("available")))
    assertEquals(403, app.send("POST", "/api/v1/models/download", None, user).statusCode())
    // The owner's download is accepted with 202 and runs in the background. Progress is then
    // polled every 100 ms for up to 10 seconds until its status is success.
    assertEquals(202, app.send("POST", "/api/v1/models/download", None, owner).statusCode())
    def progress = getJson("/api/v1/models").hcursor.downField("downloadProgress").downField("nomic-embed-text")
    val deadline = System.currentTimeMillis() + 10_000
    while !progress.get[String]("status").contains("success") && System.currentTimeMillis() < deadline do Thread.sleep(100)
    // Finished progress reports 100 percent and the byte size that EmbeddingStub gives for this
    // model.
    assertEquals((Right(100), Right(EmbeddingStubSize)), (progress.get[Int]("percentComplete"), progress.get[Long]("totalBytes")))
    val after = getJson("/api/v1/models").hcursor
    assertEquals((Right(true), Right(List("nomic-embed-text:latest"))),
      (after.downField("embeddingModel").get[Boolean]("available"), after.get[List[String]]("allModels")))

    // The embedding goes through the swappable service and must equal, element by element as
    // floats, the 768-dimension vector EmbeddingStub computes for the same text.
    val vector = await(app.services.swappableEmbeddingService.embed("the quick brown fox"))
    assertEquals(768, vector.size)
    assertEquals(stubs.EmbeddingStub.vector("the quick brown fox", 768).map(_.toFloat), vector)

  /**
   * Declared after the tests but initialised with the other fields when the instance is built,
   * before any test runs.
   */
  private val EmbeddingStubSize = stubs.EmbeddingStub.size("nomic-embed-text:latest")
