package unnamed

/** The local model host's models: creating the manager and fetching what the configuration names. */
trait ModelModule:
  self: AppComponents =>

  def createModel(
    config: String,
    dataDir: String,
    defaultHfModel: String,
    factoryOverride: Option[(String, String, String) => ModelManager],
  ): ModelManager =
    factoryOverride.map(_(config, dataDir, defaultHfModel)).getOrElse(new ModelManager(config, dataDir, defaultHfModel))

  lazy val modelManager: Option[ModelManager] =
    Some(self.createModel(cfg.embedding.baseUrl, dataDir.toString, cfg.embedding.embeddingModel, None))

  def downloadModels(): Unit = modelManager.foreach(_.ensureModels())
