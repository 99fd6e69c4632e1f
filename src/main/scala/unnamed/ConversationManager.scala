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
