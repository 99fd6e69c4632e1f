package unnamed

import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.Future
import scala.jdk.CollectionConverters.*

/** The kinds of record held in the vector index. */
enum RecordKind:
  case Skill, Entity, EntityDocument, Antipattern

/**
 * In-memory vector index over the embeddings of knowledge records, searched by cosine similarity.
 * The store is the lasting copy; `LearningCoordinator.start` reloads the index from it.
 */
class VectorIndexer:
  import VectorIndexer.{Entry, Hit}

  private val entries = new ConcurrentHashMap[String, Entry]()

  /** Adds or replaces the vector of `id`. */
  def index(id: String, kind: RecordKind, vector: Vector[Float]): Future[Unit] =
    entries.put(id, Entry(kind, vector, VectorIndexer.norm(vector)))
    Future.unit

  /** Removes `id`; true when it was indexed. */
  def remove(id: String): Future[Boolean] =
    Future.successful(entries.remove(id) != null)

  /** The `limit` entries most similar to `vector` (of `kind` when given), best first. */
  def search(vector: Vector[Float], kind: Option[RecordKind], limit: Int): Future[List[Hit]] =
    val queryNorm = VectorIndexer.norm(vector)
    val hits = entries.asScala.iterator
      .filter((_, e) => kind.forall(_ == e.kind) && e.vector.size == vector.size)
      .map((id, e) => Hit(id, VectorIndexer.cosine(vector, queryNorm, e.vector, e.norm)))
      .toList
      .sortBy(-_.score)
      .take(limit)
    Future.successful(hits)

object VectorIndexer:
  final case class Hit(id: String, score: Float)
  private final case class Entry(kind: RecordKind, vector: Vector[Float], norm: Double)

  private def norm(v: Vector[Float]): Double = math.sqrt(v.foldLeft(0.0)((acc, x) => acc + x * x))

  /** Cosine similarity; 0 when either vector is all zeros. */
  private def cosine(a: Vector[Float], aNorm: Double, b: Vector[Float], bNorm: Double): Float =
    if aNorm == 0 || bNorm == 0 then 0f
    else
      var dot = 0.0
      var i = 0
      while i < a.size do
        dot += a(i) * b(i)
        i += 1
      (dot / (aNorm * bNorm)).toFloat
