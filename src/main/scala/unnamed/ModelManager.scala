package unnamed

/** The local model host's models (filled in by the models part). */
class ModelManager(val hostUrl: String, val dataDir: String, val defaultModel: String):
  def ensureModels(): Unit = ()
