package unnamed

import com.typesafe.config.{Config, ConfigUtil}
import com.typesafe.scalalogging.Logger
import hefty.core.instrument.{InstrumentManager, InstrumentMgmtError, InstrumentResult}
import hefty.core.instrument.plugin.PluginManager
import hefty.core.instrument.security.SecurityPolicy
import unnamed.InstrumentRequests.RunInstrumentRequest

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** Runs one instrument request through the instrument pipeline. */
type InstrumentExecutor = RunInstrumentRequest => Future[Either[InstrumentMgmtError, InstrumentResult]]

/** The instruments: the manager with its registry, catalog and invoke pipeline. */
trait InstrumentModule:
  self: AppComponents =>

  lazy val instrumentManager: InstrumentManager =
    val manager = new InstrumentManager(
      mergedTypesafeConfig,
      cognitionProvider = Some(swappableCognitionProvider),
      conversationStore = Some(conversationStore),
      embeddingService = Some(swappableEmbeddingService),
      knowledgeStore = Some(knowledgeStore),
      vectorIndexer = Some(knowledgeComponents.indexer),
      knowledgeRetriever = Some(knowledgeComponents.retriever),
      dataDir = Some(dataDir),
      securityPolicy = Option.when(mergedTypesafeConfig.getBoolean("hefty.instruments.security.enabled"))(SecurityPolicy.default),
      sessionManager = Some(sessionManager)
    )(using system)
    joinPlugins(manager)
    manager

  /** The plugin manager on <data dir>/plugins, built with the hefty.plugins.<id>.<key> settings and
   *  loaded here: each plugin's instruments are (re-)registered in the instrument manager whenever
   *  the plugin loads or rebuilds them, and the instrument manager's shutdown stops it. */
  private def joinPlugins(manager: InstrumentManager): Unit =
    val plugins = new PluginManager(dataDir.resolve("plugins"), Some(swappableCognitionProvider),
      Some(swappableEmbeddingService), pluginSettings(mergedTypesafeConfig))(using execCtx)
    plugins.setInstrumentsRebuiltListener { pluginId =>
      plugins.getPlugin(pluginId) match
        case Some(info) =>
          manager.registerPluginInstruments(pluginId, plugins.getInstruments(pluginId), info.manifest.availableForPlans)
            .left.foreach(e => Logger[InstrumentModule].warn(s"Plugin $pluginId instruments not registered: ${e.message}"))
        case None => manager.unregisterPluginInstruments(pluginId)
    }
    manager.joinPluginManager(plugins)
    manager.onShutdown("plugins")(() => plugins.shutdown())
    plugins.initialize()

  /** hefty.plugins.<id>.<key> = value, as each plugin's config. */
  private def pluginSettings(config: Config): Map[String, Map[String, String]] =
    if !config.hasPath("hefty.plugins") then Map.empty
    else
      val all = config.getConfig("hefty.plugins")
      all.root.keySet.asScala.toList.flatMap { id =>
        Try(all.getConfig(ConfigUtil.joinPath(id))).toOption
          .map(c => id -> c.entrySet.asScala.map(e => e.getKey -> e.getValue.unwrapped.toString).toMap)
      }.toMap

  def runInstrument(request: RunInstrumentRequest, ec: ExecutionContext): Future[Either[InstrumentMgmtError, InstrumentResult]] =
    instrumentManager.runInstrument(request, ec)
