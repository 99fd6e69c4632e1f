package hefty.core.instrument.plugin

// A plugin compiled against a core line below the minimum ABI the running core supports.
case class CoreAbiBelowMinimum(pluginId: String, pluginAbiVersion: String, minimumAbiVersion: String, runningCoreVersion: String) extends PluginLoadError:
  /**
   * Classified as pluginTooOldForCore; the message asks for a plugin upgrade, not a core upgrade.
   */
  def message = s"Plugin $pluginId was compiled for core line $pluginAbiVersion, which is below the minimum supported ABI $minimumAbiVersion — the running Hefty version is $runningCoreVersion; upgrade the plugin"
