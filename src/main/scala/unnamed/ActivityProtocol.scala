package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

/** Messages of one ActivityProcessor, and what it runs on. */
object ActivityProtocol:
  sealed trait Message

  /** Stops the activity; `notifyRef`, when given, hears every later event instead of the starter. */
  final case class Stop(reason: String, notifyRef: Option[ActorRef[ActivityMessage]] = None) extends Message
  /** A hint from the user, handed to the model at its next loop. */
  final case class Cue(cue: String) extends Message

  final case class EnrichmentDone(e: Enrichment) extends Message
  final case class ContextDone(messages: List[ChatMessage]) extends Message
  case object PreReasoningReady extends Message
  final case class ReasoningDone(response: String, loops: List[LoopRecord], usageStats: Option[UsageBuilder],
                                 finalContext: ReasoningContext, truncated: Boolean, finishReason: Option[String]) extends Message
  final case class Failed(error: String, partialResult: Option[String], usageStats: Option[TokenUsage],
                          completedLoops: List[LoopRecord]) extends Message
  final case class Stopped(reason: String, usageStats: Option[TokenUsage], completedLoops: List[LoopRecord]) extends Message

  /** The knowledge retriever (skills and antipatterns) and the attachment reader, when there are any. */
  final case class ActivityServices(knowledgeRetriever: Option[KnowledgeRetriever] = None, nlpService: Option[NlpService] = None)

  final case class Deps(
    signalManager: SignalManager,
    store: ConversationStore,
    services: ActivityServices,
    executionConfig: ExecutionConfig,
    sessionManager: Option[ActorRef[SessionManager.Command]],
    i18nService: I18nService,
    cognitionProvider: CognitionProvider
  )
