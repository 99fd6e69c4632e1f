package unnamed

/** Versions of the running core and of its HTTP API. */
object ApiVersions:
  val coreVersion: String = "0.36.2"
  val current: String = coreVersion
