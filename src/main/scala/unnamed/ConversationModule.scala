package unnamed

import org.apache.pekko.actor.typed.ActorRef

/** Conversations: their store and the actor that manages them. */
trait ConversationModule:
  self: AppComponents =>
  lazy val conversationStore: ConversationStore = new ConversationStore(databasePool)
  lazy val conversationManager: ActorRef[ConversationManagerProtocol.Command] =
    system.systemActorOf(ConversationManager(conversationStore), "conversation-manager")
