/*
 * Helpers used across an activity's run. ContextAssembler rebuilds earlier chat turns.
 * ActivityEnricher and OutputEnrichment fetch skills and antipatterns from the knowledge
 * retriever. LanguageResolver picks the agent's language. ActivityFinalizer stores a finished
 * activity, adds its usage and sends the ActivityResponse. ActivityMetrics holds the OpenTelemetry
 * counters and their attributes.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.common.{AttributeKey, Attributes}
import io.opentelemetry.api.metrics.LongCounter
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.util.Timeout
import unnamed.ActivityProtocol.{ActivityServices, Deps}

import scala.concurrent.{ExecutionContext, Future}

/** The conversation so far, as chat turns: the request and answer of each earlier completed activity. */
object ContextAssembler:
  /**
   * At most 20 earlier activities are kept, which gives up to 40 chat turns.
   */
  private val MaxExchanges = 20

  def assemble(conversation: ConversationRecord, store: ConversationStore, services: ActivityServices, activityId: String)
              (using ExecutionContext): Future[List[ChatMessage]] =
    // The store call runs inside a Future on the given ExecutionContext, off the caller's thread.
    Future {
      // The current activity and any that did not complete are skipped, and the last 20 in the
      // store's order are kept. Each gives a user turn if it has raw text and an assistant turn if
      // its response is non-empty.
      store.listActivities(conversation.id)
        .filter(a => a.id != activityId && a.status == ActivityStatus.Completed)
        .takeRight(MaxExchanges)
        .flatMap(a => a.input.rawText.map(ChatMessage("user", _)).toList ++ a.response.filter(_.nonEmpty).map(ChatMessage("assistant", _)))
    }

/** Skills and antipatterns from the knowledge retriever for the user's request. */
object ActivityEnricher:
  /**
   * Per-retrieval result limit, also used by OutputEnrichment.
   */
  private[unnamed] val Limit = 5

  /** Skills needing an instrument outside `instruments` (those the caller may use) are left out. */
  def enrich(activity: Activity, services: ActivityServices, instruments: List[String])(using ExecutionContext): Future[Enrichment] =
    (services.knowledgeRetriever, activity.input.rawText.filter(_.trim.nonEmpty)) match
      case (Some(retriever), Some(text)) =>
        retriever.retrieve(RetrievalRequest(text, RetrievalOptions(), Limit, Some(activity.id)))
          .map(found => enrichmentOf(found, skill => skill.requiredInstruments.forall(instruments.contains)))
      case _ => Future.successful(Enrichment.empty)

  private[unnamed] def enrichmentOf(found: SearchResult, usable: Skill => Boolean): Enrichment =
    // Antipatterns are not filtered; their guidance text comes from `mitigation`.
    Enrichment(
      found.matchedSkills.filter(m => usable(m.skill)).map(m => EnrichmentItem(m.skill.id, m.skill.name, m.skill.guidance, m.score)),
      found.matchedAntipatterns.map(m => EnrichmentItem(m.antipattern.id, m.antipattern.name, m.antipattern.mitigation, m.score)))

/** Adds the skills and antipatterns that the output of the actions brings up. */
object OutputEnrichment:
  def enrich(enrichment: Enrichment, stdoutPreviews: List[String], retriever: KnowledgeRetriever, nlp: Option[NlpService])
            (using ExecutionContext): Future[Enrichment] =
    // The previews are joined by newlines and only the first 1000 characters form the query.
    val query = stdoutPreviews.mkString("\n").take(1000)
    retriever.retrieve(RetrievalRequest(query, RetrievalOptions(), ActivityEnricher.Limit, None)).map { found =>
      val more = ActivityEnricher.enrichmentOf(found, _ => true)
      // New items are added after the existing ones and skipped when their id is already there.
      // Duplicates among the new items themselves are not removed.
      Enrichment(
        enrichment.matchedSkills ++ more.matchedSkills.filterNot(s => enrichment.matchedSkills.exists(_.id == s.id)),
        enrichment.matchedAntipatterns ++ more.matchedAntipatterns.filterNot(a => enrichment.matchedAntipatterns.exists(_.id == a.id)))
    }

/** The agent's language: the "language" of the agent profile, else the configured default. */
object LanguageResolver:
  def resolve(publicKey: String, sessionManager: Option[ActorRef[SessionManager.Command]], i18n: I18nService)
             (using ec: ExecutionContext, system: ActorSystem[?], timeout: Timeout): Future[String] =
    // The default is used when there is no session manager, the reply is not a success, the
    // language is blank, or the ask fails.
    val default = i18n.i18nConfig.defaultLanguage
    sessionManager match
      case Some(sm) =>
        sm.ask[SessionManager.GetAgentProfileResult](SessionManager.GetAgentProfile(_))
          .map {
            case SessionManager.GetAgentProfileSuccess(profile) => profile.get("language").filter(_.trim.nonEmpty).getOrElse(default)
            case _ => default
          }
          .recover { case _: Throwable => default }
      case None => Future.successful(default)

object ActivityCompletion:
  final case class Result(activity: Activity, conversation: ConversationRecord, response: String, loops: List[LoopRecord],
                          usageStats: Option[UsageBuilder], finalContext: ReasoningContext, truncated: Boolean,
                          finishReason: Option[String])

/** Stores a finished activity, adds its usage to the conversation and the user, and sends the answer. */
object ActivityFinalizer extends LazyLogging:
  def finish(result: ActivityCompletion.Result, replyTo: ActorRef[ActivityMessage], deps: Deps,
             roles: Set[UserRole], persona: Option[CustomRoleConfig]): Unit =
    val activityId = result.activity.id
    val conversation = result.conversation
    // Usage counts only when it has content; otherwise nothing is added to the conversation or the
    // user, and the response carries None.
    val usage = result.usageStats.map(_.toUsage).filter(_.hasUsage)
    // The loops are saved first, then the activity is marked Completed, then the conversation goes
    // back to Idle.
    deps.store.saveReasoningResult(activityId, result.loops, usage, result.truncated, result.finishReason)
    deps.store.completeActivity(activityId, result.response, ActivityStatus.Completed)
    deps.store.updateConversationStatus(conversation.id, ConversationStatus.Idle)
    usage.foreach { u =>
      deps.store.addConversationUsage(conversation.id, u)
      deps.sessionManager.foreach(_ ! SessionManager.AddUserUsageStats(conversation.publicKey, u))
    }
    ActivityLogger.log(activityId)(logger.debug(s"Activity stored - loops=${result.loops.size}, truncated=${result.truncated}"))
    // The answer is sent only after every store update has been issued.
    replyTo ! ActivityResponse(activityId, conversation.id, result.response, usage, result.truncated, result.finishReason)

object ActivityMetrics:
  private val meter = GlobalOpenTelemetry.getMeter("hefty.activities")
  /**
   * Both counters are built once, when the object is first used, from the global meter.
   */
  val activitiesTotal: LongCounter = meter.counterBuilder("hefty.activities.total").setDescription("Activities started").build()
  val failuresTotal: LongCounter = meter.counterBuilder("hefty.activities.failures").setDescription("Activities failed").build()

  def attributes(conversationId: String, phase: String): Attributes =
    // Builds the conversation_id and phase attributes attached to these counters.
    Attributes.of(AttributeKey.stringKey("conversation_id"), conversationId, AttributeKey.stringKey("phase"), phase)
