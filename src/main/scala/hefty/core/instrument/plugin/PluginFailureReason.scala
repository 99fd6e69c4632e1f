/*
 * Turns a plugin load error into a small record, encodable as JSON, of why loading failed and
 * which versions were involved.
 */
package hefty.core.instrument.plugin

import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder

case class PluginFailureReason(
  kind: String,
  requiredVersion: Option[String],
  pluginAbiVersion: Option[String],
  runningCoreVersion: Option[String]
)

object PluginFailureReason:
  given Encoder[PluginFailureReason] = ConfiguredEncoder.derived[PluginFailureReason]

  /**
   * Only the two version errors carry versions. CoreAbiBelowMinimum reports the plugin ABI against
   * the minimum plus the passed-in currentVersion. VersionIncompatible reports the required and
   * current versions and the manifest's coreAbiVersion. Any other error gives kind "other" with
   * all three fields None.
   */
  def classify(err: PluginLoadError, manifest: PluginManifest, currentVersion: String): PluginFailureReason =
    err match
      case abi: CoreAbiBelowMinimum =>
        PluginFailureReason("pluginTooOldForCore",
          Some(abi.minimumAbiVersion), Some(abi.pluginAbiVersion), Some(currentVersion))
      case v: VersionIncompatible =>
        PluginFailureReason("coreTooOldForPlugin", Some(v.required), manifest.coreAbiVersion, Some(v.current))
      case _ =>
        PluginFailureReason("other", None, None, None)
