package hefty.core.instrument.plugin

case class ProviderInstantiationError(className: String, error: String) extends PluginLoadError:
  /**
   * error is free text appended after the class name.
   */
  def message = s"Failed to instantiate provider $className: $error"
