package hefty.core.instrument.plugin

import java.nio.file.Path

case class ManifestParseError(jarPath: Path, error: String) extends PluginLoadError:
  /**
   * The parser's error text is appended verbatim after the jar path.
   */
  def message = s"Failed to parse manifest in $jarPath: $error"
