/*
 * Actor that supervises running activities, keyed by activity id. StartActivity spawns and watches
 * an ActivityProcessor and records it with the conversation's public key and optional listener.
 * Stop and Cue are forwarded to that processor, and the reply only says whether the id was known.
 * Processor events come back through a message adapter as Relay and go to the event bus and the
 * listener. When a processor stops, the watch sends ActivityFinished and the entry is removed, so
 * later events, stops and cues for that id are dropped or answered false.
 */
package unnamed

import hefty.core.instrument.RiskLevel
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import unnamed.ActivityProtocol.Deps

/**
 * Runs the activities: one ActivityProcessor child each. Every event of an activity goes to the
 * conversation's user on the event stream (type `activity`, the event's JSON) and to the activity's
 * listener, if it has one.
 */
object ActivityManager:
  /** The manager's messages. */
  sealed trait Command

  /**
   * maxToolsInActivity defaults to DefaultMaxTools (10) and is passed on to the processor.
   */
  final case class StartActivity(
    activity: Activity,
    conversation: ConversationRecord,
    roles: Set[UserRole],
    persona: Option[CustomRoleConfig] = None,
    listener: Option[ActorRef[ActivityMessage]] = None,
    autonomous: Boolean = false,
    riskTolerance: Option[RiskLevel] = None,
    maxToolsInActivity: Int = DefaultMaxTools
  ) extends Command

  /** Replies false when no such activity is running. */
  final case class StopActivity(activityId: String, reason: String, replyTo: ActorRef[Boolean]) extends Command
  final case class CueActivity(activityId: String, cue: String, replyTo: ActorRef[Boolean]) extends Command
  final case class ActivityFinished(activityId: String) extends Command
  /**
   * Private, so only the message adapter wraps processor events in it.
   */
  private final case class Relay(message: ActivityMessage) extends Command

  val DefaultMaxTools = 10

  private final case class Running(processor: ActorRef[ActivityProtocol.Message], publicKey: String,
                                   listener: Option[ActorRef[ActivityMessage]])

  def apply(deps: Deps, events: Option[SseEventBus]): Behavior[Command] = Behaviors.setup { context =>
    val relay = context.messageAdapter[ActivityMessage](Relay(_))

    def running(activities: Map[String, Running]): Behavior[Command] = Behaviors.receiveMessage {
      case StartActivity(activity, conversation, roles, persona, listener, autonomous, riskTolerance, maxTools) =>
        val catalog = deps.executionConfig.availableInstruments()
        // With an instrument filter configured, the catalog is narrowed by the caller's roles and
        // persona; otherwise all of it is allowed. Only the names go to the processor.
        val usable = deps.executionConfig.instrumentFilter.fold(catalog)(_.filterInstrumentInfo(catalog, roles, persona)).map(_.name)
        // Child names must be unique, so an id must not be started again while its processor still
        // runs.
        val processor = context.spawn(
          ActivityProcessor.start(activity, conversation, relay, autonomous, roles, persona, None, None, riskTolerance,
            maxTools, usable, deps, context.self),
          s"activity-${activity.id}")
        // When the processor stops for any reason, the manager receives ActivityFinished for its
        // id.
        context.watchWith(processor, ActivityFinished(activity.id))
        running(activities.updated(activity.id, Running(processor, conversation.publicKey, listener)))

      case StopActivity(activityId, reason, replyTo) =>
        activities.get(activityId).foreach(_.processor ! ActivityProtocol.Stop(reason, None))
        // The reply says only that the stop was forwarded, not that the processor has stopped yet.
        replyTo ! activities.contains(activityId)
        Behaviors.same

      case CueActivity(activityId, cue, replyTo) =>
        activities.get(activityId).foreach(_.processor ! ActivityProtocol.Cue(cue))
        replyTo ! activities.contains(activityId)
        Behaviors.same

      case Relay(message) =>
        // Events for an id no longer in the map are dropped.
        activities.get(message.activityId).foreach { run =>
          events.foreach(_.publish(run.publicKey, "activity", ActivityMessage.toJson(message).noSpaces))
          run.listener.foreach(_ ! message)
        }
        Behaviors.same

      case ActivityFinished(activityId) =>
        running(activities - activityId)
    }

    running(Map.empty)
  }
