package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.Instrument

import java.nio.file.Path

/** The knowledge instrument, built from the provider, the knowledge store and the indexer. */
object ProviderInstrumentFactory:
  def instruments(
    cognitionProvider: CognitionProvider,
    knowledgeStore: KnowledgeStore,
    embeddingService: EmbeddingService,
    indexer: VectorIndexer,
    dataDir: Option[Path],
    maxSkills: Int,
    maxAntipatterns: Int,
    retriever: Option[KnowledgeRetriever]
  ): List[Instrument] =
    List(new KnowledgeInstrument(cognitionProvider, knowledgeStore, embeddingService, indexer, dataDir,
      maxSkills, maxAntipatterns, retriever))
