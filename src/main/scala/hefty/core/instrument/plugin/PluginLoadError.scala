package hefty.core.instrument.plugin

/**
 * Only CoreAbiBelowMinimum and VersionIncompatible get a specific kind in
 * PluginFailureReason.classify.
 */
sealed trait PluginLoadError:
  def message: String
