/*
 * Stores one kind of knowledge record per SQLite table. The record is serialized to JSON without
 * its embedding, the embedding goes into its own BLOB column, and name and update time are copied
 * into columns for lookup and ordering. Subclasses supply accessors for id, name, update time and
 * embedding plus a way to put an embedding back, which reads use to reattach the BLOB after
 * decoding. Writes return Try so callers can chain them; reads return plain values and skip rows
 * whose JSON no longer decodes.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.{Decoder, Encoder}
import io.circe.parser.decode
import io.circe.syntax.*

import java.time.Instant
import scala.util.Try

/**
 * SQLite table of records kept as one JSON document per row, beside the columns the queries need
 * (id, name, updated_at) and the embedding as a float32 BLOB.
 */
abstract class KnowledgeRecordStore[T: Encoder: Decoder](pool: ConnectionPool, table: String)
  extends DatabaseAccess with LazyLogging:

  /**
   * Hooks each subclass implements; withEmbedding must return the record with exactly the given
   * embedding, since reads rely on it to restore the BLOB.
   */
  protected def idOf(t: T): String
  protected def nameOf(t: T): String
  protected def updatedAtOf(t: T): Instant
  protected def embeddingOf(t: T): Option[Vector[Float]]
  protected def withEmbedding(t: T, embedding: Option[Vector[Float]]): T

  override def getPool: ConnectionPool = pool

  /**
   * Both statements use IF NOT EXISTS, so this can run on every start without harm to existing
   * rows.
   */
  def createSchema(): Unit = runInConnection { conn =>
    val stmt = conn.createStatement()
    try
      stmt.execute(s"""CREATE TABLE IF NOT EXISTS $table (
          id TEXT PRIMARY KEY,
          name TEXT NOT NULL,
          data TEXT NOT NULL,
          embedding BLOB,
          updated_at TEXT NOT NULL
        )""")
      stmt.execute(s"CREATE INDEX IF NOT EXISTS idx_${table}_name ON $table(name COLLATE NOCASE)")
    finally stmt.close()
  }

  /** Inserts the record, or overwrites the row with its id (keeping the rowid other tables reference). */
  def save(t: T): Try[Unit] = Try(runInConnection { conn =>
    // ON CONFLICT DO UPDATE rewrites the existing row in place, so its rowid stays the same;
    // INSERT OR REPLACE would delete the row and insert a new one.
    val ps = conn.prepareStatement(
      s"""INSERT INTO $table (id, name, data, embedding, updated_at) VALUES (?, ?, ?, ?, ?)
          ON CONFLICT(id) DO UPDATE SET name = excluded.name, data = excluded.data,
          embedding = excluded.embedding, updated_at = excluded.updated_at""")
    try
      ps.setString(1, idOf(t))
      // The id takes position 1, so the record's columns are bound at 2 to 5.
      bindRecord(ps, t, 2)
      ps.executeUpdate()
    finally ps.close()
  })

  /** Success(false) when no row has the record's id. */
  def update(t: T): Try[Boolean] = Try(runInConnection { conn =>
    val ps = conn.prepareStatement(s"UPDATE $table SET name = ?, data = ?, embedding = ?, updated_at = ? WHERE id = ?")
    try
      // Here the record's columns take 1 to 4 and the id comes last at 5, matching the WHERE
      // clause.
      bindRecord(ps, t, 1)
      ps.setString(5, idOf(t))
      // No matching row gives Success(false), not a Failure.
      ps.executeUpdate() > 0
    finally ps.close()
  })

  def findById(id: String): Option[T] = query(s"SELECT data, embedding FROM $table WHERE id = ?", id).headOption

  /** Case-insensitive name match; the most recently updated record when several share the name. */
  def findByName(name: String): Option[T] =
    // Compares LOWER on both sides, so 'Scala' finds a row named 'scala'.
    query(s"SELECT data, embedding FROM $table WHERE LOWER(name) = LOWER(?) ORDER BY updated_at DESC LIMIT 1", name).headOption

  /**
   * Ordered by the name column as stored, without case folding.
   */
  def listAll(): List[T] = query(s"SELECT data, embedding FROM $table ORDER BY name")

  def delete(id: String): Try[Boolean] = Try(runInConnection { conn =>
    val ps = conn.prepareStatement(s"DELETE FROM $table WHERE id = ?")
    try
      ps.setString(1, id)
      ps.executeUpdate() > 0
    finally ps.close()
  })

  /**
   * Fills four consecutive parameters starting at `from`: name, JSON without the embedding key,
   * embedding bytes or SQL NULL, and the update time as Instant text. Example: from = 2 binds 2,
   * 3, 4 and 5.
   */
  private def bindRecord(ps: java.sql.PreparedStatement, t: T, from: Int): Unit =
    ps.setString(from, nameOf(t))
    // The embedding is removed from the JSON so it is kept once, in the BLOB column.
    ps.setString(from + 1, t.asJson.mapObject(_.remove("embedding")).noSpaces)
    embeddingOf(t) match
      case Some(e) => ps.setBytes(from + 2, embeddingToBytes(e))
      case None => ps.setNull(from + 2, java.sql.Types.BLOB)
    ps.setString(from + 3, updatedAtOf(t).toString)

  private def query(sql: String, params: String*): List[T] = runInConnection { conn =>
    val ps = conn.prepareStatement(sql)
    try
      // JDBC parameters are 1-based, hence i + 1.
      params.zipWithIndex.foreach((p, i) => ps.setString(i + 1, p))
      val rs = ps.executeQuery()
      try
        // Rows are read lazily; toList materializes them all before the result set is closed in
        // the finally block.
        Iterator.continually(rs).takeWhile(_.next()).flatMap { row =>
          // A NULL BLOB yields None, so a record saved without an embedding reads back without
          // one.
          val embedding = Option(row.getBytes("embedding")).map(bytesToEmbedding)
          decode[T](row.getString("data")) match
            case Right(t) => Some(withEmbedding(t, embedding))
            // An undecodable row is logged and left out instead of failing the whole query.
            case Left(e) =>
              logger.warn(s"Unreadable $table row skipped: ${e.getMessage}")
              None
        }.toList
      finally rs.close()
    finally ps.close()
  }

/** The `knowledge_entities` table that entity documents reference. */
class EntityStore(pool: ConnectionPool) extends KnowledgeRecordStore[Entity](pool, "knowledge_entities"):
  protected def idOf(e: Entity): String = e.id
  protected def nameOf(e: Entity): String = e.name
  protected def updatedAtOf(e: Entity): Instant = e.updatedAt
  protected def embeddingOf(e: Entity): Option[Vector[Float]] = e.embedding
  protected def withEmbedding(e: Entity, embedding: Option[Vector[Float]]): Entity = e.copy(embedding = embedding)

class AntipatternStore(pool: ConnectionPool) extends KnowledgeRecordStore[Antipattern](pool, "knowledge_antipatterns"):
  protected def idOf(a: Antipattern): String = a.id
  protected def nameOf(a: Antipattern): String = a.name
  protected def updatedAtOf(a: Antipattern): Instant = a.updatedAt
  protected def embeddingOf(a: Antipattern): Option[Vector[Float]] = a.embedding
  protected def withEmbedding(a: Antipattern, embedding: Option[Vector[Float]]): Antipattern = a.copy(embedding = embedding)
