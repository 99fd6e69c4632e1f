package hefty.core.instrument.plugin

case class ProviderClassNotFound(className: String) extends PluginLoadError:
  /**
   * The message names only the class, without a plugin id or jar.
   */
  def message = s"Provider class not found: $className"
