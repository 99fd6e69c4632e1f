package unnamed

import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.actor.typed.scaladsl.Behaviors

object ConversationManagerProtocol:
  trait Command

/** Keeps the conversations and starts their activities (filled in by the activities part). */
object ConversationManager:
  def apply(store: ConversationStore): Behavior[ConversationManagerProtocol.Command] = Behaviors.ignore

/** The conversations and activities on SQLite (filled in by the activities part). */
final class ConversationStore(pool: ConnectionPool)

type SourceLoaderOption = ConversationStore

/** Conversations: their store and the actor that manages them. */
trait ConversationModule:
  self: AppComponents =>
  lazy val conversationStore: ConversationStore = new ConversationStore(databasePool)
  lazy val conversationManager: org.apache.pekko.actor.typed.ActorRef[ConversationManagerProtocol.Command] =
    system.systemActorOf(ConversationManager(conversationStore), "conversation-manager")
