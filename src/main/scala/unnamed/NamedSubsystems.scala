package unnamed

import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.actor.typed.scaladsl.Behaviors

// Subsystems the program names but gives no behaviour here: channel bridges, initiatives,
// platform sync, personas, MCP clients and OAuth token exchange. They hold the types the wiring
// uses and nothing more.

/** What the bridge manager hears: bridge control and finished activities. */
trait ActivityEvent

object BridgeManager:
  type Command = ActivityEvent

  def apply(): Behavior[Command] = Behaviors.ignore

object OrchestratorSignals:
  trait Command

  def apply(): Behavior[Command] = Behaviors.ignore

object PlatformSyncActor:
  trait PlatformEvent

  def apply(): Behavior[PlatformEvent] = Behaviors.ignore

/** Account details the platform reports for this installation. */
final case class AccountInfo(accountId: String, email: Option[String])

final class PersonaStore

trait McpClient

final case class McpConfigOverride(endpoint: Option[String] = None)

trait OAuthTokenExchanger

object OAuthTokenExchangerFactory:
  def create(): OAuthTokenExchanger = new OAuthTokenExchanger {}
