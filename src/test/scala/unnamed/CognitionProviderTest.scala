/*
 * Tests the cognition provider built from a ServerConfig against a local Anthropic stub: plain
 * completions, JSON completion and typed extraction, streamed reasoning that plans and then
 * answers, the exception for each failure, and ReasoningPrompt's prompt text and recovery of cut
 * replies. `provider` wraps one effective cognition setting in a full config and builds the
 * provider with CognitionProviders.fromConfig and a fresh priority queue. Every provider shares
 * the class-level HTTP client and availability registry. `context` builds a minimal processing
 * activity that offers the single clock instrument.
 */
package unnamed

import hefty.core.cognition.InstrumentInfo
import io.circe.parser.parse
import io.circe.{Decoder, Json}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.scaladsl.Sink
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

object CognitionProviderTest:
  /**
   * Both case classes derive circe Decoders, which lets `extractJson[People]` decode the reply
   * into typed values.
   */
  final case class Person(name: String, role: String) derives Decoder
  final case class People(people: List[Person]) derives Decoder

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CognitionProviderTest:
  import CognitionProviderTest.*
  /**
   * The given system and execution context are picked up implicitly by the stub's start and by the
   * Future combinators.
   */
  private given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "cognition-provider-test")
  private given ExecutionContext = system.executionContext
  private val http = new DynamicHttpClient
  private val registry = new ProviderAvailabilityRegistry
  private val llmPort = await(stubs.AnthropicStub.start()).localAddress.getPort

  @AfterAll def stop(): Unit = system.terminate()

  /**
   * `failure` waits on the failed projection, so it returns the exception and itself fails if the
   * future succeeded.
   */
  private def await[T](f: Future[T]): T = Await.result(f, 20.seconds)
  private def failure(f: Future[?]): Throwable = await(f.failed)

  /**
   * The port can be changed to aim at a closed port, and providerId can be changed to select a
   * backend without a protocol; the registry is keyed by providerId.
   */
  private def provider(port: Int = llmPort, providerId: String = "anthropic") =
    val effective = ServerConfig.EffectiveCognition(providerId, "anthropic", s"http://127.0.0.1:$port", "claude-test", None, 1024, 200000)
    val cfg = ServerConfig(ServerConfig.CognitionConfig(effective, None, 5), ServerConfig.TlsConfig(Nil, None),
      ServerConfig.PlatformConfig(false, "", None, 60, false), EmbeddingProviderConfig())
    CognitionProviders.fromConfig(cfg, new LlmPriorityQueue(CognitionProviders.queueConfig(cfg)), http, registry, () => 200000)

  /**
   * One activity "act-1" in "conv-1" with the given text, in Processing state, offering only the
   * clock instrument.
   */
  private def context(text: String) =
    ReasoningContext(Activity("act-1", "conv-1", ActivityInput(Some(text)), None, None, Nil, None, ActivityStatus.Processing,
        Instant.now(), None, None, false, None),
      List(InstrumentInfo("clock", "system", "Tells the current time")), Nil, None, None, None, None, Nil, None,
      _ => None, None, None, None, None, None, None)

  @Test def callsReturnWhatTheStandInComputedWithUsage(): Unit =
    val p = provider()
    // The stub echoes the prompt and reports usage of 3 prompt and 4 output tokens, tagged with
    // the model in use.
    assertEquals(("Echo: hello there world", Some(TokenUsage(3, 4, 1, Some("claude-test")))), await(p.complete("hello there world")))
    // Changing the text model at runtime shows up in the model reported in the next call's usage.
    p.updateTextModel("claude-other")
    assertEquals(Some("claude-other"), await(p.complete("hi"))._2.flatMap(_.model))

    val (json, _) = await(p.completeJson("""list the people: Ada writes code, Bob tests it. {"people": [{"name": ""}]}"""))
    assertEquals(Right(List("Ada", "Bob")), parse(json).flatMap(_.hcursor.downField("people").as[List[Json]])
      .map(_.flatMap(_.hcursor.get[String]("name").toOption)))

    val schema = """{"type":"object","properties":{"people":{"type":"array","items":{"type":"object",
      |"properties":{"name":{"type":"string"},"role":{"type":"string"}}}}}}""".stripMargin
    // The text to extract from sits between the <<<TEXT and TEXT>>> markers, and each person's
    // role comes back as their own sentence.
    val (people, usage) = await(p.extractJson[People]("Who works here?\n<<<TEXT\nAda writes code. Bob tests it.\nTEXT>>>", schema))
    assertEquals(List(Person("Ada", "Ada writes code."), Person("Bob", "Bob tests it.")), people.people)
    assertTrue(usage.exists(u => u.promptEvalCount > 0 && u.evalCount > 0))

    // Streamed reasoning returns the event source and the decision future separately; the source
    // has to be run for the decision to arrive.
    val (events, decision) = p.reasonStreaming(context("what time is it? use clock"), limit = Some(3))
    val seen = await(events.runWith(Sink.seq))
    assertTrue(seen.exists(_.isInstanceOf[StreamEvent.ThinkingDelta]) && seen.exists(_.isInstanceOf[StreamEvent.TextDelta]))
    assertTrue(seen.collect { case StreamEvent.UsageEvent(u) => u.evalCount }.sum > 0)
    val planned = await(decision)
    assertEquals(List("clock"), planned.nextPlan.toList.flatMap(_.actions.map(_.instrument)))
    // A planning round has no final answer, is not truncated and ends with finish reason "stop".
    assertEquals((None, false, Some("stop")), (planned.finalResponse, planned.truncated, planned.finishReason))
    assertTrue(planned.usage.exists(_.hasUsage))

    // Feeds back the planned clock action as run, with "12:00" as the second digest field. The
    // next round turns that into the final answer "clock says: 12:00", the same form ChatJobsTest
    // checks.
    val ran = ExecutedAction(planned.nextPlan.get.actions.head, true, Some(ActionDigest("", "12:00", "", 5, "")), None, 3, Some(0), None)
    val (events2, decision2) = p.reasonStreaming(context("what time is it? use clock"), List(ran))
    await(events2.runWith(Sink.ignore))
    assertEquals(Some("clock says: 12:00"), await(decision2).finalResponse)
    // After the successful calls, the shared registry marks "anthropic" as available.
    assertTrue(registry.get("anthropic").exists(_.available))

  @Test def failuresEndInTheirOwnExceptions(): Unit =
    val p = provider()
    // The [[stub:429]] and [[stub:500]] markers in the prompt make the stub fail; they map to
    // RateLimitException and LlmHttpException with code 500.
    assertInstanceOf(classOf[RateLimitException], failure(p.complete("[[stub:429]] hi")))
    assertEquals(500, assertInstanceOf(classOf[LlmHttpException], failure(p.complete("[[stub:500]] hi"))).statusCode)
    val (events, decision) = p.reasonStreaming(context("use clock [[stub:cut]]"))
    // The cut stream fails after 2 delivered chunks, and the decision future fails with the same
    // exception type.
    assertEquals(2L, assertInstanceOf(classOf[StreamTruncatedException], failure(events.runWith(Sink.ignore))).deliveredChunks)
    assertInstanceOf(classOf[StreamTruncatedException], failure(decision))
    // a reply that is not the asked JSON still reports what the call cost
    assertTrue(assertInstanceOf(classOf[JsonExtractionException], failure(p.extractJson[People]("no shape here", ""))).usage.isDefined)
    // Binds a free port and closes it at once, so connecting to it is refused and the provider
    // ends in ProvidersExhaustedException.
    val closedPort = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    assertInstanceOf(classOf[ProvidersExhaustedException], failure(provider(closedPort).complete("hi")))
    // Only "anthropic" has a protocol; "ollama" has none.
    assertEquals((Some(AnthropicProvider), None), (CognitionProviders.protocolFor("anthropic"), CognitionProviders.protocolFor("ollama")))
    // a backend without a protocol fails its calls instead of the start
    assertInstanceOf(classOf[ProviderException], failure(provider(providerId = "ollama").complete("hi")))

  @Test def promptCarriesTheEnrichmentAndCutRepliesAreRecovered(): Unit =
    val base = context("deploy it")
    val enriched = base.copy(activity = base.activity.copy(enrichment = Some(Enrichment(
      List(EnrichmentItem("s1", "deploy", "Run the tests first.", 0.9)), List(EnrichmentItem("a1", "friday", "Never on Fridays.", 0.8))))))
    // The limit Some(2) appears as "at most 2 actions", and both enrichment lists are rendered as
    // "- key: text" lines next to the instrument list.
    val system = ReasoningPrompt.systemText(enriched, Some(2))
    assertTrue(Seq("- clock: Tells the current time", "- deploy: Run the tests first.", "- friday: Never on Fridays.", "at most 2 actions")
      .forall(system.contains), system)
    // A reply cut off inside a string keeps the partial text as the answer and is flagged
    // truncated by the "length" finish reason.
    val cut = ReasoningPrompt.decision("""{"finalResponse": "It is twel""", None, Some("length"))
    assertEquals((Some("It is twel"), true), (cut.finalResponse, cut.truncated))
    // With no finish reason, the unclosed JSON itself marks the plan as truncated, and the one
    // complete action is kept.
    val plan = ReasoningPrompt.decision("""{"nextPlan": {"actions": [{"instrument": "clock"}, {"instrument": """, None, None)
    assertEquals((List("clock"), true), (plan.nextPlan.toList.flatMap(_.actions.map(_.instrument)), plan.truncated))
    // A fenced json block is unwrapped, and plain prose with no JSON becomes the final answer as
    // it is.
    val fenced = ReasoningPrompt.decision("```json\n{\"finalResponse\": \"ok\"}\n```", None, Some("stop"))
    assertEquals((Some("ok"), false), (fenced.finalResponse, fenced.truncated))
    assertEquals(Some("Just prose."), ReasoningPrompt.decision("Just prose.", None, None).finalResponse)
