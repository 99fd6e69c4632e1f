/*
 * Generates text embeddings through a subclass-supplied batch call, adding a per-instance cache
 * and delayed retries. embedCached checks the Caffeine cache first, which is bounded in size and
 * expires entries after a period without access. On a miss it sends a one-element batch through
 * embedBatchWithRetry. On each failure, that method schedules the next attempt on a single daemon
 * scheduler thread instead of blocking, and completes a promise with that attempt's outcome. Only
 * non-empty results are cached.
 */
package unnamed

import com.github.benmanes.caffeine.cache.Caffeine
import com.typesafe.scalalogging.LazyLogging
import scala.concurrent.{ExecutionContext, Future, Promise}
import java.util.concurrent.{Executors, TimeUnit}

abstract class EmbeddingService(val model: String, val config: EmbeddingConfig, dimension: Option[Int]) extends LazyLogging with EmbeddingProvider {

  private val embeddingCache = Caffeine.newBuilder()
    .maximumSize(config.cacheMaxSize.toLong)
    .expireAfterAccess(config.cacheExpireMinutes.toLong, TimeUnit.MINUTES)
    .recordStats()
    .build[String, Vector[Double]]()

  val modelName: String = model
  val isRealModel: Boolean = true
  /**
   * Uses the given dimension when present, otherwise an estimate derived from the model name.
   */
  val embeddingDimension: Int = dimension.getOrElse(DimensionEstimator.estimate(model))

  // Scheduler for retry delays
  private val retryScheduler = Executors.newSingleThreadScheduledExecutor((r: Runnable) => {
    val t = new Thread(r, "embedding-retry-scheduler")
    t.setDaemon(true)
    t
  })

  protected def embedBatch(texts: List[String])(implicit ec: ExecutionContext): Future[List[Vector[Double]]]

  private def embedBatchWithRetry(texts: List[String], retriesLeft: Int)(implicit ec: ExecutionContext): Future[List[Vector[Double]]] =
    embedBatch(texts).recoverWith {
      case ex if retriesLeft > 0 =>
        // The delay grows linearly with the attempt number: with maxRetries 3 and retryDelayMs
        // 500, the waits are 500, 1000 and 1500 ms.
        val delayMs = (config.maxRetries - retriesLeft + 1) * config.retryDelayMs
        logger.warn(s"Embedding generation failed, retrying in ${delayMs}ms (${retriesLeft - 1} retries left): ${ex.getMessage}")

        // Run the next attempt on the scheduler once the delay has passed
        val promise = Promise[List[Vector[Double]]]()
        retryScheduler.schedule(
          new PromiseCompletionTask(promise, () => embedBatchWithRetry(texts, retriesLeft - 1)),
          delayMs.toLong,
          TimeUnit.MILLISECONDS
        )
        promise.future

      // Reached once retriesLeft is zero; the original cause is kept inside the wrapping
      // exception.
      case ex =>
        logger.warn(s"Embedding generation failed after ${config.maxRetries} retries: ${ex.getMessage}")
        Future.failed(new EmbeddingGenerationException(s"Failed to generate embeddings after ${config.maxRetries} retries: ${ex.getMessage}", ex))
    }

  def embedCached(text: String)(implicit ec: ExecutionContext): Future[Vector[Double]] =
    Option(embeddingCache.getIfPresent(text)) match
      case Some(cached) =>
        logger.debug(s"Embedding cache hit (length=${text.length})")
        Future.successful(cached)
      case None =>
        embedBatchWithRetry(List(text), config.maxRetries).map { embeddings =>
          embeddings.headOption match
            case Some(embedding) if embedding.nonEmpty =>
              embeddingCache.put(text, embedding)
              embedding
            // An empty or missing result is returned as an empty vector and not cached, so the
            // next call for this text asks the backend again.
            case _ =>
              Vector.empty
        }
}
