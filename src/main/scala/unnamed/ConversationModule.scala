/*
 * Builds, on first use, the conversation store over the shared database pool and the two system
 * actors that run conversations and their activities. The conversation manager needs the activity
 * manager, so creating it also creates the activity manager and its dependencies.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorRef

/** Conversations: their store, the actor that manages them, and the activities it starts. */
trait ConversationModule:
  self: AppComponents =>

  lazy val conversationStore: ConversationStore = new ConversationStore(databasePool)

  /**
   * Reflection loops are read through a function over maxReflectionLoopsRef, so a later
   * reconfiguration reaches activities started afterwards; the SSE bus is passed so that activity
   * events reach event streams.
   */
  lazy val activityManager: ActorRef[ActivityManager.Command] =
    system.systemActorOf(
      ActivityManager(
        ActivityProtocol.Deps(
          new SignalManager,
          conversationStore,
          ActivityProtocol.ActivityServices(Some(knowledgeComponents.retriever), Some(nlpService)),
          ActivityRunner.ExecutionConfig(
            instrumentManager,
            () => instrumentManager.instrumentCatalog(),
            () => instrumentManager.instrumentCatalog(),
            () => maxReflectionLoopsRef.get,
            accountInfoRef,
            certificateLevelRef,
            instrumentFilter = Some(instrumentManager.instrumentFilter),
            dataDir = Some(dataDir),
            externalBaseUrl = Some(AppBootstrap.ExternalBaseUrl)),
          Some(sessionManager),
          i18nService,
          cognitionProvider),
        Some(sseEventBus)),
      "activity-manager")

  /**
   * The conversation manager sends StartActivity, StopActivity and CueActivity to this activity
   * manager.
   */
  lazy val conversationManager: ActorRef[ConversationManagerProtocol.Command] =
    system.systemActorOf(ConversationManager(conversationStore, activityManager), "conversation-manager")
