/*
 * Unit tests of LlmPriorityQueue scheduling, PriorityAging arithmetic, ProviderCatalog lookup and
 * JSON, AnthropicProvider request building and reply parsing, and the embedding services'
 * dimension, cache, swap and retry. Each test builds its own queues, stubs and services. Only the
 * actor system, its execution context and one DynamicHttpClient are shared across tests.
 */
package unnamed

import io.circe.parser.parse
import io.circe.syntax.*
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CognitionTest:
  private given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "cognition-test")
  private given ExecutionContext = system.executionContext
  private val http = new DynamicHttpClient

  @AfterAll def stop(): Unit = system.terminate()

  private def await[T](f: Future[T]): T = Await.result(f, 20.seconds)
  private def failure(f: Future[?]): Throwable = await(f.failed)

  @Test def queueRunsHigherPriorityFirstAgesWaitingRequestsAndRefusesWhenFull(): Unit =
    val started = new ConcurrentLinkedQueue[String]()
    // Records a job's name when the queue actually starts it, so `order` is the start order. The
    // default result completes at once.
    def job(q: LlmPriorityQueue, priority: Int, name: String, result: Future[String] = Future.successful("")) =
      q.enqueue(priority, name)(() => { started.add(name); result })
    def order = started.asScala.toList

    val gate = Promise[String]()
    // With one slot, the gated blocker holds it, so the other jobs wait. An aging step of 0 turns
    // aging off, so "high" at priority 10 starts before "low" at 1.
    val q = new LlmPriorityQueue(LlmPriorityQueueConfig(maxConcurrent = 1, agingStep = 0))
    val jobs = List(job(q, 1, "blocker", gate.future), job(q, 1, "filler"), job(q, 1, "low"), job(q, 10, "high"))
    gate.success("")
    await(Future.sequence(jobs))
    assertTrue(order.indexOf("high") < order.indexOf("low"), order.toString)

    started.clear()
    val gate2 = Promise[String]()
    // Aging adds 10 per 50 ms waited. After about 400 ms, "old" is at 1 + (400/50)·10 = 81, which
    // is above "new" at 30, so "old" starts first.
    val aging = new LlmPriorityQueue(LlmPriorityQueueConfig(maxConcurrent = 1, agingIntervalMs = 50, agingStep = 10))
    val early = List(job(aging, 1, "blocker", gate2.future), job(aging, 1, "filler"), job(aging, 1, "old"))
    Thread.sleep(400)
    val late = job(aging, 30, "new")
    gate2.success("")
    await(Future.sequence(early :+ late))
    assertTrue(order.indexOf("old") < order.indexOf("new"), order.toString)

    val gate3 = Promise[String]()
    val small = new LlmPriorityQueue(LlmPriorityQueueConfig(maxConcurrent = 1, maxQueueDepth = 2))
    // "b" runs and "x" is taken to wait for the slot, so the queue proper holds r1 and r2
    job(small, 1, "b", gate3.future)
    // The sleeps let "b" take the slot and let "x" be taken off the queue before r1 and r2 fill it
    // to depth 2.
    Thread.sleep(200)
    job(small, 1, "x")
    Thread.sleep(200)
    List(job(small, 1, "r1"), job(small, 1, "r2"))
    // The third waiting job is refused with "LLM queue full".
    assertTrue(failure(job(small, 1, "r3")).getMessage.contains("LLM queue full"))
    // Releases the slot so the waiting jobs can finish.
    gate3.success("")

  @Test def priorityAgingBackendChoiceAndCatalogJson(): Unit =
    // 2500 ms waited at an interval of 1000 ms is 2 whole steps of 5, so 1 + 10 = 11.
    assertEquals(11, PriorityAging.effectivePriority(1, 2500, 1000, 5))
    // A zero interval, a zero step or a negative wait leave the priority unchanged.
    assertEquals(List(7, 7, 7), List(PriorityAging.effectivePriority(7, 10_000, 0, 5),
      PriorityAging.effectivePriority(7, 10_000, 1000, 0), PriorityAging.effectivePriority(7, -50, 1000, 5)))
    // An overflowing wait is capped at 999. A base priority already above the cap, such as 1500,
    // is kept as it is.
    assertEquals(999, PriorityAging.effectivePriority(1, Long.MaxValue, 1, 1000))
    assertEquals(1500, PriorityAging.effectivePriority(1500, 100_000, 10, 5))
    // The lookup is case-sensitive: "openai", and also "Anthropic" with a capital A, fall back to
    // openai-compatible.
    assertEquals(List("anthropic", "ollama", "openai-compatible", "openai-compatible"),
      List("anthropic", "ollama", "openai", "Anthropic").map(ProviderCatalog.backendFor))
    val json = ProviderCatalog.findById("anthropic").get.asJson
    // The catalog entry serializes to 18 fields, and an unset defaultTemperature is written as
    // null rather than left out.
    assertEquals((18, Some(Json.Null)), (json.asObject.get.size, json.hcursor.downField("defaultTemperature").focus))

  @Test def anthropicRequestBuildingAndStreamParsing(): Unit =
    val ap = AnthropicProvider
    // A bare base, or one ending in /v1/, gets /v1/messages. A last path segment is replaced, so
    // /api/v1/foo becomes /api/v1/messages.
    assertEquals(List("http://h:1/v1/messages", "http://h:1/v1/messages", "https://x/api/v1/messages"),
      List("http://h:1", "http://h:1/v1/", "https://x/api/v1/foo").map(ap.buildMessagesUrl))
    // The x-api-key header is sent only when a key is given; the version header is always sent.
    assertEquals((List("x-api-key", "anthropic-version"), List("anthropic-version")),
      (ap.buildHeaders(Some("k")).map(_.name), ap.buildHeaders(None).map(_.name)))
    // Both system messages are lifted into the top-level "system" field, joined by a blank line.
    // The image's data URL gives media_type image/jpeg at content index 1 of the remaining first
    // message.
    val messages = Json.arr(ap.message("system", "A", Nil, false),
      ap.userMessage("hi", List(ContentBlock.ImageData("data:image/jpeg;base64,AAAA"))), ap.message("system", "B", Nil, false))
    // Temperature is copied as given, and reasoningEffort becomes output_config.effort. Here
    // max_tokens is 77, taken from the streamMaxTokens option.
    val body = ap.buildRequest("m", messages, true, true, None,
      Map("streamMaxTokens" -> 77.asJson, "temperature" -> 0.2.asJson, "reasoningEffort" -> "high".asJson)).hcursor
    assertEquals(Right("A\n\nB"), body.get[String]("system"))
    assertEquals(Right("image/jpeg"), body.downField("messages").downN(0).downField("content").downN(1).downField("source").get[String]("media_type"))
    assertEquals((Right(77), Right(0.2), Right("high")),
      (body.get[Int]("max_tokens"), body.get[Double]("temperature"), body.downField("output_config").get[String]("effort")))
    // An explicit limit of 5 sets max_tokens. With think set to false, output_config is left out
    // despite reasoningEffort, and with no system messages there is no "system" field.
    val quiet = ap.buildRequest("m", Json.arr(), false, false, Some(5), Map("think" -> false.asJson, "reasoningEffort" -> "high".asJson)).hcursor
    assertEquals((Right(5), true, true), (quiet.get[Int]("max_tokens"), quiet.downField("output_config").failed, quiet.downField("system").failed))

    def event(s: String) = parse(s).toOption.get
    // The tuple is (text, ended, usage, thinking). Text and thinking deltas fill their own slots.
    assertEquals((Some("Hi"), false, None, None), ap.parseStreamEvent(event("""{"type":"content_block_delta","delta":{"type":"text_delta","text":"Hi"}}""")))
    assertEquals((None, false, None, Some("hmm")), ap.parseStreamEvent(event("""{"type":"content_block_delta","delta":{"type":"thinking_delta","thinking":"hmm"}}""")))
    val delta = event("""{"type":"message_delta","delta":{"stop_reason":"max_tokens"},"usage":{"input_tokens":7,"output_tokens":15}}""")
    // message_delta ends the message and carries its usage. message_start reports nothing, so its
    // input tokens are not counted here.
    assertEquals((None, true, Some(TokenUsage(7, 15, 1, None)), None), ap.parseStreamEvent(delta))
    // Anthropic's max_tokens stop reason is mapped to "length".
    assertEquals(Some("length"), ap.extractStopReason(delta))
    assertEquals((None, true, None, None), ap.parseStreamEvent(event("""{"type":"message_stop"}""")))
    assertEquals((None, false, None, None), ap.parseStreamEvent(event("""{"type":"message_start","message":{"usage":{"input_tokens":25}}}""")))
    val reply = event("""{"model":"x","content":[{"type":"thinking","thinking":"T"},{"type":"text","text":"A"},{"type":"text","text":"B"}],"usage":{"input_tokens":10,"output_tokens":5}}""")
    // Text blocks are concatenated in order ("A" + "B"), and thinking is kept apart from them.
    assertEquals((Some("AB"), Some("T"), Some(TokenUsage(10, 5, 1, Some("x")))), (ap.extractText(reply), ap.extractThinking(reply), ap.extractUsage(reply)))
    // When a reply has only thinking, extractText falls back to it.
    assertEquals(Some("T"), ap.extractText(event("""{"content":[{"type":"thinking","thinking":"T"}]}""")))

  @Test def embeddingsHaveTheRightDimensionAndAreCached(): Unit =
    val stub = new stubs.EmbeddingStub
    val base = s"http://127.0.0.1:${await(stub.start()).localAddress.getPort}"
    val ollama = new HttpEmbeddingService(EmbeddingProviderConfig(baseUrl = base, embeddingDimension = Some(64)), http)
    val first = await(ollama.embed("the quick fox", Some("fox")))
    assertEquals(64, first.size)
    // The repeat call is served from the cache; the stub still counts 1 request even though the
    // first call passed a second argument and this one did not.
    assertEquals(first, await(ollama.embed("the quick fox")))
    assertEquals(1, stub.requests.get)
    await(ollama.embed("another text"))
    assertEquals(2, stub.requests.get)
    // OpenAI-compatible host; the dimension is estimated from the model
    val openAi = new HttpEmbeddingService(EmbeddingProviderConfig("openai-compatible", "openai", base, "all-minilm"), http)
    val swappable = new SwappableEmbeddingService(ollama)
    // After the swap, both the model id and the embedding calls come from the new delegate.
    swappable.swap(openAi)
    assertEquals(("all-minilm", 384), (swappable.modelId(), await(swappable.embed("x")).size))
    // a retry that throws before it has a future fails the call instead of leaving it waiting
    val attempts = new java.util.concurrent.atomic.AtomicInteger()
    // The first batch attempt fails as a future. The retry allowed by maxRetries = 1 throws before
    // returning a future, and embedCached must fail with that exception's message.
    val flaky = new EmbeddingService("flaky", EmbeddingConfig(maxRetries = 1, retryDelayMs = 1), Some(2)):
      override protected def embedBatch(texts: List[String])(implicit ec: ExecutionContext): Future[List[Vector[Double]]] =
        if attempts.incrementAndGet() == 1 then Future.failed(ProviderException("busy")) else throw IllegalStateException("no client")
    assertEquals("no client", failure(flaky.embedCached("x")).getMessage)
