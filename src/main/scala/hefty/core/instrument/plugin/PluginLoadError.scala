/*
 * Closed set of reasons a plugin can fail to load. Each case class builds a readable sentence from
 * its fields in message. Because the trait is sealed, a match over it, such as
 * PluginFailureReason.classify, can see every case. Manifest and provider errors name a jar path
 * or class name instead of a plugin id.
 */
package hefty.core.instrument.plugin

import hefty.core.instrument.Platform
import java.nio.file.Path

sealed trait PluginLoadError:
  def message: String

// A plugin compiled against a core line below the minimum ABI the running core supports.
case class CoreAbiBelowMinimum(pluginId: String, pluginAbiVersion: String, minimumAbiVersion: String, runningCoreVersion: String) extends PluginLoadError:
  def message = s"Plugin $pluginId was compiled for core line $pluginAbiVersion, which is below the minimum supported ABI $minimumAbiVersion — the running Hefty version is $runningCoreVersion; upgrade the plugin"

case class DependencyMissing(pluginId: String, missingDep: String) extends PluginLoadError:
  def message = s"Plugin $pluginId requires dependency $missingDep which is not loaded"

case class InitializationFailed(pluginId: String, error: String) extends PluginLoadError:
  def message = s"Plugin $pluginId initialization failed: $error"

case class InstrumentNameCollision(pluginId: String, instrumentName: String, existingOwner: String) extends PluginLoadError:
  def message = s"Plugin $pluginId instrument '$instrumentName' conflicts with $existingOwner"

case class ManifestNotFound(jarPath: Path) extends PluginLoadError:
  def message = s"Plugin manifest not found in $jarPath"

case class ManifestParseError(jarPath: Path, error: String) extends PluginLoadError:
  def message = s"Failed to parse manifest in $jarPath: $error"

case class PlatformMismatch(pluginId: String, required: List[Platform], current: Platform) extends PluginLoadError:
  def message = s"Plugin $pluginId requires platforms ${required} but current is $current"

case class ProviderClassNotFound(className: String) extends PluginLoadError:
  def message = s"Provider class not found: $className"

case class ProviderInstantiationError(className: String, error: String) extends PluginLoadError:
  def message = s"Failed to instantiate provider $className: $error"

/**
 * required is a lower bound: the message reads as requiring at least required, meaning the running
 * core is older than the plugin needs.
 */
case class VersionIncompatible(pluginId: String, required: String, current: String) extends PluginLoadError:
  def message = s"Plugin $pluginId requires Hefty >= $required but current is $current"
