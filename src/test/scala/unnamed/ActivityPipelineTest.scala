/*
 * Runs whole activities through the conversation and activity actors, with FakeModel answering
 * from the request text in place of a provider. The test class builds one actor system, a store
 * under a temp directory, an SSE bus, a session manager, an instrument manager and the two
 * managers once, and shares them across all tests. Each send opens a new conversation and spawns a
 * listener actor that pushes activity messages onto a queue. next then polls that queue for the
 * first message its partial function accepts, skipping the rest. Tests check stored activity
 * state, SSE event types, usage, stop and cue, truncation retry, error codes, the loop limit and
 * placeholder substitution.
 */
package unnamed

import com.typesafe.config.ConfigFactory
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.*
import hefty.core.session.SessionManager
import io.circe.{Decoder, Json}
import io.circe.parser.parse
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.Timeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import unnamed.ConversationManagerProtocol.*
import unnamed.StreamEvent.{TextDelta, UsageEvent}

import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue, LinkedBlockingQueue, TimeUnit}
import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*

/**
 * A fake model that answers from the request: "use X" plans instrument X; once actions ran it answers
 * quoting the last output as {{action_N}} or names the refusal; "wait" holds its first step until
 * `gate` opens and is indecisive, then repeats its cues; "stall" streams dots and never decides;
 * "dither" is always indecisive; "cut" truncates twice (nothing, then a partial) before finishing;
 * "fail:<kind>" fails the call the way a provider would.
 */
