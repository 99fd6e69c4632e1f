package hefty.core.instrument.plugin

import hefty.core.instrument.Platform

case class PlatformMismatch(pluginId: String, required: List[Platform], current: Platform) extends PluginLoadError:
  /**
   * required renders through List's toString, for example List(a, b).
   */
  def message = s"Plugin $pluginId requires platforms ${required} but current is $current"
