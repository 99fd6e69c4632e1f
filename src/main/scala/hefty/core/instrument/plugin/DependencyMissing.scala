package hefty.core.instrument.plugin

case class DependencyMissing(pluginId: String, missingDep: String) extends PluginLoadError:
  /**
   * Reports a single missing dependency id, described as not loaded.
   */
  def message = s"Plugin $pluginId requires dependency $missingDep which is not loaded"
