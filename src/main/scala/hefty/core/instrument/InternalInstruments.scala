package hefty.core.instrument

import hefty.core.cognition.CognitionProvider

import java.nio.file.Path

import unnamed.{
  ClockInstrument,
  CognitionInstrumentFactory,
  CognitionProviderInstruments,
  ConversationStore,
  EmbeddingService,
  EmptyInstrumentSet,
  HealthInstrument,
  InstrumentManagerBridge,
  KnowledgeRetriever,
  KnowledgeStore,
  LoggingInstrument,
  MetricsInstrument,
  NoOpInstrument,
  ProviderInstrumentFactory,
  SourceInstrumentFactory,
  VectorIndexer
}

/**
 * Aggregates all internal instruments into a single list.
 *
 * ==Conditional Inclusion==
 *
 * Instruments are included conditionally based on the supplied options:
 *
 * - '''Cognition instruments''': built from `cognitionProvider` by [[CognitionInstrumentFactory]]
 * - '''Source instruments''': included when `conversationStore` is defined
 * - '''Provider instruments''': included when `cognitionProvider`,
 *   `knowledgeStore`, `embeddingService` and `vectorIndexer` are all defined
 * - '''Cognition Provider instruments''': included when `cognitionProvider` is defined
 * - '''Manager instrument''': included when `instrumentManager` is defined
 * - '''NoOp and Empty''': always included
 * - '''Default instruments''': always included
 *
 * @see [[Instrument]] for the trait that all instruments implement
 */
object InternalInstruments {

  /**
   * Returns all available internal instruments with conditional inclusion.
   *
   * @param cognitionProvider Optional [[CognitionProvider]]
   * @param conversationStore Optional conversation store for the source instruments
   * @param embeddingService Optional embedding service
   * @param knowledgeStore Optional knowledge store for the provider instruments
   * @param vectorIndexer Optional vector indexer for the provider instruments
   * @param knowledgeRetriever Optional knowledge retriever passed to the provider instruments
   * @param dataDir Optional data directory passed to the provider instruments
   * @param maxSkills Passed to the provider instruments (default: 3)
   * @param maxAntipatterns Passed to the provider instruments (default: 3)
   * @param instrumentManager Optional [[InstrumentManager]] for self-reference
   * @return List of available [[Instrument]] instances
   */
  def all(
    cognitionProvider: Option[CognitionProvider] = None,
    conversationStore: Option[ConversationStore] = None,
    embeddingService: Option[EmbeddingService] = None,
    knowledgeStore: Option[KnowledgeStore] = None,
    vectorIndexer: Option[VectorIndexer] = None,
    knowledgeRetriever: Option[KnowledgeRetriever] = None,
    dataDir: Option[Path] = None,
    maxSkills: Int = 3,
    maxAntipatterns: Int = 3,
    instrumentManager: Option[InstrumentManager] = None
  ): List[Instrument] = {

    // The Option is passed on without being unwrapped, so unlike the other groups this one is not
    // gated here; what it yields without a provider is up to the factory.
    val cognitionInstruments: List[Instrument] =
      CognitionInstrumentFactory.instruments(cognitionProvider)

    // Only the store gates this group; embeddingService may be None and is forwarded as it is.
    val sourceInstruments: List[Instrument] =
      conversationStore
        .map(store => SourceInstrumentFactory.instruments(store, embeddingService))
        .getOrElse(List.empty)

    // Each toList is empty for None, so one missing dependency makes the whole comprehension yield
    // Nil; dataDir and knowledgeRetriever are passed on as Options and do not gate it.
    val providerInstruments: List[Instrument] =
      for {
        cp <- cognitionProvider.toList
        ks <- knowledgeStore.toList
        es <- embeddingService.toList
        vi <- vectorIndexer.toList
        instrument <- ProviderInstrumentFactory.instruments(cp, ks, es, vi, dataDir, maxSkills, maxAntipatterns, knowledgeRetriever)
      } yield instrument

    val cognitionProviderInstruments: List[Instrument] =
      cognitionProvider
        .map(cp => CognitionProviderInstruments.instruments(cp))
        .getOrElse(List.empty)

    // NoOp and Empty instruments are created anew on every call, whatever options are given.
    val noOpInstruments: List[Instrument] = List(new NoOpInstrument())

    val emptyInstruments: List[Instrument] = List(new EmptyInstrumentSet())

    val managerInstruments: List[Instrument] =
      instrumentManager
        .map(im => List(new InstrumentManagerBridge(im)))
        .getOrElse(List.empty)

    val defaultInstruments: List[Instrument] = List(
      HealthInstrument,
      LoggingInstrument,
      ClockInstrument,
      MetricsInstrument
    )

    // The concatenation order fixes the order of the returned list, and nothing removes
    // duplicates, so an instrument produced by two groups appears twice.
    cognitionInstruments ++
      sourceInstruments ++
      providerInstruments ++
      cognitionProviderInstruments ++
      noOpInstruments ++
      emptyInstruments ++
      managerInstruments ++
      defaultInstruments
  }
}
