/*
 * Applies the same swap pattern to embeddings. The superclass is built once from the initial
 * service's model, config and dimension, so those stay fixed after a swap, while defaultModel and
 * modelId follow the current service.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}

/** An EmbeddingService that forwards to the service currently set; `swap` replaces it at run time. */
final class SwappableEmbeddingService(initial: EmbeddingService)
  extends EmbeddingService(initial.model, initial.config, Some(initial.embeddingDimension)):
  private val ref = new AtomicReference[EmbeddingService](initial)

  def current: EmbeddingService = ref.get

  def swap(next: EmbeddingService): Unit = ref.set(next)

  /**
   * Batches are embedded one text at a time through the current service's cache.
   */
  override protected def embedBatch(texts: List[String])(implicit ec: ExecutionContext): Future[List[Vector[Double]]] =
    Future.traverse(texts)(text => ref.get.embedCached(text))

  override def embed(text: String, title: Option[String])(using ec: ExecutionContext): Future[Vector[Float]] =
    ref.get.embed(text, title)

  override def defaultModel: String = ref.get.defaultModel

  override def modelId(): String = ref.get.modelId()
