/*
 * Each public call turns its input into protocol messages and builds a request body with the
 * current model, then queues a thunk that calls post. post sends through the breaker, maps failure
 * statuses and transport errors to the LLM exceptions, and records every outcome in the
 * availability registry. Non-streamed calls parse the whole reply. reasonStreaming instead builds
 * a lazy source whose queued thunk stays pending until the SSE stream terminates. A per-call
 * StreamState gathers text, usage and stop reason while events pass, and the decision future is
 * built from it once the outer source terminates.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.{Decoder, Json}
import io.circe.parser.parse
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.sse.ServerSentEvent
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.http.scaladsl.unmarshalling.sse.EventStreamUnmarshalling.*
import org.apache.pekko.pattern.CircuitBreaker
import org.apache.pekko.stream.StreamTcpException
import org.apache.pekko.stream.scaladsl.Source

import java.net.ConnectException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

/**
 * The CognitionProvider that talks to an LLM host over HTTP in the ChatProtocol that
 * `ProviderCatalog.backendFor(providerId)` names. `reasonStreaming` streams (SSE); the other calls
 * do not. Every call waits its turn in `queue` and passes a circuit breaker; a streamed call holds
 * its queue slot until its stream ends. Failures become RateLimitException (429),
 * LlmHttpException (other error statuses), LlmTimeoutException, ProvidersExhaustedException (host
 * unreachable) and StreamTruncatedException (stream cut before its terminal event).
 */
