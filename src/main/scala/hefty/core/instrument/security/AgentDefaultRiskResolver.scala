package hefty.core.instrument.security

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.RiskLevel
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

/** Resolves the agent-level {@code defaultAllowedRiskLevel} field from the
  * agent profile and converts it to a [[RiskLevel]].
  *
  * When the field is absent, invalid, or blank, or the lookup fails, the
  * resolved level is `None` (the ceiling stays unset).
  */
object AgentDefaultRiskResolver extends LazyLogging {

  /**
   * The log messages spell this key out literally, so renaming it means updating them too.
   */
  val ProfileKey: String = "defaultAllowedRiskLevel"

  /** Resolve the agent default risk level from the session manager profile.
    * Returns `None` (meaning "unset") when the field is absent or invalid,
    * or when the profile cannot be retrieved.
    */
  def resolve(sessionManagerRef: ActorRef[SessionManager.Command])(
    implicit
    system: ActorSystem[?],
    context: ExecutionContext,
    timeout: Timeout
  ): Future[Option[RiskLevel]] =
    sessionManagerRef
      .ask[SessionManager.GetAgentProfileResult](
        SessionManager.GetAgentProfile(_)
      )
      .map {
        case SessionManager.GetAgentProfileSuccess(agentProfile) =>
          // An empty string counts as absent and logs only at debug. Other values go to
          // parseStrict, which decides whether they are valid.
          agentProfile.get(ProfileKey).filter(_.nonEmpty) match {
            case None =>
              logger.debug(
                "No defaultAllowedRiskLevel in agent profile; leaving the default risk ceiling unset"
              )
              None
            case Some(value) =>
              RiskLevel.parseStrict(value) match {
                case Some(level) =>
                  logger.debug(
                    s"Resolved agent default risk level '{}' from agent profile",
                    level,
                  )
                  Some(level)
                case None =>
                  logger.debug(
                    "Invalid defaultAllowedRiskLevel value '{}' in agent profile; treating the default risk ceiling as unset",
                    value,
                  )
                  // Only the debug line carries the raw profile value. The warning reports the
                  // problem without it.
                  logger.warn(
                    "Invalid defaultAllowedRiskLevel in agent profile; treating the default risk ceiling as unset"
                  )
                  None
              }
          }
        case SessionManager.GetAgentProfileFailure(reason) =>
          logger.warn(
            s"Failed to retrieve agent profile for default risk level resolution: $reason"
          )
          None
      }
      .recover { e =>
        logger.debug(
          "Agent default risk level resolution failed; leaving the default risk ceiling unset: {}",
          e.getMessage,
        )
        logger.warn(
          "Agent default risk level resolution failed; leaving the default risk ceiling as unset"
        )
        None
      }

  /** Convenience overload that accepts an optional [[ActorRef]]. */
  def resolve(
    sessionManagerOpt: Option[ActorRef[SessionManager.Command]]
  )(implicit
    system: ActorSystem[?],
    context: ExecutionContext,
    timeout: Timeout
  ): Future[Option[RiskLevel]] =
    sessionManagerOpt match {
      case Some(ref) => resolve(ref)
      case None =>
        logger.debug("No session manager available for default risk level resolution; leaving the ceiling unset")
        Future.successful(None)
    }

  /** The agent default if set, otherwise the configured default. */
  def effectiveCeiling(agentDefault: Option[RiskLevel], configDefault: Option[RiskLevel]): Option[RiskLevel] =
    // The agent default wins outright, whether it is higher or lower. Some(a), Some(c) gives a;
    // None, Some(c) gives c; None, None stays unset.
    agentDefault.orElse(configDefault)
}
