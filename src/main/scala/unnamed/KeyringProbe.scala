package unnamed

import com.typesafe.config.Config

import scala.util.Try

/**
 * Reads the `hefty.secrets.keyring.probe-at-startup` flag. A missing or
 * unreadable setting counts as disabled.
 */
object KeyringProbe:

  val ProbeAtStartupPath: String = "hefty.secrets.keyring.probe-at-startup"

  def isProbeAtStartupEnabled(config: Config): Boolean =
    // An explicit null passes hasPathOrNull but makes getBoolean throw, so Try maps it, like a
    // non-boolean value, to false.
    Try(config.hasPathOrNull(ProbeAtStartupPath) && config.getBoolean(ProbeAtStartupPath)).getOrElse(false)
