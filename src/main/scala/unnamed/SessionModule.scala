/*
 * Creates the single session-manager system actor lazily, on first access, from the mixed-in actor
 * system.
 */
package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

/** Users, their sessions and roles. */
trait SessionModule:
  self: AppComponents =>
  lazy val sessionManager: ActorRef[SessionManager.Command] = system.systemActorOf(SessionManager(), "session-manager")
