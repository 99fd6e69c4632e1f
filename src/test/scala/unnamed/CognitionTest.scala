package unnamed

import hefty.core.cognition.InstrumentInfo
import io.circe.parser.parse
import io.circe.syntax.*
import io.circe.{Decoder, Json}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.scaladsl.Sink
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*

final case class Person(name: String, role: String) derives Decoder
final case class People(people: List[Person]) derives Decoder

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CognitionTest:
  private given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "cognition-test")
  private given ExecutionContext = system.executionContext
  private val http = new DynamicHttpClient
  private val registry = new ProviderAvailabilityRegistry
  private val llmPort = await(stubs.AnthropicStub.start()).localAddress.getPort

  @AfterAll def stop(): Unit = system.terminate()

  private def await[T](f: Future[T]): T = Await.result(f, 20.seconds)
  private def failure(f: Future[?]): Throwable = await(f.failed)

  private def provider(port: Int = llmPort, providerId: String = "anthropic") =
    val effective = ServerConfig.EffectiveCognition(providerId, "anthropic", s"http://127.0.0.1:$port", "claude-test", None, 1024, 200000)
    val cfg = ServerConfig(ServerConfig.CognitionConfig(effective, None, 5), ServerConfig.TlsConfig(Nil, None),
      ServerConfig.PlatformConfig(false, "", None, 60, false), EmbeddingProviderConfig())
    CognitionProviders.fromConfig(cfg, new LlmPriorityQueue(CognitionProviders.queueConfig(cfg)), http, registry, () => 200000)

  // Activity's constructor belongs to the activities part.
  private def context(text: String) =
    ReasoningContext(Activity("act-1", "conv-1", ScratchInput(Some(text))),
      List(InstrumentInfo("clock", "system", "Tells the current time")), Nil, None, None, None, None, Nil, None,
      _ => None, None, None, None, None, None, None)

  @Test def callsReturnWhatTheStandInComputedWithUsage(): Unit =
    val p = provider()
    assertEquals(("Echo: hello there world", Some(TokenUsage(3, 4, 1, Some("claude-test")))), await(p.complete("hello there world")))
    p.updateTextModel("claude-other")
    assertEquals(Some("claude-other"), await(p.complete("hi"))._2.flatMap(_.model))

    val (json, _) = await(p.completeJson("""list the people: Ada writes code, Bob tests it. {"people": [{"name": ""}]}"""))
    assertEquals(Right(List("Ada", "Bob")), parse(json).flatMap(_.hcursor.downField("people").as[List[Json]])
      .map(_.flatMap(_.hcursor.get[String]("name").toOption)))

    val schema = """{"type":"object","properties":{"people":{"type":"array","items":{"type":"object",
      |"properties":{"name":{"type":"string"},"role":{"type":"string"}}}}}}""".stripMargin
    val (people, usage) = await(p.extractJson[People]("Who works here?\n<<<TEXT\nAda writes code. Bob tests it.\nTEXT>>>", schema))
    assertEquals(List(Person("Ada", "Ada writes code."), Person("Bob", "Bob tests it.")), people.people)
    assertTrue(usage.exists(u => u.promptEvalCount > 0 && u.evalCount > 0))

    val (events, decision) = p.reasonStreaming(context("what time is it? use clock"), limit = Some(3))
    val seen = await(events.runWith(Sink.seq))
    assertTrue(seen.exists(_.isInstanceOf[StreamEvent.ThinkingDelta]) && seen.exists(_.isInstanceOf[StreamEvent.TextDelta]))
    assertTrue(seen.collect { case StreamEvent.UsageEvent(u) => u.evalCount }.sum > 0)
    val planned = await(decision)
    assertEquals(List("clock"), planned.nextPlan.toList.flatMap(_.actions.map(_.instrument)))
    assertEquals((None, false, Some("stop")), (planned.finalResponse, planned.truncated, planned.finishReason))
    assertTrue(planned.usage.exists(_.hasUsage))

    val ran = ExecutedAction(planned.nextPlan.get.actions.head, true, Some(ActionDigest("", "12:00", "", 5, "")), None, 3, Some(0), None)
    val (events2, decision2) = p.reasonStreaming(context("what time is it? use clock"), List(ran))
    await(events2.runWith(Sink.ignore))
    assertEquals(Some("clock says: 12:00"), await(decision2).finalResponse)
    assertTrue(registry.get("anthropic").exists(_.available))

  @Test def failuresEndInTheirOwnExceptions(): Unit =
    val p = provider()
    assertInstanceOf(classOf[RateLimitException], failure(p.complete("[[stub:429]] hi")))
    assertEquals(500, assertInstanceOf(classOf[LlmHttpException], failure(p.complete("[[stub:500]] hi"))).statusCode)
    val (events, decision) = p.reasonStreaming(context("use clock [[stub:cut]]"))
    assertEquals(2L, assertInstanceOf(classOf[StreamTruncatedException], failure(events.runWith(Sink.ignore))).deliveredChunks)
    assertInstanceOf(classOf[StreamTruncatedException], failure(decision))
    // a reply that is not the asked JSON still reports what the call cost
    assertTrue(assertInstanceOf(classOf[JsonExtractionException], failure(p.extractJson[People]("no shape here", ""))).usage.isDefined)
    val closedPort = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    assertInstanceOf(classOf[ProvidersExhaustedException], failure(provider(closedPort).complete("hi")))
    // a backend without a protocol fails its calls instead of the start
    assertInstanceOf(classOf[ProviderException], failure(provider(providerId = "ollama").complete("hi")))

  @Test def decisionReadingRecoversCutReplies(): Unit =
    val cut = ReasoningPrompt.decision("""{"finalResponse": "It is twel""", None, Some("length"))
    assertEquals((Some("It is twel"), true), (cut.finalResponse, cut.truncated))
    val plan = ReasoningPrompt.decision("""{"nextPlan": {"actions": [{"instrument": "clock"}, {"instrument": """, None, None)
    assertEquals((List("clock"), true), (plan.nextPlan.toList.flatMap(_.actions.map(_.instrument)), plan.truncated))
    val fenced = ReasoningPrompt.decision("```json\n{\"finalResponse\": \"ok\"}\n```", None, Some("stop"))
    assertEquals((Some("ok"), false), (fenced.finalResponse, fenced.truncated))
    assertEquals(Some("Just prose."), ReasoningPrompt.decision("Just prose.", None, None).finalResponse)

  @Test def queueRunsHigherPriorityFirstAgesWaitingRequestsAndRefusesWhenFull(): Unit =
    val started = new ConcurrentLinkedQueue[String]()
    def job(q: LlmPriorityQueue, priority: Int, name: String, result: Future[String] = Future.successful("")) =
      q.enqueue(priority, name)(() => { started.add(name); result })
    def order = started.asScala.toList

    val gate = Promise[String]()
    val q = new LlmPriorityQueue(LlmPriorityQueueConfig(maxConcurrent = 1, agingStep = 0))
    val jobs = List(job(q, 1, "blocker", gate.future), job(q, 1, "filler"), job(q, 1, "low"), job(q, 10, "high"))
    gate.success("")
    await(Future.sequence(jobs))
    assertTrue(order.indexOf("high") < order.indexOf("low"), order.toString)

    started.clear()
    val gate2 = Promise[String]()
    val aging = new LlmPriorityQueue(LlmPriorityQueueConfig(maxConcurrent = 1, agingIntervalMs = 50, agingStep = 10))
    val early = List(job(aging, 1, "blocker", gate2.future), job(aging, 1, "filler"), job(aging, 1, "old"))
    Thread.sleep(400)
    val late = job(aging, 30, "new")
    gate2.success("")
    await(Future.sequence(early :+ late))
    assertTrue(order.indexOf("old") < order.indexOf("new"), order.toString)

    val gate3 = Promise[String]()
    val small = new LlmPriorityQueue(LlmPriorityQueueConfig(maxConcurrent = 1, maxQueueDepth = 1))
    List(job(small, 1, "b", gate3.future), job(small, 1, "r1"), job(small, 1, "r2"))
    assertTrue(failure(job(small, 1, "r3")).getMessage.contains("LLM queue full"))
    gate3.success("")

  @Test def priorityAgingBackendChoiceAndCatalogJson(): Unit =
    assertEquals(11, PriorityAging.effectivePriority(1, 2500, 1000, 5))
    assertEquals(List(7, 7, 7), List(PriorityAging.effectivePriority(7, 10_000, 0, 5),
      PriorityAging.effectivePriority(7, 10_000, 1000, 0), PriorityAging.effectivePriority(7, -50, 1000, 5)))
    assertEquals(999, PriorityAging.effectivePriority(1, Long.MaxValue, 1, 1000))
    assertEquals(1500, PriorityAging.effectivePriority(1500, 100_000, 10, 5))
    assertEquals(List("anthropic", "ollama", "openai-compatible", "openai-compatible"),
      List("anthropic", "ollama", "openai", "Anthropic").map(ProviderCatalog.backendFor))
    assertEquals((Some(AnthropicProvider), None), (CognitionProviders.protocolFor("anthropic"), CognitionProviders.protocolFor("ollama")))
    val json = ProviderCatalog.findById("anthropic").get.asJson
    assertEquals((18, Some(Json.Null)), (json.asObject.get.size, json.hcursor.downField("defaultTemperature").focus))

  @Test def anthropicRequestBuildingAndStreamParsing(): Unit =
    val ap = AnthropicProvider
    assertEquals(List("http://h:1/v1/messages", "http://h:1/v1/messages", "https://x/api/v1/messages"),
      List("http://h:1", "http://h:1/v1/", "https://x/api/v1/foo").map(ap.buildMessagesUrl))
    assertEquals((List("x-api-key", "anthropic-version"), List("anthropic-version")),
      (ap.buildHeaders(Some("k")).map(_.name), ap.buildHeaders(None).map(_.name)))
    val messages = Json.arr(ap.message("system", "A", Nil, false),
      ap.userMessage("hi", List(ContentBlock.ImageData("data:image/jpeg;base64,AAAA"))), ap.message("system", "B", Nil, false))
    val body = ap.buildRequest("m", messages, true, true, None,
      Map("streamMaxTokens" -> 77.asJson, "temperature" -> 0.2.asJson, "reasoningEffort" -> "high".asJson)).hcursor
    assertEquals(Right("A\n\nB"), body.get[String]("system"))
    assertEquals(Right("image/jpeg"), body.downField("messages").downN(0).downField("content").downN(1).downField("source").get[String]("media_type"))
    assertEquals((Right(77), Right(0.2), Right("high")),
      (body.get[Int]("max_tokens"), body.get[Double]("temperature"), body.downField("output_config").get[String]("effort")))
    val quiet = ap.buildRequest("m", Json.arr(), false, false, Some(5), Map("think" -> false.asJson, "reasoningEffort" -> "high".asJson)).hcursor
    assertEquals((Right(5), true, true), (quiet.get[Int]("max_tokens"), quiet.downField("output_config").failed, quiet.downField("system").failed))

    def event(s: String) = parse(s).toOption.get
    assertEquals((Some("Hi"), false, None, None), ap.parseStreamEvent(event("""{"type":"content_block_delta","delta":{"type":"text_delta","text":"Hi"}}""")))
    assertEquals((None, false, None, Some("hmm")), ap.parseStreamEvent(event("""{"type":"content_block_delta","delta":{"type":"thinking_delta","thinking":"hmm"}}""")))
    val delta = event("""{"type":"message_delta","delta":{"stop_reason":"max_tokens"},"usage":{"input_tokens":7,"output_tokens":15}}""")
    assertEquals((None, true, Some(TokenUsage(7, 15, 1, None)), None), ap.parseStreamEvent(delta))
    assertEquals(Some("length"), ap.extractStopReason(delta))
    assertEquals((None, true, None, None), ap.parseStreamEvent(event("""{"type":"message_stop"}""")))
    assertEquals((None, false, None, None), ap.parseStreamEvent(event("""{"type":"message_start","message":{"usage":{"input_tokens":25}}}""")))
    val reply = event("""{"model":"x","content":[{"type":"thinking","thinking":"T"},{"type":"text","text":"A"},{"type":"text","text":"B"}],"usage":{"input_tokens":10,"output_tokens":5}}""")
    assertEquals((Some("AB"), Some("T"), Some(TokenUsage(10, 5, 1, Some("x")))), (ap.extractText(reply), ap.extractThinking(reply), ap.extractUsage(reply)))
    assertEquals(Some("T"), ap.extractText(event("""{"content":[{"type":"thinking","thinking":"T"}]}""")))

  @Test def embeddingsHaveTheRightDimensionAndAreCached(): Unit =
    val stub = new stubs.EmbeddingStub
    val base = s"http://127.0.0.1:${await(stub.start()).localAddress.getPort}"
    val ollama = new HttpEmbeddingService(EmbeddingProviderConfig(baseUrl = base, embeddingDimension = Some(64)), http)
    val first = await(ollama.embed("the quick fox", Some("fox")))
    assertEquals(64, first.size)
    assertEquals(first, await(ollama.embed("the quick fox")))
    assertEquals(1, stub.requests.get)
    await(ollama.embed("another text"))
    assertEquals(2, stub.requests.get)
    // OpenAI-compatible host; the dimension is estimated from the model
    val openAi = new HttpEmbeddingService(EmbeddingProviderConfig("openai-compatible", "openai", base, "all-minilm"), http)
    val swappable = new SwappableEmbeddingService(ollama)
    swappable.swap(openAi)
    assertEquals(("all-minilm", 384), (swappable.modelId(), await(swappable.embed("x")).size))
