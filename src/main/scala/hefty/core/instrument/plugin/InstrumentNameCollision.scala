package hefty.core.instrument.plugin

case class InstrumentNameCollision(pluginId: String, instrumentName: String, existingOwner: String) extends PluginLoadError:
  /**
   * instrumentName is single-quoted in the message; existingOwner is inserted bare.
   */
  def message = s"Plugin $pluginId instrument '$instrumentName' conflicts with $existingOwner"
