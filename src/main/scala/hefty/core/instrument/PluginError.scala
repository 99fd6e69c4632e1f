package hefty.core.instrument

/** Plugin failure. */
case class PluginError(pluginId: String, message: String) extends InstrumentMgmtError
