/*
 * Defines the commands that the chat, conversation and activity routes send, and the actor that
 * answers them. The actor keeps no state of its own: each command reads or writes the
 * ConversationStore, checks that the caller's public key owns the conversation, and forwards
 * start, stop and cue requests for activities to the activity manager. A record that is missing
 * and a record owned by someone else get the same answer.
 */
package unnamed

import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors

/**
 * What the chat, conversation and activity routes ask. Every command names the caller (`publicKey`);
 * a conversation or activity of another user is answered as missing (None / false).
 */
object ConversationManagerProtocol:
  sealed trait Command

  /** Starts an activity for the message, in the given conversation or (None) a new one titled after it. */
  final case class SendMessage(
    publicKey: String,
    sessionId: String,
    conversationId: Option[String],
    text: String,
    roles: Set[UserRole],
    replyTo: ActorRef[Option[MessageAccepted]],
    persona: Option[CustomRoleConfig] = None,
    attachments: List[ActivityAttachment] = List.empty,
    listener: Option[ActorRef[ActivityMessage]] = None
  ) extends Command

  /**
   * The reply to a send: the conversation used (new or existing) and the id of the activity just
   * created.
   */
  final case class MessageAccepted(conversationId: String, activityId: String)

  final case class ListConversations(publicKey: String, replyTo: ActorRef[List[ConversationRecord]]) extends Command
  final case class GetConversation(publicKey: String, conversationId: String, replyTo: ActorRef[Option[ConversationRecord]]) extends Command
  final case class RenameConversation(publicKey: String, conversationId: String, title: String,
                                      replyTo: ActorRef[Option[ConversationRecord]]) extends Command
  final case class SetConversationStatus(publicKey: String, conversationId: String, status: ConversationStatus,
                                         replyTo: ActorRef[Option[ConversationRecord]]) extends Command
  final case class DeleteConversation(publicKey: String, conversationId: String, replyTo: ActorRef[Boolean]) extends Command
  /** The conversation's activities, oldest first. */
  final case class ListActivities(publicKey: String, conversationId: String, replyTo: ActorRef[Option[List[Activity]]]) extends Command
  /** An activity with its loops and usage. */
  final case class GetActivity(publicKey: String, activityId: String, replyTo: ActorRef[Option[Activity]]) extends Command
  /** Replies false when the activity is not the caller's or is not running. */
  final case class StopActivity(publicKey: String, activityId: String, reason: String, replyTo: ActorRef[Boolean]) extends Command
  final case class CueActivity(publicKey: String, activityId: String, cue: String, replyTo: ActorRef[Boolean]) extends Command

/** Keeps the conversations and starts their activities on the activity manager. */
object ConversationManager:
  import ConversationManagerProtocol.*

  private val TitleLength = 60

  def apply(store: ConversationStore, activityManager: ActorRef[ActivityManager.Command]): Behavior[Command] =
    Behaviors.receiveMessage { command =>
      // Returns None both when the conversation does not exist and when another key owns it.
      def owned(conversationId: String, publicKey: String): Option[ConversationRecord] =
        store.getConversation(conversationId).filter(_.publicKey == publicKey)

      def ownedActivity(activityId: String, publicKey: String): Option[Activity] =
        // An activity belongs to the caller when its conversation does.
        store.getActivity(activityId).filter(a => owned(a.conversationId, publicKey).isDefined)

      command match
        // If the given id is not the caller's, the reply is None and nothing is created. Otherwise
        // the activity is stored, the conversation is marked Active, and only then does the
        // activity manager receive it.
        case SendMessage(publicKey, sessionId, conversationId, text, roles, replyTo, persona, attachments, listener) =>
          val conversation = conversationId match
            case Some(id) => owned(id, publicKey)
            case None => Some(store.createConversation(publicKey, sessionId, titleOf(text)))
          replyTo ! conversation.map { conv =>
            val activity = store.createActivity(conv.id, ActivityInput(Some(text), attachments))
            store.updateConversationStatus(conv.id, ConversationStatus.Active)
            // The copy passes the conversation with its Active status, matching the store update
            // above, without reading it back.
            activityManager ! ActivityManager.StartActivity(activity, conv.copy(status = ConversationStatus.Active), roles, persona, listener)
            MessageAccepted(conv.id, activity.id)
          }
        case ListConversations(publicKey, replyTo) =>
          replyTo ! store.listConversations(publicKey)
        case GetConversation(publicKey, conversationId, replyTo) =>
          replyTo ! owned(conversationId, publicKey)
        case RenameConversation(publicKey, conversationId, title, replyTo) =>
          // After renaming, the record is read back so the reply shows the stored title.
          replyTo ! owned(conversationId, publicKey).flatMap { _ =>
            store.renameConversation(conversationId, title)
            store.getConversation(conversationId)
          }
        case SetConversationStatus(publicKey, conversationId, status, replyTo) =>
          replyTo ! owned(conversationId, publicKey).flatMap { _ =>
            store.updateConversationStatus(conversationId, status)
            store.getConversation(conversationId)
          }
        case DeleteConversation(publicKey, conversationId, replyTo) =>
          // The reply is false when the conversation is not the caller's or when the store reports
          // that nothing was deleted.
          replyTo ! owned(conversationId, publicKey).exists(_ => store.deleteConversation(conversationId))
        case ListActivities(publicKey, conversationId, replyTo) =>
          // An unowned conversation gives None, which becomes a 404, while an owned conversation
          // with no activities gives Some(Nil).
          replyTo ! owned(conversationId, publicKey).map(_ => store.listActivities(conversationId))
        case GetActivity(publicKey, activityId, replyTo) =>
          replyTo ! ownedActivity(activityId, publicKey)
        case StopActivity(publicKey, activityId, reason, replyTo) =>
          // On success the original replyTo is forwarded, so the activity manager, not this actor,
          // answers whether the stop happened.
          if ownedActivity(activityId, publicKey).isDefined then activityManager ! ActivityManager.StopActivity(activityId, reason, replyTo)
          else replyTo ! false
        case CueActivity(publicKey, activityId, cue, replyTo) =>
          if ownedActivity(activityId, publicKey).isDefined then activityManager ! ActivityManager.CueActivity(activityId, cue, replyTo)
          else replyTo ! false
      // The behaviour never changes, because all state lives in the store.
      Behaviors.same
    }

  /**
   * Uses the first non-blank line, trimmed: "\n  Hello  \nmore" gives "Hello". A line of 70
   * characters gives its first 60, trimmed, plus "…", and blank text gives "New conversation".
   */
  private def titleOf(text: String): String =
    val line = text.linesIterator.map(_.trim).find(_.nonEmpty).getOrElse("")
    if line.isEmpty then "New conversation"
    else if line.length <= TitleLength then line
    else line.take(TitleLength).trim + "…"
