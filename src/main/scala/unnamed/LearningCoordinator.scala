package unnamed

import com.typesafe.scalalogging.LazyLogging

/**
 * Start and stop of knowledge learning. `start` fills the in-memory vector index from the
 * embeddings in the store, so deduplication and vector search see what earlier runs learned.
 */
object LearningCoordinator extends LazyLogging:

  @volatile private var running = false

  def start(store: KnowledgeStore, indexer: VectorIndexer): Unit = synchronized {
    val vectors = store.storedVectors()
    vectors.foreach((id, kind, vector) => indexer.index(id, kind, vector))
    running = true
    logger.info("Knowledge learning started; {} vector(s) indexed", vectors.size)
  }

  def isRunning: Boolean = running

  def shutdown(): Unit = synchronized {
    if running then logger.info("Knowledge learning stopped")
    running = false
  }
