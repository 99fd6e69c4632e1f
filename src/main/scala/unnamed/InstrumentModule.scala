package unnamed

import hefty.core.instrument.{InstrumentManager, InstrumentMgmtError, InstrumentResult}
import hefty.core.instrument.security.SecurityPolicy
import unnamed.InstrumentRequests.RunInstrumentRequest

import scala.concurrent.{ExecutionContext, Future}

/** Runs one instrument request through the instrument pipeline. */
type InstrumentExecutor = RunInstrumentRequest => Future[Either[InstrumentMgmtError, InstrumentResult]]

/** The instruments: the manager with its registry, catalog and invoke pipeline. */
trait InstrumentModule:
  self: AppComponents =>

  lazy val instrumentManager: InstrumentManager =
    new InstrumentManager(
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

  def runInstrument(request: RunInstrumentRequest, ec: ExecutionContext): Future[Either[InstrumentMgmtError, InstrumentResult]] =
    instrumentManager.runInstrument(request, ec)
