package hefty.core.instrument.plugin

case class InitializationFailed(pluginId: String, error: String) extends PluginLoadError:
  /**
   * error is free text embedded after the plugin id.
   */
  def message = s"Plugin $pluginId initialization failed: $error"
