package hefty.core.instrument

import hefty.core.cognition.CognitionProvider

import java.nio.file.Path

import unnamed.{
  KnowledgeRetriever,
  ClockInstrument,
  CognitionInstrumentFactory,
  CognitionProviderInstruments,
  EmbeddingService,
  EmptyInstrumentSet,
  HealthInstrument,
  InstrumentManagerBridge,
  KnowledgeStore,
  LoggingInstrument,
  MetricsInstrument,
  NoOpInstrument,
  ProviderInstrumentFactory,
  SourceInstrumentFactory,
  ConversationStore,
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
 * - '''Source instruments''': included when `sourceLoaderOption` is defined
 * - '''Provider instruments''': included when `cognitionProvider`,
 *   `knowledgeStore`, `configOption` and `vectorIndexer` are all defined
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
   * @param sourceLoaderOption Optional source loader for the source instruments
   * @param configOption Optional configuration
   * @param knowledgeStore Optional knowledge store for the provider instruments
   * @param vectorIndexer Optional vector indexer for the provider instruments
   * @param argsOption Optional arguments passed to the provider instruments
   * @param path Optional [[Path]] passed to the provider instruments
   * @param limit Passed to the provider instruments (default: 3)
   * @param window Passed to the provider instruments (default: 3)
   * @param instrumentManager Optional [[InstrumentManager]] for self-reference
   * @return List of available [[Instrument]] instances
   */
  def all(
    cognitionProvider: Option[CognitionProvider] = None,
    sourceLoaderOption: Option[ConversationStore] = None,
    configOption: Option[EmbeddingService] = None,
    knowledgeStore: Option[KnowledgeStore] = None,
    vectorIndexer: Option[VectorIndexer] = None,
    argsOption: Option[KnowledgeRetriever] = None,
    path: Option[Path] = None,
    limit: Int = 3,
    window: Int = 3,
    instrumentManager: Option[InstrumentManager] = None
  ): List[Instrument] = {

    // The Option is passed on without being unwrapped, so unlike the other groups this one is not
    // gated here; what it yields without a provider is up to the factory.
    val cognitionInstruments: List[Instrument] =
      CognitionInstrumentFactory.instruments(cognitionProvider)

    // Only the loader gates this group; configOption may be None and is forwarded as it is.
    val sourceInstruments: List[Instrument] =
      sourceLoaderOption
        .map(sl => SourceInstrumentFactory.instruments(sl, configOption))
        .getOrElse(List.empty)

    // Each toList is empty for None, so one missing dependency makes the whole comprehension yield
    // Nil; path and argsOption are passed on as Options and do not gate it.
    val providerInstruments: List[Instrument] =
      for {
        cp <- cognitionProvider.toList
        ks <- knowledgeStore.toList
        cfg <- configOption.toList
        vi <- vectorIndexer.toList
        instrument <- ProviderInstrumentFactory.instruments(cp, ks, cfg, vi, path, limit, window, argsOption)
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
