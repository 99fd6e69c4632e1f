/*
 * Persists documents attached to knowledge entities in a SQLite table, with an FTS5 index over
 * title, summary and instrument. createSchema has to run before the other calls, because every
 * query assumes the table and its late-added conversation column exist. Saves and removals
 * maintain the index by hand: they clear a document's index entry before its row changes, and
 * saves rewrite the entry afterwards. During a save, index errors are only logged. Reads turn rows
 * back into EntityDocument values through readDocument, and searchDocuments ranks matching ids
 * with bm25 over the FTS table.
 */
package unnamed

import java.sql.SQLException
import java.time.Instant

import com.typesafe.scalalogging.LazyLogging
import unnamed.DocumentSqlHelpers.{deleteRowById => deleteFtsEntry, replaceRowById => syncFtsEntry, executeIgnoringDuplicateColumn => tryExecute}

import scala.util.Try

class EntityDocumentStore(pool: ConnectionPool) extends LazyLogging with DatabaseAccess {

  override def getPool: ConnectionPool = pool

  /**
   * Built to be rerun: the table and indexes use IF NOT EXISTS, the column ALTER goes through
   * tryExecute instead of a plain execute, and FTS errors are caught.
   */
  def createSchema(): Unit = runInConnection { connection =>
    val statement = connection.createStatement()
    // Closed on every path, also when a creation step throws.
    try {
      // The cascade deletes a document row when its knowledge_entities row is deleted, but only
      // when SQLite foreign key enforcement is on for the connection.
      statement.execute("""
          CREATE TABLE IF NOT EXISTS entity_documents (
            id TEXT PRIMARY KEY,
            entity_id TEXT NOT NULL,
            title TEXT NOT NULL,
            summary TEXT NOT NULL,
            content TEXT,
            size_bytes INTEGER NOT NULL,
            content_type TEXT NOT NULL,
            instrument TEXT NOT NULL,
            source_activity_id TEXT NOT NULL,
            source_action_index INTEGER NOT NULL,
            embedding BLOB,
            embedding_model TEXT,
            created_at TEXT NOT NULL,
            FOREIGN KEY (entity_id) REFERENCES knowledge_entities(id) ON DELETE CASCADE
          )
        """)

      statement.execute("CREATE INDEX IF NOT EXISTS idx_entity_docs_entity ON entity_documents(entity_id)")
      statement.execute("CREATE INDEX IF NOT EXISTS idx_entity_docs_activity ON entity_documents(source_activity_id)")

      // The CREATE statement lacks source_conversation_id, so this ALTER is the only thing that
      // adds it; saveDocument and readDocument both need the column.
      tryExecute(statement, "ALTER TABLE entity_documents ADD COLUMN source_conversation_id TEXT")

      // Swallowing this error keeps the base table usable without FTS5; searches then return empty
      // lists, and saves just log their index errors.
      try {
        // With external content, the FTS table keeps only the index and reads column values from
        // entity_documents by rowid, so nothing updates it unless this class does.
        statement.execute("""
            CREATE VIRTUAL TABLE IF NOT EXISTS entity_docs_fts USING fts5(
              title, summary, instrument,
              content='entity_documents', content_rowid='rowid'
            )
          """)
      } catch {
        case e: SQLException =>
          logger.debug("FTS5 table entity_docs_fts already exists or not supported: {}", e.getMessage)
      }
    } finally statement.close()
  }

  /**
   * Any exception, including one from the row insert, becomes a Failure instead of being thrown.
   */
  def saveDocument(i: EntityDocument): Try[Unit] = Try(saveDocumentInternal(i))

