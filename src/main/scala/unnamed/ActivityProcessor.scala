/*
 * Runs one activity as an actor, from start to a terminal outcome. On start it marks the activity
 * Processing and launches enrichment and context assembly concurrently. Their results come back as
 * messages and are held as Options in a behavior rebuilt on each transition. When the second
 * result lands, the actor sends itself PreReasoningReady, which filters instruments by role,
 * gathers session lookups and language, and pipes the reasoning future back. The outcome arrives
 * as ReasoningDone, Failed (an error string carrying a category prefix) or Stopped, and each one
 * cleans up, notifies replyTo and the parent manager, and stops. Stop and Cue may arrive at any
 * point and act through the signalManager that reasoning also reads.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.RiskLevel
import hefty.core.session.SessionManager
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.*
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.pattern.CircuitBreakerOpenException
import org.apache.pekko.stream.scaladsl.*
import org.apache.pekko.util.Timeout
import unnamed.ActivityManager.ActivityFinished
import unnamed.ActivityProtocol.{Deps, Message}

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Drives a single activity through enrichment, context assembly and LLM reasoning.
 * Runs as child of ActivityManager
 */
object ActivityProcessor extends LazyLogging:

  /**
   * Stop, Cue and Deps stay public so callers can write ActivityProcessor.Stop. The phase messages
   * are private because in this file they only come from the actor's own pipeToSelf calls and
   * self-sends.
   */
  val Stop = ActivityProtocol.Stop
  val Cue = ActivityProtocol.Cue
  private val EnrichmentDone = ActivityProtocol.EnrichmentDone
  private val ContextDone = ActivityProtocol.ContextDone
  private val PreReasoningReady = ActivityProtocol.PreReasoningReady
  private val ReasoningDone = ActivityProtocol.ReasoningDone
  private val Failed = ActivityProtocol.Failed
  private val Stopped = ActivityProtocol.Stopped
  val Deps = ActivityProtocol.Deps

  /**
   * Start activity processing
   */
  def start(
           activity: Activity,
           conversation: ConversationRecord,
           replyTo: ActorRef[ActivityMessage],
           autonomous: Boolean = false,
           userRoles: Set[UserRole],
           persona: Option[CustomRoleConfig],
           personaPreamble: Option[String] = None,
           draftLimit: Option[DraftLimit],
           riskTolerance: Option[RiskLevel],
           maxToolsInActivity: Int,
           filteredInstruments: List[String],
           config: Deps,
           manager: ActorRef[ActivityManager.Command]
         ): Behavior[Message] =

    // Every context.log line from this actor carries activityId and conversationId. The empty
    // per-message function adds nothing beyond those two keys.
    Behaviors.withMdc(
      staticMdc = Map("activityId" -> activity.id, "conversationId" -> conversation.id),
      mdcForMessage = (_: Message) => Map.empty
    ) {
      Behaviors.setup { context =>
        // The futures started below run on the actor's dispatcher. Their results re-enter only as
        // mailbox messages, so behavior state is touched only while a message is being handled.
        given ExecutionContext = context.executionContext

        context.log.info("ActivityProcessor started - inputLength: {}, autonomous: {}",
          activity.input.rawText.map(_.length).getOrElse(0), autonomous)
        ActivityMetrics.activitiesTotal.add(1L, ActivityMetrics.attributes(conversation.id, "processing"))
        riskTolerance.foreach(level => context.log.debug("Activity {} starting under persona risk ceiling {}", activity.id, level))

        // putIfAbsent keeps an existing signal entry instead of replacing it. cleanUpActivity
        // removes the entry when the activity ends.
        config.signalManager.signals.putIfAbsent(activity.id, SignalManager.SignalState())
        config.store.updateActivityStatus(activity.id, ActivityStatus.Processing)
        replyTo ! ActivityStatusChanged(activity.id, conversation.id, ActivityStatus.Processing, 0, activity.input.rawText)

        // Enrichment and context assembly run in parallel
        context.pipeToSelf(ActivityEnricher.enrich(activity, config.services, filteredInstruments)) {
          case Success(enrichment) => EnrichmentDone(enrichment)
          case Failure(ex) =>
            ActivityLogger.log(activity.id) {
              logger.warn("Enrichment failed: {}", ex.getMessage)
            }
            EnrichmentDone(Enrichment.empty)
        }
        // A failed assembly delivers an empty list, and history becomes Some(Nil). An empty
        // history therefore still counts as done.
        context.pipeToSelf(ContextAssembler.assemble(conversation, config.store, config.services, activity.id)) {
          case Success(messages) => ContextDone(messages)
          case Failure(ex) =>
            ActivityLogger.log(activity.id) {
              logger.warn("Contextualizing failed: {}", ex.getMessage)
            }
            ContextDone(List.empty)
        }

        // The actor starts with neither result. Arrival order does not matter, because each
        // handler checks whether the other Option is already filled.
        createActivityBehavior(activity, conversation, replyTo, autonomous, userRoles, persona, personaPreamble, draftLimit, riskTolerance, maxToolsInActivity, config, manager, None, None)
      }
    }

  // Activity behavior state
  private def createActivityBehavior(
                                      activity: Activity,
                                      conversation: ConversationRecord,
                                      replyTo: ActorRef[ActivityMessage],
                                      autonomous: Boolean,
                                      userRoles: Set[UserRole],
                                      persona: Option[CustomRoleConfig],
                                      personaPreamble: Option[String], draftLimit: Option[DraftLimit], riskTolerance: Option[RiskLevel], maxToolsInActivity: Int, config: Deps,
                                      parent: ActorRef[ActivityManager.Command],
                                      enrichment: Option[Enrichment] = None,
                                      history: Option[List[ChatMessage]] = None): Behavior[Message] = {

    // The actor has no mutable fields. Each transition builds a new receive behavior from updated
    // arguments, and the handling logic lives in createRunningBehavior.
    Behaviors.receive { (context, message) =>
      createRunningBehavior(activity, conversation, replyTo, autonomous, userRoles, persona, personaPreamble, draftLimit, riskTolerance, maxToolsInActivity, config, parent, enrichment, history, context, message)
    }
  }

  /**
   * Handles one message against the current state and returns Behaviors.same, a rebuilt state or
   * Behaviors.stopped. The given ActorSystem is needed by the ask calls to the session manager.
   */
  private def createRunningBehavior(activity: Activity, conversation: ConversationRecord, replyTo: ActorRef[ActivityMessage], autonomous: Boolean, userRoles: Set[UserRole], persona: Option[CustomRoleConfig], personaPreamble: Option[String], draftLimit: Option[DraftLimit], riskTolerance: Option[RiskLevel], maxToolsInActivity: Int, config: Deps, parent: ActorRef[ActivityManager.Command], enrichment: Option[Enrichment], history: Option[List[ChatMessage]], context: ActorContext[Message], message: Message): Behavior[Message] = {
    given ExecutionContext = context.executionContext
    given ActorSystem[?] = context.system

    message match
      // Stop raises the stop flag and cancellation for the activity but leaves this actor alive.
      // Cleanup and the final notices happen only when ReasoningDone, Failed or Stopped is
      // handled.
      case Stop(reason, notifyRef) =>
        context.log.info("Stop signal received")
        config.signalManager.requestStop(activity.id)
        ActivityCancellation.cancel(activity.id)
        // Send ActivityStopped to the override recipient if given, else to replyTo
        val target = notifyRef.getOrElse(replyTo)
        target ! ActivityStopped(activity.id, conversation.id, reason)
        // With an override recipient, the state is rebuilt with target as replyTo. Every later
        // message, including the final ActivityFailed or ActivityStopped, then goes to that
        // recipient instead of the original.
        if (notifyRef.isDefined)
          createActivityBehavior(activity, conversation, target, autonomous, userRoles, persona, personaPreamble, draftLimit, riskTolerance, maxToolsInActivity, config, parent, enrichment, history)
        else
          Behaviors.same

      case Cue(cue) =>
        context.log.info("Cue injected - cue: {}", cue.take(50))
        // The cue is handed to signalManager under this activity's id and acknowledged to replyTo
        // at once. The state does not change.
        config.signalManager.injectCue(activity.id, cue)
        replyTo ! CueAck(activity.id, conversation.id, cue)
        Behaviors.same

      case EnrichmentDone(e) =>
        context.log.info("Enrichment complete - skills={}, antipatterns={}", e.matchedSkills.size, e.matchedAntipatterns.size)
        // The enrichment is persisted before the readiness check, whichever phase finishes first.
        config.store.saveEnrichment(activity.id, e)
        // If both phases done, trigger reasoning
        if history.isDefined then
          context.self ! PreReasoningReady
        createActivityBehavior(activity, conversation, replyTo, autonomous, userRoles, persona, personaPreamble, draftLimit, riskTolerance, maxToolsInActivity, config, parent, Some(e), history)

      case ContextDone(list) =>
        context.log.info("Context complete - messageCount={}", list.size)
        // The assembled history is stored as compact JSON under the activity id.
        config.store.saveContextJson(activity.id, list.asJson.noSpaces)
        // If both phases done, trigger reasoning
        if enrichment.isDefined then
          context.self ! PreReasoningReady
        createActivityBehavior(activity, conversation, replyTo, autonomous, userRoles, persona, personaPreamble, draftLimit, riskTolerance, maxToolsInActivity, config, parent, enrichment, Some(list))

      case PreReasoningReady =>
        // The two-second timeout bounds each session manager ask below. Those asks turn timeouts
        // into None through recover.
        given Timeout = Timeout(2.seconds)
        val availableInstruments = config.executionConfig.availableInstruments()
        // With a configured filter, the available instruments are narrowed by userRoles and
        // persona. Without one, the full list passes through, so both counts in the log below are
        // equal.
        val finalFilteredInstruments = config.executionConfig.instrumentFilter match
          case Some(filter) => filter.filterInstrumentInfo(availableInstruments, userRoles, persona)
          case None => availableInstruments
        context.log.info("Pre-reasoning phases complete - starting LLM reasoning with {} instruments (filtered from {} based on roles: {})",
          finalFilteredInstruments.size, availableInstruments.size, userRoles.mkString(","))

        config.store.updateActivityStatus(activity.id, ActivityStatus.Streaming)
        val historyJson = history.map(_.asJson.noSpaces)
        replyTo ! ActivityContextReady(activity.id, conversation.id, enrichment, historyJson, history)
        replyTo ! ActivityStatusChanged(activity.id, conversation.id, ActivityStatus.Streaming)

        val historyMessages = history.getOrElse(List.empty)
        // A new Activity that copies every field of the original, except that enrichment is set to
        // the value gathered here. That value may still be None.
        val enrichedActivity = Activity(activity.id, activity.conversationId, activity.input, enrichment,
          activity.conversationContext, activity.reasoningLoops, activity.response, activity.status,
          activity.createdAt, activity.completedAt, activity.usageStats, activity.truncated, activity.finishReason)

        // Mask the prompt instrument universe by role when a filter is configured
        val promptInstruments = config.executionConfig.instrumentFilter
          .map { filter =>
            val masked = filter.maskedPromptInstruments(config.executionConfig.allPromptInstruments, userRoles, persona)
            context.log.debug("Prompt instrument universe masked from {} to {} instruments based on roles: {}",
              config.executionConfig.allPromptInstruments().size, masked().size, userRoles.mkString(","))
            masked
          }
          .orElse(config.executionConfig.availablePromptInstruments)
        // copy leaves the shared executionConfig in Deps untouched. Only this activity's reasoning
        // sees the fixed filtered list and the masked prompt instruments.
        val adjustedExecutionConfig = config.executionConfig.copy(
          availableInstruments = () => finalFilteredInstruments,
          availablePromptInstruments = promptInstruments
        )

        val publicKey = conversation.publicKey
        // Both trackers are created here rather than inside reasoning. The failure branches below
        // can then read the usage and completed loops gathered before the failure.
        val usageTracker = new Reasoning.UsageTracker()
        val loopTracker = new Reasoning.LoopTracker()

        // Any reply other than GetInstructionsSuccess, and any ask failure, ends as None. Missing
        // instructions never fail reasoning.
        val instructionsFuture: Future[Option[String]] = config.sessionManager match
          case Some(sessionManager) =>
            sessionManager
              .ask[SessionManager.GetInstructionsResult](ref => SessionManager.GetCachedInstructions(publicKey, ref))
              .map {
                case SessionManager.GetInstructionsSuccess(instructions) => instructions
                case _ => None
              }
              .recover { case _: Throwable => None }
          case None => Future.successful(None)

        // The map has a single case. A different reply would fail with a MatchError, which the
        // Throwable recover also turns into None.
        val displayNameFuture: Future[Option[String]] = config.sessionManager match
          case Some(sessionManager) =>
            sessionManager
              .ask[SessionManager.GetDisplayNameResult](ref => SessionManager.GetDisplayName(publicKey, ref))
              .map { case SessionManager.GetDisplayNameSuccess(name) => name }
              .recover { case _: Throwable => None }
          case None => Future.successful(None)

        val agentNameFuture: Future[Option[String]] = config.sessionManager match
          case Some(sessionManager) =>
            sessionManager
              .ask[SessionManager.GetAgentNameResult](ref => SessionManager.GetAgentName(ref))
              .map { case SessionManager.GetAgentNameSuccess(name) => name }
              .recover { case _: Throwable => None }
          case None => Future.successful(None)

        // Unlike the three asks above, this future has no recover here. If it fails,
        // reasoningFuture fails too and lands in the generic failure branch.
        val languageFuture = LanguageResolver.resolve(publicKey, config.sessionManager, config.i18nService)

        // All four lookups were started before this for-comprehension, so they run concurrently.
        // The comprehension only waits on each in turn.
        val reasoningFuture =
          for
            instructions <- instructionsFuture
            displayName <- displayNameFuture
            agentName <- agentNameFuture
            language <- languageFuture
            // languageOverride is set only when the resolved language differs from the configured
            // default. For example, a default of "en" and a resolved "de" yields Some("de"), while
            // "en" yields None.
            languageOverride = Option.when(language != config.i18nService.i18nConfig.defaultLanguage)(language)
            result <- ReasoningPhase.runReasoning(
              enrichedActivity,
              replyTo,
              config.cognitionProvider,
              adjustedExecutionConfig,
              conversation.sessionId,
              historyMessages,
              config.signalManager,
              displayName,
              instructions,
              autonomous,
              Some(publicKey),
              config.services.knowledgeRetriever,
              config.services.nlpService,
              userRoles,
              persona,
              agentName,
              languageOverride,
              conversation.source.map(_.channelType),
              personaPreamble,
              draftLimit,
              riskTolerance,
              maxToolsInActivity,
              conversation.title,
              usageTracker,
              loopTracker
            )
          yield result

        // Start the reasoning/action loop immediately
        context.pipeToSelf(reasoningFuture) {
          case Success(result) =>
            ReasoningDone(result.response, result.reasoningLoops, result.usageStats, result.finalContext, result.truncated, result.finishReason)
          case Failure(ex: ActivityStoppedException) =>
            Stopped(ex.reason, lostUsageOf(usageTracker), loopTracker.completedLoops)
          case Failure(ex: RateLimitException) =>
            Failed(s"RATE_LIMIT:${ex.getMessage}", None, lostUsageOf(usageTracker), loopTracker.completedLoops)
          case Failure(ex: LlmTimeoutException) =>
            Failed(s"TIMEOUT:${ex.getMessage}", None, lostUsageOf(usageTracker), loopTracker.completedLoops)
          case Failure(ex: TcpIdleTimeoutException) =>
            Failed(s"TCP_IDLE_TIMEOUT:${ex.getMessage}", None, lostUsageOf(usageTracker), loopTracker.completedLoops)
          case Failure(ex: CircuitBreakerOpenException) =>
            Failed(s"CIRCUIT_BREAKER:${ex.getMessage}", None, lostUsageOf(usageTracker), loopTracker.completedLoops)
          case Failure(ex: ProvidersExhaustedException) =>
            Failed(s"PROVIDERS_EXHAUSTED:${ex.getMessage}", None, lostUsageOf(usageTracker), loopTracker.completedLoops)
          case Failure(ex: LlmHttpException) if LlmErrors.isConfigurationError(ex.statusCode) =>
            Failed(s"LLM_CONFIG:${ex.getMessage}", None, lostUsageOf(usageTracker), loopTracker.completedLoops)
          case Failure(ex: ResponseTruncatedException) =>
            Failed(s"RESPONSE_TRUNCATED:${ex.getMessage}", None, lostUsageOf(usageTracker), loopTracker.completedLoops)
          // An exception without a message is named by its class, so the handler never sees null.
          case Failure(ex) =>
            Failed(Option(ex.getMessage).getOrElse(ex.getClass.getName), None, lostUsageOf(usageTracker), loopTracker.completedLoops)
        }

        Behaviors.same

      case ReasoningDone(response, loops, usageStats, finalContext, truncated, finishReason) =>
        // actionsExecuted counts executed actions across all loops. For example, loops with 2, 0
        // and 1 actions give 3.
        val actionsExecuted = loops.flatMap(_.executedActions).size
        context.log.info("Activity completed - responseLength={}, loops={}, actionsExecuted={}", response.length, loops.size, actionsExecuted)

        // Signal state and attachment metadata are released before the finalizer persists and
        // reports the result.
        cleanUpActivity(activity.id, conversation.id, conversation.title, config)
        ActivityFinalizer.finish(
          ActivityCompletion.Result(activity, conversation, response, loops, usageStats, finalContext, truncated, finishReason),
          replyTo, config, userRoles, persona)
        // The parent is told the activity ended so it can drop this child, and then the actor
        // stops.
        parent ! ActivityFinished(activity.id)
        Behaviors.stopped

      case Failed(error, partialResult, usageStats, completedLoops) =>
        // Expected failure classes are logged at WARN
        if error.startsWith("LLM_CONFIG:") then
          val detail = error.stripPrefix("LLM_CONFIG:")
          context.log.warn("Activity failed: {}", detail)
          context.log.debug("Activity failure classified as configuration-class LLM error - downgraded to WARN: {}", detail)
        else if error.startsWith("CIRCUIT_BREAKER:") then
          val detail = error.stripPrefix("CIRCUIT_BREAKER:")
          context.log.warn("Activity failed: {}", detail)
          context.log.debug("Activity failure classified as circuit-breaker-open fail-fast - the breaker's designed protective response to a failing LLM upstream, already announced by its onOpen transition log - downgraded to WARN: {}", detail)
        else if error.startsWith("TCP_IDLE_TIMEOUT:") then
          val detail = error.stripPrefix("TCP_IDLE_TIMEOUT:")
          context.log.warn("Activity failed: {}", detail)
          context.log.debug("Activity failure classified as transient transport TCP idle-timeout - the client's designed 6-minute idle bound firing on a silent gateway connection, not a reasoning defect - downgraded to WARN: {}", detail)
        else
          context.log.error("Activity failed: {}", error)

        cleanUpActivity(activity.id, conversation.id, conversation.title, config)
        // The activity is stored as Failed with the partial result when there is one, or an empty
        // string otherwise. The conversation is then returned to Idle.
        config.store.completeActivity(activity.id, partialResult.getOrElse(""), ActivityStatus.Failed)
        config.store.updateConversationStatus(conversation.id, ConversationStatus.Idle)

        // Record tokens consumed without useful output
        recordLostUsage(activity.id, conversation, usageStats, completedLoops, config)

        ActivityMetrics.failuresTotal.add(1L, ActivityMetrics.attributes(conversation.id, "failed"))

        // Maps the prefix back to an error code and strips it from the message. For example,
        // "RATE_LIMIT:slow down" becomes RateLimit with "slow down". Both timeout prefixes map to
        // ActivityError.timeout, and an unprefixed message becomes PROCESSING_ERROR with its whole
        // text. "TCP_IDLE_TIMEOUT:" does not start with "TIMEOUT:", so the order of those two
        // checks does not matter.
        val errorInfo =
          if error.startsWith("RATE_LIMIT:") then
            ActivityError(ErrorCode.RateLimit, error.stripPrefix("RATE_LIMIT:"))
          else if error.startsWith("TIMEOUT:") then
            ActivityError.timeout(error.stripPrefix("TIMEOUT:"))
          else if error.startsWith("TCP_IDLE_TIMEOUT:") then
            ActivityError.timeout(error.stripPrefix("TCP_IDLE_TIMEOUT:"))
          else if error.startsWith("CIRCUIT_BREAKER:") then
            ActivityError(ErrorCode.CircuitBreaker, error.stripPrefix("CIRCUIT_BREAKER:"))
          else if error.startsWith("PROVIDERS_EXHAUSTED:") then
            ActivityError.llmUnavailable(error.stripPrefix("PROVIDERS_EXHAUSTED:"))
          else if error.startsWith("LLM_CONFIG:") then
            ActivityError.llmUnavailable(error.stripPrefix("LLM_CONFIG:"))
          else if error.startsWith("RESPONSE_TRUNCATED:") then
            ActivityError(ErrorCode.ResponseTruncated, error.stripPrefix("RESPONSE_TRUNCATED:"))
          else
            ActivityError("PROCESSING_ERROR", error)

        replyTo ! ActivityFailed(activity.id, conversation.id, ActivityStatus.Failed, partialResult, errorInfo)
        // The failure is reported to replyTo before the parent is told the activity has finished,
        // and then the actor stops.
        parent ! ActivityFinished(activity.id)
        Behaviors.stopped

      case Stopped(reason, usageStats, completedLoops) =>
        // A stopped activity goes through the same cleanup and lost-usage path as a failure. It is
        // stored as Failed with an empty result, but replyTo receives ActivityStopped with the
        // reason.
        context.log.info("Activity stopped: {}", reason)

        cleanUpActivity(activity.id, conversation.id, conversation.title, config)
        config.store.completeActivity(activity.id, "", ActivityStatus.Failed)
        config.store.updateConversationStatus(conversation.id, ConversationStatus.Idle)

        // Record tokens consumed without useful output
        recordLostUsage(activity.id, conversation, usageStats, completedLoops, config)

        replyTo ! ActivityStopped(activity.id, conversation.id, reason)
        parent ! ActivityFinished(activity.id)
        Behaviors.stopped
  }

  // Usage accumulated so far, if any was recorded
  private def lostUsageOf(tracker: Reasoning.UsageTracker): Option[TokenUsage] =
    // Takes a snapshot of what the tracker has accumulated when the failure is mapped. The result
    // is None when nothing was recorded, so the lost-usage path can skip empty totals.
    val usage = tracker.ref.get().toUsage
    Option.when(usage.hasUsage)(usage)

  /**
   * Record lost token usage when an activity fails or is stopped before completion.
   * This captures tokens that were consumed by LLM calls but never resulted in useful output.
   */
  private def recordLostUsage(
                               activityId: String,
                               conversation: ConversationRecord,
                               usage: Option[TokenUsage],
                               loopRecords: List[LoopRecord],
                               config: Deps
                             ): Unit =

    // Only record if we have loops or usage to report
    if loopRecords.isEmpty && usage.isEmpty then
      // Nothing is written when there are no loops and no usage, which keeps empty lost-usage
      // records out of the store.
      logger.debug("No usage accumulated before activity {} failed/stopped - nothing to record as lost", activityId)
      return

    logger.debug("Recording lost usage for failed/stopped activity {} - loops={}, lostPromptEvalCount={}, lostEvalCount={}, lostLlmCallCount={}",
      activityId, loopRecords.size, usage.map(_.lostPromptEvalCount).getOrElse(0), usage.map(_.lostEvalCount).getOrElse(0), usage.map(_.lostLlmCallCount).getOrElse(0))

    // Loop records are stored even when usage is None. Only a present usage is added to the
    // conversation totals and sent to the session manager for the user's stats.
    config.store.recordLostUsage(activityId, loopRecords, usage)
    usage.foreach { lost =>
      config.store.addConversationUsage(conversation.id, lost)
      config.sessionManager.foreach(_ ! SessionManager.AddUserUsageStats(conversation.publicKey, lost))
    }

  /**
   * Removes the signal and stop-waiter entries and releases the registry entry for this id. When a
   * data directory is configured, it also clears the attachment metadata held for this activity in
   * its conversation directory.
   */
  private def cleanUpActivity(id: String, conversationId: String, title: String, config: Deps): Unit =
    // Release signal state and per-activity attachment metadata
    config.signalManager.signals.remove(id)
    config.signalManager.stopWaiters.remove(id)
    ActivityRegistry.release(id)
    config.executionConfig.dataDir.foreach { dataDir =>
      val conversationDir = ConversationDirectories.resolve(dataDir, title, conversationId)
      AttachmentManager(conversationDir, id, config.executionConfig.externalBaseUrl).attachmentMeta.clear()
    }
