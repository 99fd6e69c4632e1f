package unnamed

import com.typesafe.config.Config
import org.apache.pekko.actor.typed.ActorSystem

import java.nio.file.Path
import scala.concurrent.ExecutionContext

/** The values AppComponents supplies to every module, and the step that joins the modules. */
trait BaseModule:
  def cfg: ServerConfig
  def dataDir: Path
  def mergedTypesafeConfig: Config
  def sseEventBus: SseEventBus
  def licenseTrustAnchor: LicenseTrustAnchor
  def system: ActorSystem[Nothing]
  def execCtx: ExecutionContext

  /** Hands each module what it takes from the others, once all of them exist. */
  def wireModules(): Unit = ()
