package hefty.core.instrument.plugin

/**
 * Passed to InstrumentProvider.initialize; bundles the plugin's id, data directory, config, logger
 * and core requests.
 */
trait PluginContext:
  def pluginId: String
  def dataDir: java.nio.file.Path
  def config: Map[String, String]
  def heftyVersion: String
  def logger: org.slf4j.Logger
  /**
   * Requests a cognition (text completion) result from the core.
   */
  def requestCognition(prompt: String, maxTokens: Int): scala.concurrent.Future[String]
  /**
   * Requests an embedding vector from the core.
   */
  def requestEmbedding(text: String): scala.concurrent.Future[Array[Float]]
  def availableForPlans: Option[List[String]]
