package unnamed

import scala.concurrent.{ExecutionContext, Future}

/** What callers ask of an embedding service: a vector for a text and the model that made it. */
trait EmbeddingProvider:
  def model: String
  def embedCached(text: String)(implicit ec: ExecutionContext): Future[Vector[Double]]

  /** The vector is computed from `text` alone; callers that want the title in it put it in the text. */
  def embed(text: String, title: Option[String] = None)(using ec: ExecutionContext): Future[Vector[Float]] =
    embedCached(text).map(_.map(_.toFloat))

  def embed(text: String, title: String)(using ec: ExecutionContext): Future[Vector[Float]] =
    embed(text, Some(title))

  def defaultModel: String = model

  def modelId(): String = model
