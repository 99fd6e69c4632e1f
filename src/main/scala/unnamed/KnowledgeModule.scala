package unnamed

import org.apache.pekko.actor.typed.ActorRef

/** The parts of the knowledge base that search needs: the vector index and the retriever over it. */
final case class KnowledgeComponents(indexer: VectorIndexer, retriever: KnowledgeRetriever)

/** The knowledge base: its SQLite store, embeddings, search, the resolver actor and the learning coordinator. */
trait KnowledgeModule:
  self: AppComponents =>

  private def embeddingServiceFor(config: ServerConfig): EmbeddingService =
    new HttpEmbeddingService(config.embedding, dynamicHttpClient)(using system)

  lazy val swappableEmbeddingService: SwappableEmbeddingService = new SwappableEmbeddingService(embeddingServiceFor(cfg))

  lazy val knowledgeStore: KnowledgeStore =
    KnowledgeStore.createSchema(databasePool)
    new KnowledgeStore(databasePool)

  lazy val knowledgeComponents: KnowledgeComponents =
    val indexer = new VectorIndexer
    KnowledgeComponents(indexer, new KnowledgeRetriever(knowledgeStore, indexer, swappableEmbeddingService))

  lazy val knowledgeManager: ActorRef[KnowledgeResolver.Command] =
    system.systemActorOf(
      KnowledgeResolver(knowledgeStore, knowledgeComponents.indexer, swappableEmbeddingService), "knowledge-manager")

  def startKnowledge(): Unit = LearningCoordinator.start(knowledgeStore, knowledgeComponents.indexer)

  def isKnowledgeReady: Boolean = LearningCoordinator.isRunning

  def reconfigureKnowledge(newConfig: ServerConfig): Unit =
    swappableEmbeddingService.swap(embeddingServiceFor(newConfig))