final class HttpCognitionProvider(
  providerId: String,
  baseUrl: String,
  apiKey: Option[String],
  textModel: String,
  maxTokens: Int,
  contextTokenLimit: () => Int,
  queue: LlmPriorityQueue,
  client: DynamicHttpClient,
  registry: ProviderAvailabilityRegistry,
  requestTimeout: FiniteDuration = 300.seconds
)(using system: ActorSystem[?]) extends CognitionProvider with LazyLogging:

  /**
   * Only the backend name is fixed here; protocol resolves the ChatProtocol on each call. An
   * unknown backend therefore fails each call rather than construction.
   */
  private val backend = ProviderCatalog.backendFor(providerId)
  /**
   * May be None; then params sends no provider defaults.
   */
  private val definition = ProviderCatalog.findById(providerId)
  /**
   * Atomic so that a model switch made on another thread is seen by later calls. Each request body
   * reads it once, when it is built.
   */
  private val model = new AtomicReference[String](textModel)
  private val priority = PriorityAging.getDefaultUserPriority
  /**
   * Opens after 5 failures and then fails calls at once for 30 seconds. Its callTimeout is
   * requestTimeout, whatever timeout a single call passes to post. While open, calls fail with the
   * breaker's own exception, which post's recoverWith does not map.
   */
  private val breaker = CircuitBreaker(system.classicSystem.scheduler, maxFailures = 5, callTimeout = requestTimeout, resetTimeout = 30.seconds)
  /**
   * Needed by Unmarshal and the stream operators below.
   */
  private given org.apache.pekko.stream.Materializer = org.apache.pekko.stream.Materializer.matFromSystem(system)
  private given org.apache.pekko.actor.ActorSystem = system.classicSystem
  /**
   * Appended to the system message of every JSON-producing call.
   */
  private val JsonOnly = "Reply with a single valid JSON document and nothing else."

  def currentModel: String = model.get

  /** The cognition settings this provider runs with, its current text model included. */
  def settings: ServerConfig.EffectiveCognition =
    // contextTokenLimit is a function, so each read of settings reflects its current value.
    ServerConfig.EffectiveCognition(providerId, backend, baseUrl, model.get, apiKey, maxTokens, contextTokenLimit())

  /**
   * Requests already built keep the model they were built with.
   */
  override def updateTextModel(newModelName: String): Unit =
    logger.info(s"Text model of $providerId switched from ${model.get} to $newModelName")
    model.set(newModelName)

  /**
   * A missing protocol becomes a ProviderException Left; callers turn it into a failed future
   * before anything is queued.
   */
  private def protocol: Either[Throwable, ChatProtocol] =
    CognitionProviders.protocolFor(backend).toRight(
      new ProviderException(s"No chat protocol for backend '$backend' (provider '$providerId')"))

  /**
   * An explicit temperature wins over the provider's default; topP comes only from the definition.
   * Keys with no value are dropped. For example, with no definition and temperature None the
   * result is an empty map.
   */
  private def params(temperature: Option[Double]): Map[String, Json] =
    List(
      "temperature" -> temperature.orElse(definition.flatMap(_.defaultTemperature)),
      "topP" -> definition.flatMap(_.defaultTopP)
    ).collect { case (key, Some(value)) => key -> Json.fromDoubleOrNull(value) }.toMap

  /** Posts `body` and yields the response once its status is a success; error statuses and transport failures become the LLM exceptions. */
  private def post(p: ChatProtocol, body: Json, timeout: FiniteDuration)(using ec: ExecutionContext): Future[HttpResponse] =
    val url = p.buildMessagesUrl(baseUrl)
    val request = HttpRequest(HttpMethods.POST, uri = url, headers = p.buildHeaders(apiKey),
      entity = HttpEntity(ContentTypes.`application/json`, body.noSpaces))
    // Failure statuses are turned into failed futures inside the breaker, so they count toward
    // opening it. The body is read first, so the host's text ends up in the exception message.
    val response = breaker.withCircuitBreaker(client.send(request, timeout).flatMap { response =>
      if response.status.isSuccess then Future.successful(response)
      else Unmarshal(response.entity).to[String].flatMap { text =>
        val code = response.status.intValue
        // For a 429, Retry-After is read as whole seconds and converted to milliseconds, e.g. "7"
        // gives 7000. A missing or non-numeric header gives 0. A 408 or 504 is treated as a
        // timeout.
        Future.failed(
          if code == 429 then new RateLimitException(s"LLM host $url answered 429: $text",
            response.headers.find(_.is("retry-after")).flatMap(_.value.trim.toLongOption).fold(0L)(_ * 1000))
          else if code == 408 || code == 504 then new LlmTimeoutException(s"LLM host $url answered $code: $text")
          else new LlmHttpException(code, s"LLM host $url answered $code: $text"))
      }
    }).recoverWith {
      // Any TimeoutException, including the breaker's call timeout, becomes LlmTimeoutException.
      case _: TimeoutException => Future.failed(new LlmTimeoutException(s"No answer from LLM host $url within $timeout"))
      // Transport errors mean the host is unreachable. Other failures pass through unchanged.
      case e @ (_: StreamTcpException | _: ConnectException) =>
        Future.failed(new ProvidersExhaustedException(s"LLM provider '$providerId' at $url cannot be reached: ${e.getMessage}", e))
    }
    // Runs once the outcome is known and sees the already-mapped exception. The returned future is
    // unchanged.
    response.onComplete(outcome => recordAvailability(url, outcome.failed.toOption))
    response

  /**
   * A 429 records a throttle with its retry delay (0 when there was no header). Anything else,
   * success or failure, is recorded as a connectivity status with the time, the "request" kind and
   * the error message.
   */
  private def recordAvailability(url: String, error: Option[Throwable]): Unit = error match
    case Some(e: RateLimitException) => registry.recordThrottle(providerId, e.retryAfterMs)
    case _ =>
      registry.record(ProviderConnectivityStatus(providerId, backend, url, error.isEmpty, System.currentTimeMillis(), "request", error.map(_.getMessage)))

  /** One non-streamed call: the reply text and its usage. */
  private def call(messages: List[Json], maxTokens: Int, temperature: Option[Double], queueLabel: String, timeout: FiniteDuration)(using ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    protocol match
      case Left(error) => Future.failed(error)
      case Right(p) =>
        // The body is built before queueing, so it carries the model current at call time rather
        // than at run time.
        val body = p.buildRequest(model.get, Json.arr(messages*), false, false, Some(maxTokens), params(temperature))
        // post runs only when the queue starts the thunk. The thunk's future covers both the post
        // and reading the whole body.
        queue.enqueue(priority, queueLabel) { () =>
          post(p, body, timeout).flatMap(response => Unmarshal(response.entity).to[String]).map { text =>
            // A reply that is not JSON fails with its first 200 characters. A JSON reply with no
            // extractable text yields "" rather than a failure.
            val json = parse(text).getOrElse(throw new ProviderException(s"LLM host sent no JSON: ${text.take(200)}"))
            (p.extractText(json).getOrElse(""), p.extractUsage(json))
          }
        }

  /**
   * The order is: the system message first, then the history in order, then the prompt as the user
   * turn. With no protocol it returns Nil, and call then fails on the same lookup.
   */
  private def turns(system: Option[String], history: List[ChatMessage], prompt: String): List[Json] =
    protocol.toOption.toList.flatMap { p =>
      system.map(p.message("system", _, Nil, false)).toList ++
        history.map(m => p.message(m.role, m.content, Nil, false)) :+
        p.message("user", prompt, Nil, false)
    }

  /**
   * For example, with stop "END" the reply "abcENDdef" becomes "abc". An empty stop leaves the
   * text whole.
   */
  override def complete(prompt: String, maxLength: Int, stop: Option[String], userRoles: Set[UserRole], temperature: Option[Double], seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    // The Anthropic protocol takes no seed; a stop text cuts the reply where it first appears.
    call(turns(None, Nil, prompt), maxLength, temperature, "completion", requestTimeout).map { (text, usage) =>
      (stop.filter(_.nonEmpty).fold(text)(s => text.indexOf(s) match { case -1 => text; case i => text.substring(0, i) }), usage)
    }

  override def completeJson(prompt: String, maxLength: Int, stop: Option[String], userRoles: Set[UserRole], temperature: Option[Double], seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    completeJsonWithHistory(prompt, Nil, maxLength, stop, userRoles, temperature, seed)

  /**
   * Uses the JsonOnly system message and strips code fences from the reply.
   */
  override def completeJsonWithHistory(prompt: String, history: List[ChatMessage], maxLength: Int, stop: Option[String], userRoles: Set[UserRole], temperature: Option[Double], seed: Option[Int])(implicit ec: ExecutionContext): Future[(String, Option[TokenUsage])] =
    call(turns(Some(JsonOnly), history, prompt), maxLength, temperature, "completion", requestTimeout)
      .map((text, usage) => (ReasoningPrompt.stripFences(text), usage))

  /**
   * The schema is added to the system message only when it is not blank. The token limit defaults
   * to maxTokens, and timeout is given in seconds. No temperature is passed, so the definition's
   * default applies.
   */
  override def extractJson[T](text: String, schema: String, userRoles: Set[UserRole], limit: Option[Int], timeout: Option[Int])(implicit decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[TokenUsage])] =
    val system = "Extract what the user's text asks for. " + JsonOnly +
      (if schema.trim.nonEmpty then s"\nThe JSON document must follow this schema: $schema" else "")
    call(turns(Some(system), Nil, text), limit.getOrElse(maxTokens), None, "extraction", timeout.fold(requestTimeout)(_.seconds))
      .flatMap { (reply, usage) =>
        // JSON syntax errors and decode errors both land in Left. The exception carries the usage,
        // so tokens spent on a bad reply are still reported.
        parse(ReasoningPrompt.stripFences(reply)).flatMap(_.as[T]) match
          case Right(value) => Future.successful((value, usage))
          case Left(error) => Future.failed(new JsonExtractionException(s"Model reply is not the asked JSON: ${error.getMessage}", usage, error))
      }

  /**
   * The reply budget is maxTokens times the context's multiplier, e.g. 4096 × 2 = 8192. Without a
   * multiplier the budget is maxTokens.
   */
  override def reasonStreaming(context: ReasoningContext, history: List[ExecutedAction], userRoles: Set[UserRole], limit: Option[Int])(using ec: ExecutionContext): (Source[ReasoningEvent, NotUsed], Future[ModelDecision]) =
    // Completed only from the termination callback at the end of the outer source, or at once when
    // there is no protocol.
    val decision = Promise[ReasoningDecision]()
    protocol match
      case Left(error) =>
        // Both the source and the decision fail with the same error.
        decision.failure(error)
        (Source.failed(error), decision.future)
      case Right(p) =>
        val replyTokens = maxTokens * context.streamMaxTokensMultiplier.getOrElse(1)
        val messages = ReasoningPrompt.messages(p, context, history, limit, contextTokenLimit(), replyTokens)
        val body = p.buildRequest(model.get, Json.arr(messages*), true, true, Some(replyTokens), params(None))
        val state = new StreamState(p)
        // Nothing is sent until the source is run; it is meant to be run once.
        val events = Source.lazyFutureSource { () =>
          // Links the queued thunk, which runs later, to the lazy source. It completes with the
          // SSE source once response headers arrive.
          val ready = Promise[Source[ReasoningEvent, NotUsed]]()
          // The queue label is the activity's id.
          queue.enqueue(priority, context.activity.id) { () =>
            // This future is what the queue waits on. It completes only when the inner stream
            // terminates, or fails if the post fails, so the queue slot lasts the whole stream.
            val finished = Promise[Unit]()
            post(p, body, requestTimeout).flatMap(response => Unmarshal(response).to[Source[ServerSentEvent, NotUsed]]).onComplete {
              // The stream's outcome, success or failure, completes finished.
              case Success(sse) => ready.success(state.events(sse).watchTermination() { (_, done) =>
                  done.onComplete(outcome => finished.complete(outcome.map(_ => ())))
                  NotUsed
                })
              // Only finished fails here; ready is failed by the handler below.
              case Failure(error) => finished.failure(error)
            }
            finished.future
          }.failed.foreach(ready.tryFailure)
          ready.future
        }
        // Sees the outer termination, including truncation failures raised by StreamState.events.
        val source = events.watchTermination() { (_, done) =>
          done.onComplete {
            // Built from everything the stream accumulated, after its last event.
            case Success(_) => decision.trySuccess(ReasoningPrompt.decision(state.text.toString, state.usage, state.stopReason))
            case Failure(error) => decision.tryFailure(error)
          }
          NotUsed
        }
        (source, decision.future)

  /** What one stream has delivered so far. */
  private final class StreamState(p: ChatProtocol):
    /**
     * Appended only by the stream stage and read after termination.
     */
    val text = new StringBuilder
    /**
     * These flags are volatile because the stream stage writes them and the termination callbacks,
     * on other threads, read them.
     */
    @volatile var usage: Option[TokenUsage] = None
    @volatile var stopReason: Option[String] = None
    @volatile var terminal = false
    @volatile var deliveredChunks = 0L

    private def accept(json: Json): List[ReasoningEvent] =
      val (delta, isTerminal, eventUsage, thinking) = p.parseStreamEvent(json)
      // Keeps the latest stop reason reported, including one from an earlier event.
      stopReason = p.extractStopReason(json).orElse(stopReason)
      // Once any event is terminal, it stays true.
      terminal = terminal || isTerminal
      // Counts text deltas; the count is reported in a truncation exception.
      delta.foreach { t => text.append(t); deliveredChunks += 1 }
      // A usage event without a model is stamped with the model name current when the event
      // arrives.
      val withModel = eventUsage.map(u => u.copy(model = u.model.orElse(Some(model.get))))
      // The last usage event wins.
      withModel.foreach(u => usage = Some(u))
      // Within one event, the order is thinking, then text, then usage.
      thinking.map(StreamEvent.ThinkingDelta(_)).toList ++
        delta.map(StreamEvent.TextDelta(_)) ++
        withModel.map(u => StreamEvent.UsageEvent(UsageBuilder.of(u)))

    /** A stream that fails with StreamTruncatedException when the host cuts it or it ends without a terminal event. */
    def events(sse: Source[ServerSentEvent, NotUsed]): Source[ReasoningEvent, NotUsed] =
      // Events whose data is not JSON are dropped. An upstream failure becomes a truncation
      // carrying the chunk count. After a normal end, the lazy check fails the stream unless a
      // terminal event was seen, e.g. a close after 12 text deltas with none terminal gives
      // StreamTruncatedException(12).
      sse.mapConcat(event => parse(event.data).toOption.toList.flatMap(accept))
        .recoverWithRetries(1, { case NonFatal(e) => Source.failed(new StreamTruncatedException(deliveredChunks, e)) })
        .concatLazy(Source.lazySource(() =>
          if terminal then Source.empty else Source.failed(new StreamTruncatedException(deliveredChunks))))
        .mapMaterializedValue(_ => NotUsed)
