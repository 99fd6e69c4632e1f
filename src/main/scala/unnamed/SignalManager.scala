package unnamed

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.concurrent.TrieMap
import scala.concurrent.Promise

/**
 * Stop flags and pending cues of the running activities, shared between the activity actors (which
 * set them) and their reasoning loops (which read them). A signal sent before the activity registers
 * its state is kept for it.
 */
final class SignalManager:
  val signals: ConcurrentHashMap[String, SignalManager.SignalState] = new ConcurrentHashMap()
  /** Callers waiting for an activity to end after a stop. */
  val stopWaiters: ConcurrentHashMap[String, Promise[Unit]] = new ConcurrentHashMap()

  private def stateOf(activityId: String): SignalManager.SignalState =
    signals.computeIfAbsent(activityId, _ => SignalManager.SignalState())

  def requestStop(activityId: String): Unit = stateOf(activityId).stopRequested.set(true)

  def injectCue(activityId: String, cue: String): Unit = stateOf(activityId).cues.add(cue)

  def isCancelled(activityId: String): Boolean =
    Option(signals.get(activityId)).exists(_.stopRequested.get)

  /** The cues sent since the last call, oldest first. */
  def drainCues(activityId: String): List[String] =
    Option(signals.get(activityId)).fold(List.empty[String]) { state =>
      Iterator.continually(state.cues.poll()).takeWhile(_ != null).toList
    }

object SignalManager:
  final case class SignalState(
    stopRequested: AtomicBoolean = new AtomicBoolean(false),
    cues: ConcurrentLinkedQueue[String] = new ConcurrentLinkedQueue()
  )

/** Work of a running activity that can be cut short when it is stopped (e.g. a pending action). */
object ActivityRegistry:
  private val hooks = TrieMap.empty[String, List[() => Unit]]

  def register(activityId: String, cancel: () => Unit): Unit =
    hooks.updateWith(activityId)(existing => Some(cancel :: existing.getOrElse(List.empty)))

  def cancelAll(activityId: String): Unit = hooks.get(activityId).foreach(_.foreach(_()))

  def release(activityId: String): Unit = hooks.remove(activityId)

object ActivityCancellation:
  /** Cuts short the activity's pending work; its reasoning then ends at the stop flag. */
  def cancel(activityId: String): Unit = ActivityRegistry.cancelAll(activityId)