class FakeModel extends CognitionProvider:
  /**
   * Completed by the test to release the first step of a "wait" request.
   */
  val gate: Promise[Unit] = Promise()
  /**
   * Counts reasonStreaming calls per activity id; tests read it to see how many model calls an
   * activity took.
   */
  val calls = new ConcurrentHashMap[String, AtomicInteger]()
  /**
   * Records every context the model got, so tests can inspect the continuation history of a later
   * call.
   */
  val seen = new ConcurrentLinkedQueue[ReasoningContext]()

  private def answer(text: String) = ReasoningDecision(None, Some(text), None, false, Some("stop"))
  /**
   * Neither a plan nor a final response, which the docs above call indecisive.
   */
  private val undecided = ReasoningDecision(None, None, None, false, Some("stop"))
  /**
   * Each plain call reports 100 prompt tokens and one call, so a plan followed by an answer totals
   * 200 and 2.
   */
  private val usage = UsageEvent(UsageBuilder(promptEvalCount = 100, evalCount = 20, llmCallCount = 1))

  def reasonStreaming(context: ReasoningContext, history: List[ExecutedAction], userRoles: Set[UserRole], limit: Option[Int])
                     (using ec: ExecutionContext): (Source[ReasoningEvent, NotUsed], Future[ModelDecision]) =
    seen.add(context)
    val request = context.activity.input.rawText.getOrElse("")
    // computeIfAbsent gives each activity its own counter, so the first call for an activity is 1
    // even when calls come from different threads.
    val call = calls.computeIfAbsent(context.activity.id, _ => new AtomicInteger()).incrementAndGet()
    def plain(d: ReasoningDecision): (Source[ReasoningEvent, NotUsed], Future[ModelDecision]) =
      (Source(List(TextDelta(d.finalResponse.getOrElse("{\"nextPlan\": …}")), usage)), Future.successful(d))
    // The stream and the decision fail with the same exception, as a provider failure would.
    def failing(e: Throwable): (Source[ReasoningEvent, NotUsed], Future[ModelDecision]) = (Source.failed(e), Future.failed(e))
    if request.startsWith("fail:") then request.stripPrefix("fail:") match
      case "rate" => failing(RateLimitException("429 from provider"))
      case "auth" => failing(LlmHttpException(401, "bad key"))
      case "timeout" => failing(LlmTimeoutException("no answer"))
      case "bare" => failing(new RuntimeException())
      case _ => failing(LlmHttpException(500, "upstream broke"))
    else if request.startsWith("cut") then
      // "cut short" is cut between two equal letters, so the continuation begins as the prefix ends
      val (partial, rest) = if request == "cut" then ("The answer is forty", "-two.") else ("See you so", "on.")
      call match
        // The first call is truncated before any text.
        case 1 => failing(StreamTruncatedException(0))
        // The second call emits the partial text and then throws StreamTruncatedException(1) on
        // the None element; its decision never completes, so only the stream's failure counts.
        case 2 => (Source(List(Some(TextDelta(partial)), None)).map(_.getOrElse(throw StreamTruncatedException(1))),
          Promise().future)
        // From the third call on, the rest arrives, and the pipeline joins it to the delivered
        // prefix: "The answer is forty" plus "-two.".
        case _ => plain(answer(rest))
    else if request == "stall" then
      (Source.tick(10.millis, 20.millis, TextDelta(".")).mapMaterializedValue(_ => NotUsed), Promise().future)
    else if request == "dither" then plain(undecided)
    else if request == "wait" then
      // The first call's stream waits on gate while its decision is already indecisive; later
      // calls echo the pending cues joined by " | ".
      if call == 1 then (Source.future(gate.future).map(_ => usage), Future.successful(undecided))
      else plain(answer("Heard: " + context.pendingCues.mkString(" | ")))
    else history.lastOption match
      // With N actions run, {{action_N}} names the last one, and the pipeline replaces it with
      // that action's output.
      case Some(last) if last.success => plain(answer(s"It is {{action_${history.size}}} by the ${last.planned.instrument}."))
      case Some(last) => plain(answer(s"I could not use ${last.planned.instrument}: ${last.error.getOrElse("")}"))
      case None =>
        """use (\w+)""".r.findFirstMatchIn(request).map(_.group(1)) match
          case Some(name) =>
            val plan = Plan(List(PlannedAction(name, rationale = Some("the user asked for it"))), 0.9, "Checking")
            plain(ReasoningDecision(Some(plan), None, None, false, Some("stop")))
          case None => plain(answer(s"You said: $request"))

  def extractJson[T](text: String, schema: String, userRoles: Set[UserRole], limit: Option[Int], timeout: Option[Int])
                    (implicit decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[TokenUsage])] =
    Future.failed(UnsupportedOperationException("not used by activities"))

  def complete(prompt: String, maxLength: Int, stop: Option[String], userRoles: Set[UserRole], temperature: Option[Double],
               seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    Future.failed(UnsupportedOperationException("not used by activities"))

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ActivityPipelineTest:
  private given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "activities-test")
  private given ExecutionContext = system.executionContext
  private given Timeout = Timeout(10.seconds)
  /**
   * Keeps listener actor names unique across sends.
   */
  private val names = new AtomicInteger()

  private val dataDir = Files.createTempDirectory("activities-test")
  private val pool = new ConnectionPool(dataDir.resolve("hefty.db"), 2)
  private val store = new ConversationStore(pool)
  private val bus = new SseEventBus(Materializer(system))
  private val sessions = system.systemActorOf(SessionManager(), "sessions")
  private val model = new FakeModel
  private val instruments = new InstrumentManager(ConfigFactory.empty())
  private val executionConfig = ActivityRunner.ExecutionConfig(instruments, () => instruments.instrumentCatalog(),
    () => instruments.instrumentCatalog(), () => 3, new AtomicReference(None), new AtomicReference(None),
    dataDir = Some(dataDir), externalBaseUrl = Some("http://127.0.0.1:9"))
  private val deps = ActivityProtocol.Deps(new SignalManager, store, ActivityProtocol.ActivityServices(), executionConfig,
    Some(sessions), new I18nService(I18nConfig("en")), model)
  private val activityManager = system.systemActorOf(ActivityManager(deps, Some(bus)), "activities")
  private val conversations = system.systemActorOf(ConversationManager(store, activityManager), "conversations")

  /**
   * Terminates the actors before closing the pool they use.
   */
  @AfterAll def stop(): Unit =
    system.terminate()
    pool.close()

  private def await[A](f: Future[A]): A = Await.result(f, 10.seconds)

  /** Sends a message as `key` in a new conversation; the events come back on the queue. */
  private def send(key: String, text: String, roles: Set[UserRole] = Set(UserRole.Owner)): (MessageAccepted, LinkedBlockingQueue[ActivityMessage]) =
    val queue = new LinkedBlockingQueue[ActivityMessage]()
    val listener = system.systemActorOf(Behaviors.receiveMessage[ActivityMessage] { m => queue.add(m); Behaviors.same },
      s"listener-${names.incrementAndGet()}")
    // The ask returns an Option; get throws if the message was not accepted.
    val accepted = await(conversations.ask[Option[MessageAccepted]](SendMessage(key, "s1", None, text, roles, _, listener = Some(listener))))
    (accepted.get, queue)

  private def next[T](queue: LinkedBlockingQueue[ActivityMessage])(pick: PartialFunction[ActivityMessage, T]): T =
    // One deadline covers all the polls, so the total wait stays at 10 seconds however many
    // unrelated messages arrive; once it passes, poll returns null and assertNotNull fails.
    val deadline = System.nanoTime() + 10.seconds.toNanos
    var found: Option[T] = None
    while found.isEmpty do
      val m = queue.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
      assertNotNull(m, "no such event in time")
      found = pick.lift(m)
    found.get

  private def finalAnswer(queue: LinkedBlockingQueue[ActivityMessage]): String =
    // An ActivityFailed fails the test at once with its error instead of waiting for the deadline.
    next(queue) { case r: ActivityResponse => r.response; case f: ActivityFailed => fail(s"failed: ${f.error}") }

  private def failureCode(text: String): String =
    // Each call sends in a new conversation for k-fail and returns the first failure's code.
    next(send("k-fail", text)._2) { case f: ActivityFailed => f.error.code }

  @Test def planRunsTheInstrumentAndTheStoredAnswerQuotesItsOutput(): Unit =
    // Signing in first creates the k-clock user, whose usage is queried at the end.
    await(sessions.ask[Either[SessionManager.SessionError, SessionManager.Session]](SessionManager.Authenticate("k-clock", _)))
    val sse = new LinkedBlockingQueue[String]()
    // Subscribes to the bus before sending; the sleep gives the subscription time to attach so the
    // activity's early events reach sse.
    bus.sourceFor("k-clock").runForeach(e => if e.eventType.contains("activity") then sse.add(e.data))
    Thread.sleep(200)
    val (accepted, queue) = send("k-clock", "what time is it? use clock")
    val answer = finalAnswer(queue)

    val activity = store.getActivity(accepted.activityId).get
    assertEquals(ActivityStatus.Completed, activity.status)
    assertEquals(Some(answer), activity.response)
    val ran = activity.reasoningLoops.flatMap(_.executedActions)
    assertEquals(List("clock"), ran.map(_.instrument))
    val output = ran.head.stdoutPreview.get
    assertTrue(output.contains("\"epochMs\":"), output)
    assertEquals(s"It is $output by the clock.", answer)
    // Two model calls, a plan and then an answer, at 100 prompt tokens each.
    assertTrue(activity.usageStats.exists(u => u.promptEvalCount == 200 && u.llmCallCount == 2))
    // the output is written under the conversation folder, where the files route finds it
    val folder = ConversationDirectories.resolve(dataDir, accepted.conversationId).get
    assertEquals(output, Files.readString(folder.resolve(ran.head.filePath.get)))

    // Drains SSE payloads until none arrives for 2 seconds and collects their type fields.
    val types = Iterator.continually(sse.poll(2, TimeUnit.SECONDS)).takeWhile(_ != null)
      .map(data => parse(data).toOption.get.hcursor.get[String]("type").toOption.get).toSet
    assertTrue(Set("ActivityStatusChanged", "ProgressMessage", "PlanProposed", "ActivityResponse").subsetOf(types), types.toString)
    val usage = await(sessions.ask[Either[SessionManager.SessionError, UsageStatsResponse]](SessionManager.GetUsage("k-clock", _)))
    assertEquals(200, usage.toOption.get.stats.promptEvalCount)
    assertEquals(ConversationStatus.Idle, store.getConversation(accepted.conversationId).get.status)

  @Test def anInstrumentTheRoleMayNotUseIsDeniedAndTheAnswerSaysSo(): Unit =
    val (_, queue) = send("k-guest", "what time is it? use clock", Set(UserRole.Guest))
    val answer = finalAnswer(queue)
    // Guest may not use clock, so the model takes its failed-action branch and quotes the refusal.
    assertTrue(answer.startsWith("I could not use clock:") && answer.contains("not allowed"), answer)

  @Test def stopEndsTheActivityAsStoppedAndACueReachesTheNextLoop(): Unit =
    val (stalled, stallQueue) = send("k-stop", "stall")
    // Waits for Streaming so the stop lands while the stalled stream runs.
    next(stallQueue) { case ActivityStatusChanged(_, _, ActivityStatus.Streaming, _, _) => () }
    assertTrue(await(conversations.ask[Boolean](StopActivity("k-stop", stalled.activityId, "user pressed stop", _))))
    assertEquals("user pressed stop", next(stallQueue) { case s: ActivityStopped => s.reason })
    // A second ActivityStopped must follow rather than an ActivityFailed, while the stored status
    // below is Failed.
    next(stallQueue) { case s: ActivityStopped => (); case f: ActivityFailed => fail(s"ended as failed: ${f.error}") }
    assertEquals(ActivityStatus.Failed, store.getActivity(stalled.activityId).get.status)
    Thread.sleep(200)
    // After the activity has ended, a second stop returns false.
    assertFalse(await(conversations.ask[Boolean](StopActivity("k-stop", stalled.activityId, "again", _))))

    val (waiting, waitQueue) = send("k-cue", "wait")
    next(waitQueue) { case ActivityStatusChanged(_, _, ActivityStatus.Streaming, _, _) => () }
    // A key that does not own the activity cannot cue it.
    assertFalse(await(conversations.ask[Boolean](CueActivity("someone-else", waiting.activityId, "x", _))))
    assertTrue(await(conversations.ask[Boolean](CueActivity("k-cue", waiting.activityId, "use metric units", _))))
    next(waitQueue) { case CueAck(_, _, cue) => assertEquals("use metric units", cue) }
    // Opening the gate ends the first step; the cue is then injected into the next loop, and the
    // model echoes it.
    model.gate.success(())
    assertEquals(List("use metric units"), next(waitQueue) { case c: CuesInjected => c.cues })
    assertTrue(finalAnswer(waitQueue).contains("use metric units"))

  @Test def conversationsAreListedRenamedAndDeletedForTheirOwnerOnly(): Unit =
    // Made directly in the store; the send below creates a second conversation, which is titled
    // from its message and listed first.
    val first = store.createConversation("k-conv", "s1", "First")
    val (accepted, queue) = send("k-conv", "hello there")
    finalAnswer(queue)
    assertEquals(List("hello there", "First"), await(conversations.ask[List[ConversationRecord]](ListConversations("k-conv", _))).map(_.title))
    assertEquals(None, await(conversations.ask[Option[ConversationRecord]](RenameConversation("k-other", first.id, "Mine", _))))
    assertEquals(Some("Renamed"), await(conversations.ask[Option[ConversationRecord]](RenameConversation("k-conv", first.id, "Renamed", _))).map(_.title))
    val activities = await(conversations.ask[Option[List[Activity]]](ListActivities("k-conv", accepted.conversationId, _))).get
    assertEquals(List(Some("You said: hello there")), activities.map(_.response))
    assertFalse(await(conversations.ask[Boolean](DeleteConversation("k-other", accepted.conversationId, _))))
    assertTrue(await(conversations.ask[Boolean](DeleteConversation("k-conv", accepted.conversationId, _))))
    assertEquals(List("Renamed"), store.listConversations("k-conv").map(_.title))
    assertEquals(None, store.getActivity(accepted.activityId))

  @Test def truncationIsRetriedOnceThenContinuedFromTheDeliveredPrefix(): Unit =
    val (accepted, queue) = send("k-cut", "cut")
    assertEquals("The answer is forty-two.", finalAnswer(queue))
    // Three calls: empty truncation, partial truncation, then the continuation.
    assertEquals(3, model.calls.get(accepted.activityId).get)
    val third = model.seen.asScala.filter(_.activity.id == accepted.activityId).last
    // The third call carries the delivered prefix as assistant history and asks for a doubled
    // token limit; the empty first attempt adds nothing to the history.
    assertEquals(List(ChatMessage("assistant", "The answer is forty")), third.continuationHistory)
    assertEquals(Some(2), third.streamMaxTokensMultiplier)
    // "See you so" plus "on." must read "soon", so the join keeps both o's instead of merging an
    // overlap.
    assertEquals("See you soon.", finalAnswer(send("k-cut", "cut short")._2))

  @Test def failuresMapToErrorCodesAndTheLoopLimitFailsTheActivity(): Unit =
    assertEquals(ErrorCode.RateLimit, failureCode("fail:rate"))
    assertEquals(ErrorCode.LlmUnavailable, failureCode("fail:auth"))
    assertEquals(ErrorCode.Timeout, failureCode("fail:timeout"))
    // Server errors and exceptions without a message map to the plain PROCESSING_ERROR code.
    assertEquals("PROCESSING_ERROR", failureCode("fail:server"))
    assertEquals("PROCESSING_ERROR", failureCode("fail:bare")) // an exception without a message
    // maxReflectionLoops is 3: loops 0..3 stay indecisive, the fifth is refused
    val (accepted, queue) = send("k-fail", "dither")
    assertEquals("PROCESSING_ERROR", next(queue) { case f: ActivityFailed => f.error.code })
    // Four indecisive calls are made before the activity fails.
    assertEquals(4, model.calls.get(accepted.activityId).get)

  @Test def placeholdersAreReplacedByActionOutputsAndUnknownOnesKept(): Unit =
    // The first output is padded with whitespace, and the result shows render trimming it; the
    // second keeps its quotes; index 7 has no output, so its placeholder stays as written.
    val outputs = Map(1 -> "  12:00 \n", 2 -> "\"quoted\"")
    val text = ActionExecutor.substitutePlaceholders("At {{action_1}} it said {{action_2}}; {{action_7}} stays.",
      i => outputs.get(i).map(v => Json.fromString(PlaceholderValue.render(v))))
    assertEquals("At 12:00 it said \"quoted\"; {{action_7}} stays.", text)
