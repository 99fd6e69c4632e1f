/*
 * Holds two plain records: one bundles the session, notification, configuration, account and role
 * state passed along together, and the other collects executed, failed and discarded actions with
 * their usage.
 */
package unnamed

import org.apache.pekko
import pekko.actor.typed.ActorRef
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

import hefty.core.instrument.RiskLevel

object ExecutionTypes {
  /**
   * Account info and certificate level sit in AtomicReference holders, so they can be swapped in
   * place while every copy of this case class shares the same holder.
   */
  case class ExecutionEnv(
    sessionId: String,
    notifyRef: ActorRef[ActivityMessage],
    executionConfig: ExecutionConfig,
    signalManager: SignalManager,
    resultStore: Option[ActionResults],
    autonomous: Boolean,
    loopNumber: Int,
    publicKey: Option[String],
    dataDir: Option[Path],
    localApiBaseUrl: Option[String],
    userAgent: Option[String],
    conversationDirPath: Option[String],
    accountInfoRef: AtomicReference[Option[AccountInfo]],
    agentLanguage: Option[String],
    personaAllowedRiskLevel: Option[RiskLevel],
    userRoles: Set[UserRole],
    customRoleConfig: Option[CustomRoleConfig],
    certificateLevelRef: AtomicReference[Option[CertificateLevel]]
  )

  /**
   * At most one failed action is kept, as an Option beside the executed list.
   */
  final case class ExecutionResult(executed: List[ExecutedAction], failed: Option[ExecutedAction], discarded: List[PlannedAction], activityActionOffset: Int, executionUsage: ExecutionUsage)
  object ExecutionResult {
    /**
     * Being a def, each call evaluates ExecutionUsage.empty afresh rather than caching it in the
     * companion.
     */
    def defaultExecutionUsage: ExecutionUsage = ExecutionUsage.empty
  }
}
