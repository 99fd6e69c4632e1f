/*
 * Runs an activity's reasoning as a chain of futures, one provider call per loop, until a final
 * answer is produced or the run fails. runReasoning assembles the starting ReasoningContext from
 * the activity, its attachments and the configured data directory, then hands off to reasonLoop.
 * Each loop streams deltas to the activity actor as progress, collects usage into a per-loop
 * builder and the shared sink, and then branches on the decision. A decision may serve the text,
 * execute a plan and recurse, or recurse with a corrective cue. Truncated streams are either
 * re-attempted once, continued from the delivered prefix for up to two rounds, or failed.
 * Cancellation is checked before each loop, during streaming and after the stream ends.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.RiskLevel
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}
import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.stream.Materializer
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import unnamed.ActivityRunner.ExecutionConfig
import unnamed.StreamEvent.{TextDelta, ThinkingDelta, UsageEvent}


/** Runs the reasoning loop: streams each step from the provider while accumulating usage, then either
 *  serves a final response or executes the planned actions and reasons again. */
object ReasoningPhase extends LazyLogging:

  /** Estimated average character length of a complete response; used to calculate intermediate progress. */
  private val ExpectedResponseLength = 1000.0f

  /** How often thinking-progress log lines are emitted (chars or wall-clock). */
  private val ThinkingProgressLogChars        = 2000
  /**
   * A progress line is logged once either limit is crossed since the last one: 2000 more thinking
   * chars, or 10 seconds.
   */
  private val ThinkingProgressLogIntervalMs   = 10_000L

  /** Maximum number of automatic continuation rounds before accepting the partial text. */
  private val MaxContinuationRounds = 2

  /** Multiplier for the stream's completion-token cap while a continuation round runs. */
  private val ContinuationCapMultiplier = 2

  /**
   * Entry point. It only prepares the per-activity inputs and the first context. All reasoning,
   * action execution and recursion happen in reasonLoop, whose future this returns unchanged.
   */
  def runReasoning(
    activity: Activity,
    ref: ActorRef[ActivityMessage],
    provider: CognitionProvider,
    config: ExecutionConfig,
    sessionId: String,
    conversationHistory: List[ChatMessage],
    guard: SignalManager,
    userName: Option[String],
    userInstructions: Option[String],
    autonomous: Boolean,
    publicKey: Option[String],
    knowledgeRetriever: Option[KnowledgeRetriever],
    nlpService: Option[NlpService],
    userRoles: Set[UserRole],
    customRoleConfig: Option[CustomRoleConfig],
    agentName: Option[String],
    agentLanguage: Option[String],
    conversationSource: Option[String],
    personaPreamble: Option[String],
    draftLimit: Option[DraftLimit],
    riskTolerance: Option[RiskLevel],
    maxToolsInActivity: Int,
    conversationTitle: String,
    sink: UsageSink,
    recorder: LoopRecorder,
  )(using ec: ExecutionContext, system: ActorSystem[?]): Future[ReasoningResult] =

    ActivityLogger.log(activity.id):
      logger.debug("ReasoningPhase started")

    // Only image attachments are kept. A file path is preferred, with inline base64 as the
    // fallback, turned into a data URI such as data:image/png;base64,.... Images with neither are
    // dropped silently.
    val imageParts: List[ContentBlock] =
      activity.input.attachments
        .filter(a => MediaTypeCheck.isImage(a.mediaType))
        .flatMap(a =>
          a.sourcePath.map(p => ContentBlock.ImageFile(p, a.mediaType))
            .orElse(a.base64Data.map(data => ContentBlock.ImageData(s"data:${a.mediaType};base64,$data")))
        )

    val secretsFile = DataDirResolver.resolve(config.dataDir, publicKey)

    // Without a configured data directory there is no registry. Placeholder substitution and
    // result previews are then disabled for the whole run.
    val deliverableRegistry: Option[ActionResults] =
      config.dataDir.map(dd =>
        ActivityDirectory.create(ConversationDirectories.resolve(dd, conversationTitle, activity.conversationId), activity.id, config.externalBaseUrl)
      )

    // Gives the context a lookup from action index to stored result text. With no registry, every
    // index yields None.
    val resultPreviewer: Int => Option[String] =
      deliverableRegistry match
        case Some(registry) => index => registry.lookup(index)
        case None => _ => None

    val conversationDir =
      config.dataDir.map(dd => ConversationDirectories.resolve(dd, conversationTitle, activity.conversationId))

    // Creates the conversation folder's actions/ and attachments/ folders and yields its absolute path.
    val conversationDirPath: Option[String] =
      // Runs eagerly and can throw an I/O exception from runReasoning itself, before any future is
      // built. Creating folders that already exist is harmless.
      conversationDir.map { dir =>
        Files.createDirectories(dir.resolve("actions"))
        Files.createDirectories(dir.resolve("attachments"))
        dir.toAbsolutePath.toString
      }

    val fileBaseUrl = config.externalBaseUrl.map(u => s"$u/api/v1/activities/${activity.id}/files")

    val pathFormatter: Option[String] =
      config.dataDir.map(dd => PathFormatter.format(dd))

    // The catalog is chosen per agent language. An unset agent language is still passed through as
    // None.
    val keywordCatalog = config.keywordCatalog.map(f => f(agentLanguage))

    val initialContext =
      ReasoningContext(
        activity             = activity,
        availableInstruments = config.availableInstruments(),
        conversationHistory  = conversationHistory,
        userName             = userName,
        userInstructions     = userInstructions,
        agentName            = agentName,
        agentLanguage        = agentLanguage,
        imageContentParts    = imageParts,
        userSecrets          = secretsFile,
        resultResolver       = resultPreviewer,
        conversationSource   = conversationSource,
        activityDirPath      = conversationDirPath,
        activityFilesUrl     = fileBaseUrl,
        keywordCatalog       = keywordCatalog,
        personaPreamble      = personaPreamble,
        draftLimit           = draftLimit,
      )

    // The conversation directory is passed again as an absolute path, separately from the
    // context's copy. Action execution uses it through ExecutionEnv.
    reasonLoop(
      LoopState(initialContext),
      sessionId, ref, provider, config, guard, deliverableRegistry, autonomous, publicKey,
      knowledgeRetriever, nlpService, userRoles, customRoleConfig, maxToolsInActivity, pathFormatter, conversationTitle,
      conversationDir.map(_.toAbsolutePath.toString), riskTolerance, sink, recorder,
    )

  /**
   * Each call is one loop. It ends with a terminal result, a failure, or a tail call through
   * runNext with an updated LoopState. Every input except the state is fixed for the whole run, so
   * runNext closes over them.
   */
  private def reasonLoop(
    state: LoopState,
    sessionId: String,
    ref: ActorRef[ActivityMessage],
    provider: CognitionProvider,
    config: ExecutionConfig,
    guard: SignalManager,
    actionResults: Option[ActionResults],
    autonomous: Boolean,
    publicKey: Option[String],
    knowledgeRetriever: Option[KnowledgeRetriever],
    nlpService: Option[NlpService],
    userRoles: Set[UserRole],
    customRoleConfig: Option[CustomRoleConfig],
    maxToolsInActivity: Int,
    pathFormatter: Option[String],
    conversationTitle: String,
    conversationDirPath: Option[String],
    riskTolerance: Option[RiskLevel],
    sink: UsageSink,
    recorder: LoopRecorder,
  )(using ec: ExecutionContext, system: ActorSystem[?]): Future[ReasoningResult] =
    val activityId     = state.context.activity.id
    val conversationId = state.context.activity.conversationId
    val loopCount      = state.loopCount

    def runNext(next: LoopState): Future[ReasoningResult] =
      reasonLoop(next, sessionId, ref, provider, config, guard, actionResults, autonomous, publicKey,
        knowledgeRetriever, nlpService, userRoles, customRoleConfig, maxToolsInActivity, pathFormatter, conversationTitle,
        conversationDirPath, riskTolerance, sink, recorder)

    // Checked first so that a cancelled activity never starts another provider call, including
    // re-attempts and continuations.
    if guard.isCancelled(activityId) then
      Future.failed(new ActivityCancelledException(activityId))
    else if loopCount > config.maxReflectionLoops() then
      ActivityLogger.log(activityId):
        logger.warn(s"Max reasoning loops reached ($loopCount), failing the activity instead of fabricating a response")
      Future.failed(new ReasoningLoopLimitExceeded(loopCount))
    else
      // Cues drained here are appended to whatever cues are already pending. The actor is told
      // about them, so the injection is visible outside the loop.
      val cues = guard.drainCues(activityId)
      val context =
        if cues.nonEmpty then
          ActivityLogger.log(activityId):
            logger.debug(s"Injecting ${cues.size} cues into reasoning context (loop $loopCount)")
          ref ! CuesInjected(activityId, conversationId, cues, "reasoning", loopCount)
          state.context.copy(pendingCues = state.context.pendingCues ++ cues)
        else state.context

      ActivityLogger.log(activityId):
        logger.debug(s"Reasoning loop $loopCount - executedActions=${state.allExecutedActions.size}")

      // The decision future is only consulted after the stream completes without error. The stream
      // serves progress, thinking and usage; the decision holds the parsed outcome.
      val (stream, decisionFuture) =
        provider.reasonStreaming(context, state.allExecutedActions, userRoles, Some(maxToolsInActivity))
      val streamedText   = new StringBuilder
      val thinkingText   = new StringBuilder
      // Usage is read after the stream finishes on another thread, hence the atomic holder. The
      // builders and flags are only touched inside runForeach, which handles elements one at a
      // time.
      val loopUsage      = new AtomicReference[UsageBuilder](UsageBuilder.empty)
      var textStarted     = false
      var thinkingStarted = false
      var lastThinkingLogChars = 0
      var lastThinkingLogMs    = 0L

      // On cancellation the stream stops early but still completes successfully. The Success
      // branch therefore checks cancellation again before reading the decision.
      stream
        .takeWhile(_ => !guard.isCancelled(activityId))
        .runForeach {
          case TextDelta(text) =>
            streamedText.append(text)
            if text.nonEmpty then
              // The switch from thinking to answer is logged only when some thinking text came
              // before the first non-empty text delta.
              if !textStarted && thinkingText.nonEmpty then
                textStarted = true
                ActivityLogger.log(activityId):
                  logger.debug(s"Reasoning loop $loopCount - model finished thinking (${thinkingText.length} chars), streaming response")
              // Progress is response length over 1000, capped below completion. For example, 500
              // chars gives 0.5, and 1500 chars gives 0.99.
              val progress = Math.min(0.99f, streamedText.length / ExpectedResponseLength)
              ref ! ProgressMessage.create(activityId, conversationId, text, progress, s"loop-$loopCount")
          // Empty thinking deltas are not matched here and fall through to the ignore case.
          case ThinkingDelta(text) if text.nonEmpty =>
            thinkingText.append(text)
            val totalChars = thinkingText.length
            val nowMs = System.currentTimeMillis()
            // The first delta only starts the clock. lastThinkingLogChars stays 0, so the next
            // size-based log fires once the total reaches 2000 chars.
            if !thinkingStarted then
              thinkingStarted      = true
              lastThinkingLogMs    = nowMs
              ActivityLogger.log(activityId):
                logger.debug(s"Reasoning loop $loopCount - thinking stream started ($totalChars chars so far)")
            else if totalChars - lastThinkingLogChars >= ThinkingProgressLogChars ||
                    nowMs - lastThinkingLogMs >= ThinkingProgressLogIntervalMs then
              lastThinkingLogChars = totalChars
              lastThinkingLogMs    = nowMs
              ActivityLogger.log(activityId):
                logger.debug(s"Reasoning loop $loopCount - model thinking progress: $totalChars chars so far")
            // Thinking deltas always report progress 0 under a separate thinking-N tag, so they
            // never advance the answer progress bar.
            ref ! ProgressMessage.create(activityId, conversationId, text, 0f, s"thinking-$loopCount")
          // Usage is both kept for this loop's record and pushed to the sink immediately. The sink
          // therefore sees usage even if the loop later fails.
          case UsageEvent(stats) =>
            loopUsage.updateAndGet(_.add(stats))
            sink.add(stats)
          case _ => ()
        }(using Materializer.matFromSystem(system))
        .transformWith[Either[ReasoningResult, ReasoningDecision]] {
          case Failure(truncation: StreamTruncatedException) =>
            // Usage from the cut stream is kept in the state whichever branch follows.
            val usageState = state.addUsage(loopUsage.get)
            // A cut with nothing delivered is retried once; a cut after partial output continues from the delivered prefix.
            val next =
              // No later state copy resets truncationReattempts, so at most one zero-chunk
              // re-attempt happens in a run. It keeps the same loopCount and the cue-augmented
              // context.
              if truncation.deliveredChunks == 0L && state.truncationReattempts == 0 then
                // Done before the re-attempt so that a call that returned no usage still counts
                // toward the sink's totals.
                recordLostCallIfNoUsage(loopUsage, activityId, loopCount, sink)
                ActivityLogger.log(activityId):
                  logger.warn(s"Reasoning loop $loopCount stream truncated with zero delivered chunks (activity $activityId) - re-attempting once on the same provider")
                runNext(usageState.copy(context = context, truncationReattempts = 1))
              else if truncation.deliveredChunks > 0L && streamedText.nonEmpty && state.continuationRounds < MaxContinuationRounds then
                // Earlier continuation text is folded in first, so the seed always holds the best
                // full answer known so far.
                val seed = mergeContinuation(state.continuationPrefix.getOrElse(""), streamedText.toString)
                ActivityLogger.log(activityId):
                  logger.warn(s"Reasoning loop $loopCount stream truncated after ${truncation.deliveredChunks} chunks with ${seed.length} response chars delivered (activity $activityId) - issuing continuation round ${state.continuationRounds + 1} of $MaxContinuationRounds from the delivered prefix")
                // The seed replaces any earlier continuation history rather than adding to it. The
                // token cap is doubled for this round.
                val continuationContext = context.copy(
                  pendingCues = context.pendingCues :+ continuationCue("the stream ended early (connection cut before completion)"),
                  continuationHistory = List(ChatMessage("assistant", seed)),
                  streamMaxTokensMultiplier = Some(ContinuationCapMultiplier),
                )
                runNext(usageState.copy(
                  context = continuationContext,
                  loopCount = loopCount + 1,
                  continuationRounds = state.continuationRounds + 1,
                  continuationPrefix = Some(seed),
                ))
              else
                // Covers a second zero-chunk cut, exhausted continuation rounds, and cuts with
                // chunks but no answer text. Each ends the run with the original truncation error.
                recordLostCallIfNoUsage(loopUsage, activityId, loopCount, sink)
                Future.failed(truncation)
            // The recursive result is wrapped as Left so the flatMap below returns it unchanged.
            next.map(Left(_))
          // Any other stream failure ends the run as is; its usage was already sent to the sink.
          case Failure(error) =>
            Future.failed(error)
          case Success(_) =>
            if guard.isCancelled(activityId) then Future.failed(new ActivityCancelledException(activityId))
            else decisionFuture.map(Right(_))
        }
        .flatMap {
          case Left(result) =>
            Future.successful(result)
          case Right(decision) =>
            // The loop's usage is added to the state once here. Every decision branch builds on
            // this state, so no branch counts usage twice.
            val loopState = state.addUsage(loopUsage.get).copy(context = context)
            decision match
              // A truncated final answer with visible text is continued while rounds remain. Blank
              // partial text, or no rounds left, falls through to the next case and is served.
              case ReasoningDecision(_, Some(partial), _, true, finishReason)
                  if partial.trim.nonEmpty && state.continuationRounds < MaxContinuationRounds =>
                // On a second round, the previous seed and the new partial are merged, so the next
                // continuation sees the whole accumulated answer.
                val seed = state.continuationPrefix.map(prefix => mergeContinuation(prefix, partial)).getOrElse(partial)
                ActivityLogger.log(activityId):
                  logger.warn(s"Reasoning (loop $loopCount) final response truncated (finishReason=${finishReason.getOrElse("unknown")}, partialLength=${partial.length}) - issuing continuation round ${state.continuationRounds + 1} of $MaxContinuationRounds")
                  logger.warn("Responses are hitting the stream completion-token cap - consider raising the provider's streamMaxTokens configuration")
                  logger.debug(s"Continuation round ${state.continuationRounds + 1} of $MaxContinuationRounds issued (seedLength=${seed.length})")
                val cue = continuationCue(describeTruncation(finishReason))
                runNext(loopState.copy(
                  context = context.copy(
                    pendingCues = context.pendingCues :+ cue,
                    continuationHistory = List(ChatMessage("assistant", seed)),
                    streamMaxTokensMultiplier = Some(ContinuationCapMultiplier),
                  ),
                  loopCount = loopCount + 1,
                  continuationRounds = state.continuationRounds + 1,
                  continuationPrefix = Some(seed),
                ))

              // Serves any decision that carries a final response, including a truncated one that
              // could not be continued. The truncated flag and finish reason are passed through to
              // the result.
              case ReasoningDecision(_, Some(text), _, truncated, finishReason) =>
                if truncated && state.continuationPrefix.isDefined then
                  ActivityLogger.log(activityId):
                    logger.warn(s"Reasoning (loop $loopCount) still truncated after ${state.continuationRounds} continuation round(s) - serving the accumulated partial as the final response")
                // With no prefix, the text is served as is. The computed overlap is only logged;
                // the actual join is decided by mergeContinuation.
                val merged = state.continuationPrefix.fold(text) { prefix =>
                  val overlap = suffixPrefixOverlap(prefix, text)
                  ActivityLogger.log(activityId):
                    logger.debug(s"Continuation merge at serve - prefixLength=${prefix.length}, continuationLength=${text.length}, overlap=${if overlap > 0 then overlap.toString else "none"}")
                  mergeContinuation(prefix, text)
                }
                val finalText =
                  actionResults match
                    // Placeholders are only looked up when a registry exists and the text contains
                    // the marker. Each result is rendered and JSON-encoded as a string before
                    // substitution.
                    case Some(results) if merged.contains("{{action_") =>
                      val substituted = ActionExecutor.substitutePlaceholders(merged, index =>
                        results.lookup(index).map(value => Json.fromString(PlaceholderValue.render(value)))
                      )
                      ActivityLogger.log(activityId):
                        logger.debug("Substituted action result placeholders in finalResponse")
                      substituted
                    case _ => merged
                ActivityLogger.log(activityId):
                  logger.debug(s"Reasoning complete (loop $loopCount) - finalResponse, length=${finalText.length}")
                val loopTotals = loopUsage.get
                val loopStats =
                  // The loop's stats are omitted entirely when no tokens and no lost calls were
                  // counted.
                  if loopTotals.promptEvalCount > 0 || loopTotals.evalCount > 0 || loopTotals.hasLostCalls then Some(loopTotals)
                  else None
                val loopRecord = LoopRecord(loopCount, finalText, List.empty, List.empty, loopStats, Option.when(thinkingText.nonEmpty)(thinkingText.toString))
                recorder.record(loopRecord)
                // Built from loopState, so earlier loops recorded by plan execution come before
                // this final loop.
                val completedLoops = loopState.completedLoops :+ loopRecord
                val finalContext = context.copy(reflectionsHistory = context.reflectionsHistory :+ finalText)
                val totalUsage = loopState.usageStats
                // Totals also count executed actions, unlike the per-loop check above. A run that
                // only executed actions still reports stats.
                val totalStats =
                  if totalUsage.promptEvalCount > 0 || totalUsage.evalCount > 0 || totalUsage.actionCount > 0 || totalUsage.hasLostCalls then Some(totalUsage)
                  else None
                Future.successful(ReasoningResult(finalText, completedLoops, totalStats, finalContext, truncated, finishReason))

              // A plan salvaged from a cut stream is never executed. The loop count still
              // advances, so these retries count toward the loop limit.
              case ReasoningDecision(Some(plan), None, _, true, finishReason) =>
                ActivityLogger.log(activityId):
                  logger.warn(s"Reasoning (loop $loopCount) suppressed plan execution - plan recovered from truncated stream (actions=${plan.actions.size}, finishReason=${finishReason.getOrElse("unknown")})")
                val reason = describeTruncation(finishReason)
                val cue = s"The previous output was cut before completion: $reason. The nextPlan recovered from that cut was discarded and NOT executed. " +
                  "Emit a COMPLETE nextPlan with every action fully specified, or a finalResponse instead."
                runNext(loopState.copy(context = context.copy(pendingCues = context.pendingCues :+ cue), loopCount = loopCount + 1))

              // Only a complete plan with at least one action runs. An empty plan drops to the
              // indecision fallback.
              case ReasoningDecision(Some(plan), None, _, false, _) if plan.actions.nonEmpty =>
                ActivityLogger.log(activityId):
                  logger.debug(s"Reasoning (loop $loopCount) produced plan - actions=${plan.actions.size}, confidence=${plan.confidence}")
                  plan.actions.zipWithIndex.foreach { case (action, index) =>
                    logger.debug(s"Planned action $index: ${action.instrument} (risk=${action.riskLevel.getOrElse("")})")
                  }
                val plannedActions = plan.actions.map(action =>
                  PlannedActionSummary(action.instrument, action.rationale, action.riskLevel, Some(loopCount))
                )
                // An empty draft is reported as None.
                val draft = if plan.responseDraft.nonEmpty then Some(plan.responseDraft) else None
                // The label is initial only when loopCount is 0.
                ref ! PlanProposed(activityId, conversationId, plannedActions, plan.confidence, draft, if loopCount == 0 then "initial" else "continuation")
                val scope = ExecutionTypes.ExecutionEnv(
                  sessionId, ref, config, guard, actionResults, autonomous, loopCount, publicKey,
                  config.dataDir, config.externalBaseUrl, pathFormatter, conversationDirPath, config.accountInfoRef,
                  context.agentLanguage, riskTolerance, userRoles, customRoleConfig, config.certificateLevelRef,
                )
                // The action offset carries across loops, so each loop starts numbering actions
                // after those already run in this activity.
                ActionExecutor.execute(context, plan, scope, state.activityActionOffset)
                  .flatMap { outcome =>
                    // Failed actions are kept alongside successful ones. The next reasoning step
                    // and the loop record see both.
                    val executedActions = outcome.executed ++ outcome.failed.toList
                    // Execution usage goes to the sink here. It is also added to this loop's
                    // record totals and, later, to the run state.
                    sink.add(outcome.executionUsage)
                    val actionSummaries = executedActions.map { executed =>
                      val attachmentSummary = executed.digest.map(_.attachmentSummary).filter(_.nonEmpty)
                      ExecutedActionSummary(
                        executed.planned.instrument,
                        if executed.success then "success" else "error",
                        executed.success,
                        executed.digest.map(_.filePath),
                        executed.digest.map(_.stdoutPreview),
                        executed.digest.map(_.stderrPreview),
                        executed.digest.map(_.sizeBytes),
                        executed.error,
                        executed.planned.rationale,
                        executed.loopNumber,
                        if executed.planned.parameters.nonEmpty then Some(executed.planned.parameters.asJson) else None,
                        Some(executed.durationMs),
                        attachmentSummary,
                      )
                    }
                    val loopTotals = loopUsage.get.add(outcome.executionUsage)
                    val loopStats =
                      if loopTotals.promptEvalCount > 0 || loopTotals.evalCount > 0 || loopTotals.actionCount > 0 || loopTotals.hasLostCalls then Some(loopTotals)
                      else None
                    val loopRecord = LoopRecord(loopCount, plan.responseDraft, plannedActions, actionSummaries, loopStats, Option.when(thinkingText.nonEmpty)(thinkingText.toString))
                    recorder.record(loopRecord)
                    if outcome.discarded.nonEmpty then
                      ActivityLogger.log(activityId):
                        logger.debug(s"Loop $loopCount recap carries ${outcome.discarded.size} discarded action(s)")
                    // The recap prefers the trimmed draft. Otherwise it joins each action's
                    // rationale, cut to 200 chars, as instrument: rationale pairs separated by ";
                    // ". Actions without a rationale are left out.
                    val recapSummary =
                      if plan.responseDraft.trim.nonEmpty then plan.responseDraft.trim
                      else plan.actions.flatMap(action => action.rationale.map(rationale => s"${action.instrument}: ${rationale.trim.take(200)}")).mkString("; ")
                    val recap = LoopRecap(loopCount, recapSummary, Option.when(thinkingText.nonEmpty)(thinkingText.toString), outcome.discarded)
                    val newImageParts = List.empty[ContentBlock]
                    // Only successful actions' stdout previews feed enrichment.
                    val stdoutPreviews = executedActions.filter(_.success).flatMap(_.digest.map(_.stdoutPreview))
                    val enrichment = context.activity.enrichment.getOrElse(Enrichment.empty)
                    val enrichmentFuture =
                      knowledgeRetriever match
                        // Enrichment runs only when a retriever is available and at least one successful
                        // action produced stdout.
                        case Some(retriever) if stdoutPreviews.nonEmpty =>
                          OutputEnrichment.enrich(enrichment, stdoutPreviews, retriever, nlpService)
                        case _ => Future.successful(enrichment)
                    enrichmentFuture.flatMap { updated =>
                      // Pending cues are cleared because this loop's reasoning has already
                      // consumed them. The plan's draft is appended to the reflections even when
                      // empty.
                      val updatedContext = context.copy(
                        activity = context.activity.copy(enrichment = Some(updated)),
                        reflectionsHistory = context.reflectionsHistory :+ plan.responseDraft,
                        pendingCues = List.empty,
                        loopRecaps = context.loopRecaps :+ recap,
                        imageContentParts = context.imageContentParts ++ newImageParts,
                      )
                      val usageState = loopState.addUsage(outcome.executionUsage)
                      // The offset from this execution becomes the starting offset for the next
                      // loop's actions.
                      runNext(usageState.copy(
                        context = updatedContext,
                        allExecutedActions = state.allExecutedActions ++ executedActions,
                        completedLoops = state.completedLoops :+ loopRecord,
                        loopCount = loopCount + 1,
                        activityActionOffset = outcome.activityActionOffset,
                      ))
                    }
                  }

              // Reached when the decision has neither a final response nor a plan, or when an
              // untruncated plan has no actions. The retry with a corrective cue counts toward the
              // loop limit.
              case _ =>
                ActivityLogger.log(activityId):
                  logger.warn(s"Reasoning (loop $loopCount) returned no clear decision, forcing rethink")
                val cue = "Previous reasoning was indecisive. You MUST decide: either provide a finalResponse, or create a nextPlan with actions."
                runNext(loopState.copy(context = context.copy(pendingCues = context.pendingCues :+ cue), loopCount = loopCount + 1))
        }

  /**
   * Turns a provider finish reason into the human-readable clause used in cues. A missing reason
   * means the structured output itself ended unfinished.
   */
  private def describeTruncation(finishReason: Option[String]): String =
    finishReason match
      case Some("length")         => "the model reached its completion token limit"
      case Some("content_filter") => "a content filter blocked the output"
      case Some(reason)           => s"the stream ended early (finish reason: $reason)"
      case None                   => "the JSON document did not complete"

  /**
   * The cue is the same for stream cuts and token-limit cuts; only the reason clause differs.
   */
  private def continuationCue(reason: String): String =
    // Asks for the full answer to be re-emitted, which is why mergeContinuation keeps a
    // continuation that begins with the whole prefix as the whole text.
    s"The previous output was cut before completion: $reason. Your partial output is attached as your own last assistant message. " +
      "Continue from exactly where you stopped and emit a COMPLETE document: a finalResponse that completes the partial answer (guided JSON cannot resume mid-string, so re-emit the full answer " +
      "text including the part you already wrote), or a complete nextPlan instead."

  /** Length of the longest suffix of `prefix` that is also a prefix of `continuation`. */
  private def suffixPrefixOverlap(prefix: String, continuation: String): Int =
    // Tries lengths from the longest possible down and stops at the first match. For example,
    // prefix "hello wor" and continuation "world!" test lengths 6, 5 and 4 without a match, then
    // match "wor" at 3.
    var length  = math.min(prefix.length, continuation.length)
    var overlap = 0
    while length > 0 && overlap == 0 do
      if prefix.regionMatches(prefix.length - length, continuation, 0, length) then overlap = length
      length -= 1
    overlap

  /** Joins a continuation onto the delivered prefix; one that begins with the whole prefix is taken as the full re-emitted text. */
  private def mergeContinuation(prefix: String, continuation: String): String =
    // Only an overlap covering the whole prefix replaces it. A partial overlap is appended in
    // full. For example, "hello wor" with "world!" gives overlap 3 and yields "hello worworld!",
    // while "Hello wor" with "Hello world" yields "Hello world".
    if prefix.isEmpty then continuation
    else if continuation.isEmpty then prefix
    else if suffixPrefixOverlap(prefix, continuation) == prefix.length then continuation
    else prefix + continuation

  /** Records a lost-call marker when a truncated stream delivered no usage at all. */
  private def recordLostCallIfNoUsage(
    loopUsage: AtomicReference[UsageBuilder],
    activityId: String,
    loopCount: Int,
    sink: UsageSink,
  ): Unit =
    // The marker is only recorded when there are no prompt tokens, no completion tokens and no
    // call count at all.
    val usage = loopUsage.get
    if usage.promptEvalCount == 0 && usage.evalCount == 0 && usage.llmCallCount == 0 then
      ActivityLogger.log(activityId):
        logger.debug(s"Reasoning loop $loopCount stream truncated before any usage arrived — recording a lost-call marker")
      // The marker goes to the sink only. loopUsage is left unchanged, so this loop's record does
      // not include it.
      sink.add(UsageBuilder.lostCalls(1))
