package hefty.core.instrument.plugin

import java.nio.file.Path

case class ManifestNotFound(jarPath: Path) extends PluginLoadError:
  /**
   * The message embeds the jar path as rendered by Path's toString.
   */
  def message = s"Plugin manifest not found in $jarPath"