  private def saveDocumentInternal(i: EntityDocument): Unit = {
    runInConnection { connection =>
      // On a duplicate id, INSERT OR REPLACE deletes the old row and inserts a new one, so the
      // rowid can change; this is why the index entry is removed before the insert and rebuilt
      // after it.
      val statement = connection.prepareStatement("""
        INSERT OR REPLACE INTO entity_documents (
          id, entity_id, title, summary, content, size_bytes, content_type,
          instrument, source_activity_id, source_action_index, source_conversation_id,
          embedding, embedding_model, created_at
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """)
      statement.setString(1, i.id)
      statement.setString(2, i.entityId)
      statement.setString(3, i.title)
      statement.setString(4, i.summary)
      // Absent optional values are bound as typed NULLs, and readDocument turns them back into
      // None through Option(...).
      i.content match {
        case Some(c) => statement.setString(5, c)
        case None => statement.setNull(5, java.sql.Types.VARCHAR)
      }
      statement.setLong(6, i.sizeBytes)
      statement.setString(7, i.contentType)
      statement.setString(8, i.instrument)
      statement.setString(9, i.sourceActivityId)
      statement.setInt(10, i.sourceActionIndex)
      i.sourceConversationId match {
        case Some(cid) => statement.setString(11, cid)
        case None => statement.setNull(11, java.sql.Types.VARCHAR)
      }
      i.embedding match {
        // readDocument reverses this conversion with bytesToEmbedding.
        case Some(emb) => statement.setBytes(12, embeddingToBytes(emb))
        case None => statement.setNull(12, java.sql.Types.BLOB)
      }
      i.embeddingModel match {
        case Some(m) => statement.setString(13, m)
        case None => statement.setNull(13, java.sql.Types.VARCHAR)
      }
      // Instant.toString writes ISO-8601 text, which Instant.parse in readDocument reads back.
      statement.setString(14, i.createdAt.toString)
      // A replaced document's index entry goes first, while its row still holds the indexed values.
      try deleteFtsEntry(connection, "entity_documents", "entity_docs_fts", i.id)
      catch case e: SQLException => logger.debug("FTS delete failed for entity document {}: {}", i.id, e.getMessage)
      // The insert sits between the two index calls, so the sync that follows runs against the
      // stored row.
      try statement.executeUpdate() finally statement.close()

      // If this fails, the row stays saved, but searchDocuments cannot find it until it is saved
      // again.
      try {
        syncFtsEntry(connection, "entity_documents", "entity_docs_fts", i.id,
          Seq("title" -> i.title, "summary" -> i.summary, "instrument" -> i.instrument))
      } catch {
        case e: SQLException =>
          logger.debug("FTS sync failed for entity document {}: {}", i.id, e.getMessage)
      }
    }
  }

  /**
   * Yields None when no row has this id.
   */
  def findDocument(id: String): Option[EntityDocument] = runInConnection { connection =>
    val statement = connection.prepareStatement("SELECT * FROM entity_documents WHERE id = ?")
    statement.setString(1, id)
    val resultSet = statement.executeQuery()
    val result = if (resultSet.next()) Some(readDocument(resultSet)) else None
    resultSet.close()
    statement.close()
    result
  }

  /**
   * Success(false) means no row matched. If the index delete throws, the result is a Failure and
   * the row is left in place.
   */
  def tryRemoveDocument(id: String): Try[Boolean] = Try(removeDocument(id))

  private def removeDocument(id: String): Boolean = runInConnection { connection =>
    // Runs first, while the row still holds the values the index entry was built from.
    deleteFtsEntry(connection, "entity_documents", "entity_docs_fts", id)
    val statement = connection.prepareStatement("DELETE FROM entity_documents WHERE id = ?")
    statement.setString(1, id)
    val result = statement.executeUpdate()
    statement.close()
    result > 0
  }

  /**
   * Newest first; an entity without documents gives an empty list.
   */
  def listDocumentsForEntity(entityId: String): List[EntityDocumentSummary] = runInConnection { connection =>
    val statement = connection.prepareStatement(
      "SELECT id, title, summary, instrument, size_bytes FROM entity_documents " +
        "WHERE entity_id = ? ORDER BY created_at DESC"
    )
    statement.setString(1, entityId)
    val resultSet = statement.executeQuery()
    // Each takeWhile step moves the cursor, and map reads the row it lands on. toList consumes
    // everything before the result set is closed below.
    val results = Iterator.continually(resultSet)
      .takeWhile(_.next())
      .map(rs => EntityDocumentSummary(
        id = rs.getString("id"),
        title = rs.getString("title"),
        summary = rs.getString("summary"),
        instrument = rs.getString("instrument"),
        sizeBytes = rs.getLong("size_bytes")
      )).toList
    resultSet.close()
    statement.close()
    results
  }

  def findDocumentsByEntities(entityIds: List[String]): Map[String, List[EntityDocumentSummary]] = {
    // Returns without taking a connection. Ids that have no documents are never keys in the
    // result.
    if (entityIds.isEmpty) return Map.empty

    runInConnection { connection =>
      // Builds one placeholder per id, so three ids give "?,?,?"; they are bound 1-based on the
      // next line but one.
      val placeholders = entityIds.map(_ => "?").mkString(",")
      val statement = connection.prepareStatement(
        s"SELECT id, entity_id, title, summary, instrument, size_bytes FROM entity_documents " +
          s"WHERE entity_id IN ($placeholders) ORDER BY created_at DESC"
      )
      entityIds.zipWithIndex.foreach { case (id, idx) => statement.setString(idx + 1, id) }
      val resultSet = statement.executeQuery()
      val results = Iterator.continually(resultSet)
        .takeWhile(_.next())
        .map(rs => (rs.getString("entity_id"), EntityDocumentSummary(
          id = rs.getString("id"),
          title = rs.getString("title"),
          summary = rs.getString("summary"),
          instrument = rs.getString("instrument"),
          sizeBytes = rs.getLong("size_bytes")
        ))).toList
      resultSet.close()
      statement.close()

      // groupBy keeps the created_at DESC order within each entity's list.
      results.groupBy(_._1).view.mapValues(_.map(_._2)).toMap
    }
  }

