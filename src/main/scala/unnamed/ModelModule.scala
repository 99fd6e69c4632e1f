package unnamed

/** The local model host's models: creating the manager and fetching what the configuration names. */
trait ModelModule:
  self: AppComponents =>

  def createModel(
    hostUrl: String,
    dataDir: String,
    defaultModel: String,
    factoryOverride: Option[(String, String, String) => ModelManager],
  ): ModelManager =
    factoryOverride.map(_(hostUrl, dataDir, defaultModel)).getOrElse(new ModelManager(hostUrl, dataDir, defaultModel))

  /** The host of the first configured model that lives on a local host; None when every provider is remote. */
  lazy val modelManager: Option[ModelManager] =
    ModelModule.localModels(cfg).headOption.map((host, model) => self.createModel(host, dataDir.toString, model, None))

  /** Starts pulling the models the configuration in force puts on the manager's host that it lacks. */
  def downloadModels(): Unit = modelManager.foreach { manager =>
    manager.ensureModels(ModelModule.localModels(CognitionProviders.inForce(cfg, swappableCognitionProvider))
      .collect { case (host, model) if host == manager.hostUrl => model })
  }

object ModelModule:
  /** (host, model) for the text model of an Ollama cognition provider and the embedding model Ollama serves. */
  def localModels(config: ServerConfig): List[(String, String)] =
    val e = config.cognition.effective
    (Option.when(e.backend == "ollama")(e.baseUrl -> e.textModel) ++
      Option.when(config.embedding.backend == "ollama")(config.embedding.baseUrl -> config.embedding.embeddingModel))
      .toList.map((host, model) => host.stripSuffix("/") -> model).filter(_._2.nonEmpty)
