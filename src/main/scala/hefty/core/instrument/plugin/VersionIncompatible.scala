package hefty.core.instrument.plugin

case class VersionIncompatible(pluginId: String, required: String, current: String) extends PluginLoadError:
  /**
   * required is a minimum, read as "Hefty >= required"; classify reports it as
   * coreTooOldForPlugin.
   */
  def message = s"Plugin $pluginId requires Hefty >= $required but current is $current"