  def searchDocuments(query: String, limit: Int): List[(String, Double)] = {
    // A blank query never reaches the database.
    if (query.isBlank) return List.empty

    runInConnection { connection =>
      val ftsQuery = toFtsQuery(query)
      // Bad MATCH syntax or a missing FTS table both end up here, giving an empty list.
      // A missing table already fails the prepare.
      try {
        val statement = connection.prepareStatement("""
            SELECT ed.id, bm25(entity_docs_fts, 5.0, 3.0, 1.0) as score
            FROM entity_docs_fts
            JOIN entity_documents ed ON entity_docs_fts.rowid = ed.rowid
            WHERE entity_docs_fts MATCH ?
            ORDER BY score
            LIMIT ?
          """)
        try {
          statement.setString(1, ftsQuery)
          // In SQLite a negative LIMIT means no limit, so every match is returned.
          statement.setInt(2, limit)
          val resultSet = statement.executeQuery()
          val results = scala.collection.mutable.ListBuffer[(String, Double)]()
          while (resultSet.next()) {
            // bm25 ranks better matches lower, so the score is negated
            results += (resultSet.getString("id") -> (-resultSet.getDouble("score")))
          }
          resultSet.close()
          results.toList
        } finally {
          statement.close()
        }
      } catch {
        case e: SQLException =>
          logger.debug("FTS5 entity doc search failed: {}", e.getMessage)
          List.empty
      }
    }
  }

  /**
   * LOWER on both sides makes the name match exact but case-insensitive; SQLite's built-in LOWER
   * folds only ASCII letters.
   */
  def findDocumentsByEntityName(name: String, limit: Int): List[EntityDocument] = runInConnection { connection =>
    val statement = connection.prepareStatement("""
        SELECT ed.* FROM entity_documents ed
        JOIN knowledge_entities ke ON ke.id = ed.entity_id
        WHERE LOWER(ke.name) = LOWER(?)
        ORDER BY ed.created_at DESC
        LIMIT ?
      """)
    statement.setString(1, name)
    statement.setInt(2, limit)
    val rs = statement.executeQuery()
    val results = Iterator.continually(rs).takeWhile(_.next()).map(readDocument).toList
    rs.close()
    statement.close()
    results
  }

  def findDocumentByEntityAndTitle(entityName: String, title: String): Option[EntityDocument] = runInConnection { connection =>
    val statement = connection.prepareStatement("""
        SELECT ed.* FROM entity_documents ed
        JOIN knowledge_entities ke ON ke.id = ed.entity_id
        WHERE LOWER(ke.name) = LOWER(?) AND LOWER(ed.title) LIKE LOWER(?)
        LIMIT 1
      """)
    statement.setString(1, entityName)
    // Wrapping the title in % makes it a substring match, so "plan" matches "Q3 Planning". Any %
    // or _ inside the title also acts as a wildcard. With LIMIT 1 and no ORDER BY, which match is
    // returned when several fit is unspecified.
    statement.setString(2, s"%$title%")
    val rs = statement.executeQuery()
    val result = if (rs.next()) Some(readDocument(rs)) else None
    rs.close()
    statement.close()
    result
  }

  /**
   * Columns are read by name, so any SELECT that includes them works. Nullable columns become
   * Option, and a created_at that is not valid ISO-8601 makes Instant.parse throw.
   */
  private def readDocument(rs: java.sql.ResultSet): EntityDocument =
    EntityDocument(
      id = rs.getString("id"),
      entityId = rs.getString("entity_id"),
      title = rs.getString("title"),
      summary = rs.getString("summary"),
      content = Option(rs.getString("content")),
      sizeBytes = rs.getLong("size_bytes"),
      contentType = rs.getString("content_type"),
      instrument = rs.getString("instrument"),
      sourceActivityId = rs.getString("source_activity_id"),
      sourceActionIndex = rs.getInt("source_action_index"),
      sourceConversationId = Option(rs.getString("source_conversation_id")),
      embedding = Option(rs.getBytes("embedding")).map(bytesToEmbedding),
      embeddingModel = Option(rs.getString("embedding_model")),
      createdAt = Instant.parse(rs.getString("created_at"))
    )

}
