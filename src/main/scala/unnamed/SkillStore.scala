/*
 * Stores Skill records in a SQLite table and keeps an external-content FTS5 index, skills_fts, in
 * step with it. Structured and list fields are written as compact circe JSON text, Instants as
 * ISO-8601 strings, embeddings as BLOBs via embeddingToBytes, and scope as a type column plus an
 * optional id column. Each write first removes the row's index entry with unindex, then changes
 * the row, then re-adds the entry with syncFts, because an external-content index is deleted using
 * the row's old values. All reads go through readSkill, which uses fixed defaults for columns that
 * are absent or fail to decode. createSchema builds the tables every other method queries.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser._
import io.circe.syntax._

import java.sql.SQLException
import java.time.Instant
import scala.util.Try

/**
 * SQLite persistence layer for Skill entities.
 *
 * Handles storage, retrieval, and schema management for Skills including
 * circe JSON serialization for complex fields (modelTags, triggerConditions,
 * requiredInstruments, examples) and BLOB storage for embedding vectors.
 */
class SkillStore(private val pool: ConnectionPool) extends LazyLogging with DatabaseAccess {
  import DocumentSqlHelpers.{
    deleteRowById => deleteFtsEntry,
    replaceRowById => syncFtsIndex
  }

  /**
   * Gives DatabaseAccess the pool passed to the constructor.
   */
  override def getPool: ConnectionPool = pool

  /**
   * Can be re-run on every start: tables and indexes use IF NOT EXISTS, and each ALTER goes
   * through executeIgnoringDuplicateColumn, so an older database gains only the columns it lacks.
   * One Statement runs all the DDL and is closed at the end.
   */
  def createSchema(): Unit = runInConnection { conn =>
    val stmt = conn.createStatement()
    // Holds the base columns only; every later column is added by an ALTER below, so existing
    // databases and new ones end up with the same shape.
    stmt.execute(
      """
        CREATE TABLE IF NOT EXISTS skills (
          id TEXT PRIMARY KEY,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          model_tags TEXT NOT NULL,
          source TEXT NOT NULL,
          created_at TEXT NOT NULL,
          updated_at TEXT NOT NULL,
          trigger_conditions TEXT NOT NULL,
          required_instruments TEXT NOT NULL,
          embedding BLOB,
          guidance TEXT NOT NULL,
          examples TEXT NOT NULL,
          effectiveness_score REAL NOT NULL,
          status TEXT NOT NULL,
          superseded_by TEXT
        )
      """)
    // Backs the status filter used by pageSkills, countActive and the 'Active' lookups.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_skills_status ON skills(status)")
    // Backs the category filter in pageSkills.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_skills_category ON skills(category)")

    // Add scope columns (backward-compatible)
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN scope TEXT NOT NULL DEFAULT 'global'")
    // Stays NULL when the scope carries no id, as save and update write it.
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN scope_id TEXT")
    // The column pair matches the scope type and id pair written by save and update.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_skills_scope ON skills(scope, scope_id)")

    // Add usage tracking columns (backward-compatible)
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN usage_count INTEGER NOT NULL DEFAULT 0")
    // Holds an Instant as text; readLastUsed parses it back.
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN last_used TEXT")
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN embedding_model TEXT")

    // Add activity tracking column (backward-compatible)
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN source_activity_id TEXT")
    // Supports the equality lookup in findBySourceActivity.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_skills_activity ON skills(source_activity_id)")

    // Add keywords column (backward-compatible)
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN keywords TEXT NOT NULL DEFAULT '[]'")

    // Add source language column (backward-compatible)
    DocumentSqlHelpers.executeIgnoringDuplicateColumn(stmt,
      "ALTER TABLE skills ADD COLUMN source_language TEXT")

    // The (id, version) primary key allows one row per version of a skill, with no duplicates.
    stmt.execute(
      """
        CREATE TABLE IF NOT EXISTS skill_versions (
          id TEXT NOT NULL,
          version INTEGER NOT NULL,
          name TEXT NOT NULL,
          description TEXT NOT NULL,
          category TEXT NOT NULL,
          guidance TEXT NOT NULL,
          trigger_conditions TEXT NOT NULL,
          required_instruments TEXT NOT NULL,
          effectiveness_score REAL NOT NULL,
          status TEXT NOT NULL,
          changed_at TEXT NOT NULL,
          change_reason TEXT,
          PRIMARY KEY (id, version)
        )
      """)
    // Speeds up fetching every version of one skill id.
    stmt.execute("CREATE INDEX IF NOT EXISTS idx_skill_versions_id ON skill_versions(id)")

    // Create the FTS5 virtual table; on failure, drop and recreate it with the keywords column
    // (an older table without that column fails the SELECT below)
    try {
      // content='skills' makes the index store only tokens and read column text from skills by
      // rowid. Deleting an entry therefore needs the values that were indexed, which is why writes
      // unindex before changing a row.
      stmt.execute(
        """
          CREATE VIRTUAL TABLE IF NOT EXISTS skills_fts USING fts5(
            name, description, guidance, trigger_conditions, keywords,
            content='skills', content_rowid='rowid'
          )
        """)
      // LIMIT 0 returns no rows, but the statement fails when the existing skills_fts lacks a
      // keywords column, and that failure sends control to the migration.
      stmt.execute("SELECT keywords FROM skills_fts LIMIT 0")
    } catch {
      // A failure in the fallback is only logged, so createSchema still completes without FTS, and
      // searchRanked then returns empty lists. A recreated external-content index is rebuilt from
      // the skills already stored.
      case _: SQLException =>
        try {
          // Drops the old index so it can be recreated with all five columns.
          stmt.execute("DROP TABLE IF EXISTS skills_fts")
          stmt.execute(
            """
              CREATE VIRTUAL TABLE skills_fts USING fts5(
                name, description, guidance, trigger_conditions, keywords,
                content='skills', content_rowid='rowid'
              )
            """)
          // The FTS5 'rebuild' command refills the index from every row now in skills.
          stmt.execute("INSERT INTO skills_fts(skills_fts) VALUES('rebuild')")
          logger.debug("Migrated skills_fts to include keywords column")
        } catch {
          // A failure here is only logged; skills and its indexes are already in place.
          case ex: SQLException => logger.debug(s"FTS5 table skills_fts migration failed: ${ex.getMessage}")
        }
    }

    stmt.close()
  }

  /**
   * INSERT OR REPLACE removes any row with the same id and inserts a new one, so save both creates
   * and overwrites. Errors from the insert come back as a Failure, while FTS sync errors are only
   * logged.
   */
  def save(z: Skill): scala.util.Try[Unit] = Try {
    runInConnection { conn =>
      val sql =
        """
        INSERT OR REPLACE INTO skills (
          id, version, name, description, category, model_tags, source,
          created_at, updated_at, trigger_conditions, required_instruments,
          embedding, guidance, examples, effectiveness_score, status, superseded_by,
          source_activity_id, keywords, embedding_model, usage_count, last_used,
          scope, scope_id, source_language
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """
      // The 25 placeholders follow the column list in order; parameter numbers must be changed
      // together with that list.
      val ps = conn.prepareStatement(sql)
      ps.setString(1, z.id)
      ps.setInt(2, z.version)
      ps.setString(3, z.name)
      ps.setString(4, z.description)
      ps.setString(5, z.category)
      // noSpaces gives compact JSON that readSkill decodes with the matching circe decoder.
      ps.setString(6, z.modelTags.asJson.noSpaces)
      ps.setString(7, z.source.asJson.noSpaces)
      // Instant.toString gives ISO-8601 text that Instant.parse in readSkill reads back. ORDER BY
      // updated_at compares these strings as text.
      ps.setString(8, z.createdAt.toString)
      ps.setString(9, z.updatedAt.toString)
      ps.setString(10, z.triggerConditions.asJson.noSpaces)
      ps.setString(11, z.requiredInstruments.asJson.noSpaces)
      // NULL when no embedding is present; readSkill turns NULL back into None.
      z.embedding match {
        case Some(emb) => ps.setBytes(12, embeddingToBytes(emb))
        case None => ps.setNull(12, java.sql.Types.BLOB)
      }
      ps.setString(13, z.guidance)
      ps.setString(14, z.examples.asJson.noSpaces)
      ps.setFloat(15, z.effectivenessScore)
      // The status is stored by its toString name. readSkill matches on the same name and falls
      // back to Active for any name it does not know.
      ps.setString(16, z.status.toString)
      z.supersededBy match {
        case Some(s) => ps.setString(17, s)
        case None => ps.setNull(17, java.sql.Types.VARCHAR)
      }
      z.sourceActivityId match {
        case Some(id) => ps.setString(18, id)
        case None => ps.setNull(18, java.sql.Types.VARCHAR)
      }
      ps.setString(19, z.keywords.asJson.noSpaces)
      z.embeddingModel match {
        case Some(m) => ps.setString(20, m)
        case None => ps.setNull(20, java.sql.Types.VARCHAR)
      }
      ps.setInt(21, z.usageCount)
      z.lastUsed match {
        case Some(t) => ps.setString(22, t.toString)
        case None => ps.setNull(22, java.sql.Types.VARCHAR)
      }
      // SkillScopes.split gives the scope type string and an optional id; a missing id is stored
      // as NULL.
      val (scopeType, scopeId) = SkillScopes.split(z.scope)
      ps.setString(23, scopeType)
      scopeId match {
        case Some(sid) => ps.setString(24, sid)
        case None => ps.setNull(24, java.sql.Types.VARCHAR)
      }
      z.sourceLanguage match {
        case Some(lang) => ps.setString(25, lang)
        case None => ps.setNull(25, java.sql.Types.VARCHAR)
      }
      // Must run before executeUpdate. REPLACE deletes the old row, and the index entry can only
      // be removed while that row's old values are still stored.
      unindex(conn, z.id)
      ps.executeUpdate()
      ps.close()

      // Sync FTS index
      try {
        // Reindexes from z's own fields. A failure leaves the row saved without an index entry and
        // save still returns Success.
        syncFts(conn, z)
      } catch {
        case ex: SQLException => logger.debug(s"FTS sync failed for skill ${z.id}: ${ex.getMessage}")
      }
    }
  }

  /**
   * Yields true only when a row was removed; id is the primary key, so at most one row matches.
   * Any SQL error becomes a Failure.
   */
  def deleteById(id: String): Try[Boolean] = Try {
    runInConnection { conn =>
      // Clean up FTS index
      deleteFtsEntry(conn, "skills", "skills_fts", id)

      val ps = conn.prepareStatement("DELETE FROM skills WHERE id = ?")
      ps.setString(1, id)
      val rows = ps.executeUpdate()
      ps.close()
      rows > 0
    }
  }

  /**
   * Returns None when no row has this id. readSkill reads columns by name, so SELECT * is enough.
   */
  def findById(id: String): Option[Skill] = runInConnection { conn =>
    val ps = conn.prepareStatement("SELECT * FROM skills WHERE id = ?")
    ps.setString(1, id)
    val rs = ps.executeQuery()
    val result = if (rs.next()) Some(readSkill(rs)) else None
    rs.close()
    ps.close()
    result
  }

  /**
   * Returns one page of skills with the total count for the same filters, so callers can page
   * through results. A None filter means that column is not filtered.
   */
  def pageSkills(
    status: Option[SkillStatus],
    category: Option[String],
    limit: Int,
    offset: Int
  ): (List[Skill], Int) = runInConnection { conn =>
    // Clauses are built in the order status, then category, the same order in which both queries
    // bind their parameters below.
    val conditions = List(
      status.map(_ => "status = ?"),
      category.map(_ => "category = ?")
    ).flatten

    // With both filters set this gives "WHERE status = ? AND category = ?"; with neither it is
    // empty and every row counts.
    val whereClause = if (conditions.nonEmpty) s"WHERE ${conditions.mkString(" AND ")}" else ""

    // The count ignores LIMIT and OFFSET, so total is the size of the whole filtered set, not of
    // the page.
    val countPs = conn.prepareStatement(s"SELECT COUNT(*) FROM skills $whereClause")
    var countIdx = 1
    // Parameters are numbered from 1 and only present filters take a number, so countIdx moves on
    // only when a value is bound.
    status.foreach { s => countPs.setString(countIdx, s.toString); countIdx += 1 }
    category.foreach { c => countPs.setString(countIdx, c); countIdx += 1 }
    val countRs = countPs.executeQuery()
    val total = if (countRs.next()) countRs.getInt(1) else 0
    countRs.close()
    countPs.close()

    // Newest updated_at first, compared as ISO text.
    val ps = conn.prepareStatement(
      s"SELECT * FROM skills $whereClause ORDER BY updated_at DESC LIMIT ? OFFSET ?"
    )
    var idx = 1
    status.foreach { s => ps.setString(idx, s.toString); idx += 1 }
    category.foreach { c => ps.setString(idx, c); idx += 1 }
    // LIMIT and OFFSET take the two numbers after the filters. With both filters, limit is
    // parameter 3 and offset is 4; with no filters, they are 1 and 2.
    ps.setInt(idx, limit)
    ps.setInt(idx + 1, offset)
    val rs = ps.executeQuery()
    // Iterator.continually keeps returning the same ResultSet; takeWhile moves it forward with
    // next() and map reads the current row. toList has to finish before rs.close, because the
    // iterator is lazy.
    val results = Iterator.continually(rs)
      .takeWhile(_.next())
      .map(readSkill)
      .toList
    rs.close()
    ps.close()

    (results, total)
  }

  /**
   * Overwrites every stored column of an existing row and never inserts. Success(false) means no
   * row had z.id.
   */
  def update(z: Skill): Try[Boolean] = Try {
    runInConnection { conn =>
      val sql =
        """
        UPDATE skills SET
          version = ?, name = ?, description = ?, category = ?, model_tags = ?, source = ?,
          created_at = ?, updated_at = ?, trigger_conditions = ?, required_instruments = ?,
          embedding = ?, guidance = ?, examples = ?, effectiveness_score = ?, status = ?, superseded_by = ?,
          source_activity_id = ?, keywords = ?, embedding_model = ?, usage_count = ?, last_used = ?,
          scope = ?, scope_id = ?, source_language = ?
        WHERE id = ?
      """
      val ps = conn.prepareStatement(sql)
      ps.setInt(1, z.version)
      ps.setString(2, z.name)
      ps.setString(3, z.description)
      ps.setString(4, z.category)
      ps.setString(5, z.modelTags.asJson.noSpaces)
      ps.setString(6, z.source.asJson.noSpaces)
      ps.setString(7, z.createdAt.toString)
      ps.setString(8, z.updatedAt.toString)
      ps.setString(9, z.triggerConditions.asJson.noSpaces)
      ps.setString(10, z.requiredInstruments.asJson.noSpaces)
      z.embedding match {
        case Some(emb) => ps.setBytes(11, embeddingToBytes(emb))
        case None => ps.setNull(11, java.sql.Types.BLOB)
      }
      ps.setString(12, z.guidance)
      ps.setString(13, z.examples.asJson.noSpaces)
      ps.setFloat(14, z.effectivenessScore)
      ps.setString(15, z.status.toString)
      z.supersededBy match {
        case Some(s) => ps.setString(16, s)
        case None => ps.setNull(16, java.sql.Types.VARCHAR)
      }
      z.sourceActivityId match {
        case Some(aid) => ps.setString(17, aid)
        case None => ps.setNull(17, java.sql.Types.VARCHAR)
      }
      ps.setString(18, z.keywords.asJson.noSpaces)
      z.embeddingModel match {
        case Some(m) => ps.setString(19, m)
        case None => ps.setNull(19, java.sql.Types.VARCHAR)
      }
      ps.setInt(20, z.usageCount)
      z.lastUsed match {
        case Some(t) => ps.setString(21, t.toString)
        case None => ps.setNull(21, java.sql.Types.VARCHAR)
      }
      val (scopeType, scopeId) = SkillScopes.split(z.scope)
      ps.setString(22, scopeType)
      scopeId match {
        case Some(sid) => ps.setString(23, sid)
        case None => ps.setNull(23, java.sql.Types.VARCHAR)
      }
      z.sourceLanguage match {
        case Some(lang) => ps.setString(24, lang)
        case None => ps.setNull(24, java.sql.Types.VARCHAR)
      }
      // The id is the last parameter because it belongs to the WHERE clause, after the 24 SET
      // values.
      ps.setString(25, z.id)

      // Removes the old index entry while the old values are still stored; when no row has this id
      // there is nothing to remove.
      unindex(conn, z.id)
      val rows = ps.executeUpdate()
      ps.close()

      // Reindexes only when a row was changed, so a missing id does not create an orphan index
      // entry.
      if (rows > 0) {
        try {
          syncFts(conn, z)
        } catch {
          case ex: SQLException => logger.debug(s"FTS sync failed for skill ${z.id}: ${ex.getMessage}")
        }
      }

      // id is the primary key, so rows is 0 or 1.
      rows > 0
    }
  }

  /**
   * Refine a skill with updated fields.
   *
   * Updates the trigger conditions, keywords, required instruments,
   * embedding vector, embedding model, guidance and updated_at of an
   * existing skill and increments its version. Syncs the FTS index after update.
   *
   * @param z The skill with updated fields (must have the same id)
   * @return Success(true) if the skill was updated, Success(false) if not found
   */
  def refine(z: Skill): Try[Boolean] = Try {
    // The version is raised in SQL from the stored value, not taken from z.version. A stored
    // version of 3 becomes 4 whatever z carries. Columns not listed in the SET, such as name,
    // description and status, keep their stored values.
    runInConnection { conn =>
      val sql =
        """
        UPDATE skills SET
          trigger_conditions = ?, keywords = ?, required_instruments = ?, guidance = ?,
          embedding = ?, embedding_model = ?, version = version + 1, updated_at = ?
        WHERE id = ?
      """
      val ps = conn.prepareStatement(sql)
      ps.setString(1, z.triggerConditions.asJson.noSpaces)
      ps.setString(2, z.keywords.asJson.noSpaces)
      ps.setString(3, z.requiredInstruments.asJson.noSpaces)
      ps.setString(4, z.guidance)
      z.embedding match {
        case Some(emb) => ps.setBytes(5, embeddingToBytes(emb))
        case None => ps.setNull(5, java.sql.Types.BLOB)
      }
      z.embeddingModel match {
        case Some(m) => ps.setString(6, m)
        case None => ps.setNull(6, java.sql.Types.VARCHAR)
      }
      ps.setString(7, z.updatedAt.toString)
      ps.setString(8, z.id)

      // Must come before the UPDATE, which replaces the trigger_conditions, keywords and guidance
      // values the old index entry was built from.
      unindex(conn, z.id)
      val rows = ps.executeUpdate()
      ps.close()

      if (rows > 0) {
        // Re-sync FTS index with the stored, updated row
        val readPs = conn.prepareStatement("SELECT * FROM skills WHERE id = ?")
        // The nested finally blocks close rs and readPs even when reading or syncing throws.
        try {
          readPs.setString(1, z.id)
          val rs = readPs.executeQuery()
          try {
            if (rs.next()) {
              try {
                // Reading the row back means name and description are indexed as stored, even
                // where z holds different values that this UPDATE did not write.
                val refined = readSkill(rs)
                syncFts(conn, refined)
              } catch {
                case ex: SQLException => logger.debug(s"FTS sync failed for skill ${z.id}: ${ex.getMessage}")
              }
            }
          } finally {
            rs.close()
          }
        } finally {
          readPs.close()
        }
      }

      rows > 0
    }
  }

  /**
   * Returns skills of any status linked to the activity, in no set order, and an empty list when
   * none match.
   */
  def findBySourceActivity(activityId: String): List[Skill] = runInConnection { conn =>
    val ps = conn.prepareStatement("SELECT * FROM skills WHERE source_activity_id = ?")
    ps.setString(1, activityId)
    val rs = ps.executeQuery()
    val results = Iterator.continually(rs).takeWhile(_.next()).map(readSkill).toList
    rs.close()
    ps.close()
    results
  }

  /**
   * Find an active skill by exact name match.
   */
  def findActiveByName(name: String): Option[Skill] = runInConnection { conn =>
    // The literal 'Active' has to equal the status text save writes for SkillStatus.Active. With
    // no ORDER BY, SQLite decides which of several matching rows is returned.
    val ps = conn.prepareStatement("SELECT * FROM skills WHERE name = ? AND status = 'Active' LIMIT 1")
    ps.setString(1, name)
    val rs = ps.executeQuery()
    val result = if (rs.next()) Some(readSkill(rs)) else None
    rs.close()
    ps.close()
    result
  }

  /**
   * Find all active skills by exact name match, most recently updated first.
   *
   * Unlike [[findActiveByName]] which returns only the first match,
   * this returns all active skills sharing the same name.
   */
  def findAllActiveByName(name: String): List[Skill] = runInConnection { conn =>
    // Same name and status match as findActiveByName, with the newest updated_at first.
    val ps = conn.prepareStatement(
      "SELECT * FROM skills WHERE name = ? AND status = 'Active' ORDER BY updated_at DESC"
    )
    ps.setString(1, name)
    val rs = ps.executeQuery()
    val results = Iterator.continually(rs).takeWhile(_.next()).map(readSkill).toList
    rs.close()
    ps.close()
    results
  }

  /**
   * Search for skills using BM25-ranked FTS5 search.
   *
   * @return List of (skillId, bm25Score) pairs ordered by relevance (best first)
   */
  def searchRanked(query: String, limit: Int): List[(String, Double)] = {
    // A blank query returns before a connection is taken or any FTS query is built.
    if (query.isBlank) return List.empty
    runInConnection { conn =>
      val ftsQuery = toFtsQuery(query)
      // Weighted BM25: name=1.0, description=0.4, guidance=0.2, triggers=2.0, keywords=2.4
      val ps = conn.prepareStatement(
        """
          SELECT s.id, bm25(skills_fts, 5.0, 2.0, 1.0, 10.0, 12.0) as score
          FROM skills_fts 
          JOIN skills s ON skills_fts.rowid = s.rowid
          WHERE skills_fts MATCH ?
          AND s.status = 'Active'
          ORDER BY score
          LIMIT ?
        """
      )
      ps.setString(1, ftsQuery)
      ps.setInt(2, limit)

      try {
        val rs = ps.executeQuery()
        val results = scala.collection.mutable.ListBuffer[(String, Double)]()
        while (rs.next()) {
          // Negating bm25 makes higher mean better for callers. A raw score of -7.5 is returned as
          // 7.5.
          results += (rs.getString("id") -> -rs.getDouble("score"))
        }
        rs.close()
        results.toList
      } catch {
        // Query errors, such as FTS5 query syntax the MATCH rejects, give an empty result instead
        // of an exception.
        case ex: SQLException =>
          logger.debug(s"FTS5 search failed (table may not exist): ${ex.getMessage}")
          List.empty
      } finally {
        ps.close()
      }
    }
  }

  /**
   * Find active skills whose trigger conditions match any of the given keywords.
   *
   * Searches both trigger_conditions and keywords columns (case-insensitive
   * substring match) using LIKE queries against each keyword. Words shorter
   * than 3 characters and stop words are ignored; at most 20 distinct words are used.
   *
   * @param keywords Words to match against trigger_conditions and keywords
   * @param limit    Maximum number of results to return
   * @return List of skill IDs matching the keywords
   */
  def findByTriggerKeywords(keywords: String, limit: Int): List[String] = {
    // Splits on runs of whitespace and keeps words of three or more characters that are not stop
    // words in lower case. "go to deploy" keeps only "deploy". distinct compares case-sensitively,
    // and take(20) bounds the number of placeholders.
    val words = keywords.split("\\s+")
      .filter(w => w.length >= 3 && !DocumentSqlHelpers.stopWords.contains(w.toLowerCase))
      .distinct
      .take(20)
    // A blank input or a word list left empty by the filter returns at once with no query.
    if (keywords.isBlank || words.isEmpty) return List.empty

    runInConnection { conn =>
      // Each word adds two placeholders, one per column. Both columns hold JSON array text, so a
      // match can fall anywhere inside that text, and LOWER on both sides makes ASCII letters
      // match without regard to case.
      val conditions = words.map(_ => "(LOWER(trigger_conditions) LIKE ? OR LOWER(keywords) LIKE ?)")
      val ps = conn.prepareStatement(
        s"""
          SELECT id FROM skills
          WHERE status = 'Active'
          AND (${conditions.mkString(" OR ")})
          LIMIT ?
        """
      )
      words.zipWithIndex.foreach { case (w, idx) =>
        val pattern = s"%${w.toLowerCase}%"
        // Word i takes parameters 2i+1 and 2i+2; with three words they are 1 to 6 and limit is 7.
        ps.setString(idx * 2 + 1, pattern)
        ps.setString(idx * 2 + 2, pattern)
      }
      // LIMIT is the parameter right after the two per word.
      ps.setInt(words.length * 2 + 1, limit)

      try {
        val rs = ps.executeQuery()
        val results = scala.collection.mutable.ListBuffer[String]()
        while (rs.next()) {
          results += rs.getString("id")
        }
        rs.close()
        results.toList
      } catch {
        case ex: SQLException =>
          logger.debug(s"Trigger condition search failed: ${ex.getMessage}")
          List.empty
      } finally {
        ps.close()
      }
    }
  }

  /**
   * Counts rows whose status text is exactly 'Active'; it is 0 when none are.
   */
  def countActive(): Int = runInConnection { conn =>
    val stmt = conn.createStatement()
    val rs = stmt.executeQuery("SELECT COUNT(*) FROM skills WHERE status = 'Active'")
    val count = if (rs.next()) rs.getInt(1) else 0
    rs.close()
    stmt.close()
    count
  }

  // Defaults for corrupt or missing data

  private def emptyModelTags: List[ModelTag] = List.empty
  /**
   * Used when the stored source JSON does not decode.
   */
  private def defaultSource: SkillSource = SkillSource.Derived("unknown")
  private def emptyTriggerConditions: List[String] = List.empty
  private def emptyKeywordList: List[String] = List.empty
  private def emptyRequiredInstruments: List[String] = List.empty
  private def emptyExamples: List[SkillExample] = List.empty
  /**
   * Any status string that matches no SkillStatus value is read as Active.
   */
  private def defaultStatus: SkillStatus = SkillStatus.Active
  private def defaultUsageCount: Int = 0
  private def noEmbeddingModel: Option[String] = None
  private def noLastUsed: Option[Instant] = None
  private def noSourceActivityId: Option[String] = None
  private def noSourceLanguage: Option[String] = None
  private def defaultScope: SkillScope = SkillScopes.Global

  /** Safely read scope columns, falling back to global if columns are missing. */
  private def readScope(rs: java.sql.ResultSet): SkillScope = Try {
    // Any exception from a missing column or from SkillScopes.from yields the global scope.
    SkillScopes.from(rs.getString("scope"), Option(rs.getString("scope_id")))
  }.getOrElse(defaultScope)

  /** Safely read usage_count, defaulting to 0 if column is missing. */
  private def readUsageCount(rs: java.sql.ResultSet): Int = Try {
    // A missing column throws inside the Try and gives 0.
    rs.getInt("usage_count")
  }.getOrElse(defaultUsageCount)

  /** Safely read embedding_model, defaulting to None if column is missing. */
  private def readEmbeddingModel(rs: java.sql.ResultSet): Option[String] = Try {
    Option(rs.getString("embedding_model"))
  }.getOrElse(noEmbeddingModel)

  /** Safely read last_used, defaulting to None if column is missing. */
  private def readLastUsed(rs: java.sql.ResultSet): Option[Instant] = Try {
    // A NULL becomes None. Text that Instant.parse rejects also falls back to None through the
    // Try.
    Option(rs.getString("last_used")).map(s => Instant.parse(s))
  }.getOrElse(noLastUsed)

  /** Safely read source_activity_id, defaulting to None if column is missing. */
  private def readSourceActivityId(rs: java.sql.ResultSet): Option[String] = Try {
    Option(rs.getString("source_activity_id"))
  }.getOrElse(noSourceActivityId)

  /** Safely read keywords, defaulting to empty if column is missing or corrupt. */
  private def readKeywords(rs: java.sql.ResultSet): List[String] = Try {
    // Two fallbacks: the inner getOrElse handles JSON that does not decode, and the outer Try
    // handles a missing column or any thrown error.
    decode[List[String]](rs.getString("keywords")).getOrElse(emptyKeywordList)
  }.getOrElse(emptyKeywordList)

  /** Safely read source_language, defaulting to None if column is missing. */
  private def readSourceLanguage(rs: java.sql.ResultSet): Option[String] = Try {
    Option(rs.getString("source_language"))
  }.getOrElse(noSourceLanguage)

  /**
   * Maps the current row of rs to a Skill without moving the cursor. Base-schema JSON columns fall
   * back to defaults when decoding fails, but created_at and updated_at go through Instant.parse
   * with no fallback, so bad text there throws to the caller. Columns added later by ALTER are
   * read through the helpers above.
   */
  private def readSkill(rs: java.sql.ResultSet): Skill = Skill(
    id = rs.getString("id"),
    version = rs.getInt("version"),
    name = rs.getString("name"),
    description = rs.getString("description"),
    category = rs.getString("category"),
    modelTags = decode[List[ModelTag]](rs.getString("model_tags")).getOrElse(emptyModelTags),
    source = decode[SkillSource](rs.getString("source")).getOrElse(defaultSource),
    createdAt = Instant.parse(rs.getString("created_at")),
    updatedAt = Instant.parse(rs.getString("updated_at")),
    triggerConditions = decode[List[String]](rs.getString("trigger_conditions")).getOrElse(emptyTriggerConditions),
    keywords = readKeywords(rs),
    requiredInstruments = decode[List[String]](rs.getString("required_instruments")).getOrElse(emptyRequiredInstruments),
    embedding = Option(rs.getBytes("embedding")).map(bytesToEmbedding),
    embeddingModel = readEmbeddingModel(rs),
    guidance = rs.getString("guidance"),
    examples = decode[List[SkillExample]](rs.getString("examples")).getOrElse(emptyExamples),
    effectivenessScore = rs.getFloat("effectiveness_score"),
    status = SkillStatus.values.find(_.toString == rs.getString("status")).getOrElse(defaultStatus),
    supersededBy = Option(rs.getString("superseded_by")),
    scope = readScope(rs),
    usageCount = readUsageCount(rs),
    lastUsed = readLastUsed(rs),
    sourceActivityId = readSourceActivityId(rs),
    sourceLanguage = readSourceLanguage(rs)
  )

  // FTS index synchronization

  // Removes the skill's index entry while its row still holds the indexed values; errors are logged.
  private def unindex(conn: java.sql.Connection, id: String): Unit =
    // Only an SQLException is caught and logged, so callers go on to the write even when no index
    // entry was removed.
    try deleteFtsEntry(conn, "skills", "skills_fts", id)
    catch case ex: SQLException => logger.debug(s"FTS delete failed for skill $id: ${ex.getMessage}")

  /**
   * Lists are flattened into one indexed text each: triggers are joined with "; " and keywords
   * with spaces, so List("deploy app", "rollback") is indexed as "deploy app; rollback". The field
   * names must match the skills_fts columns.
   */
  private def syncFts(conn: java.sql.Connection, z: Skill): Unit =
    syncFtsIndex(conn, "skills", "skills_fts", z.id, Seq(
      "name" -> z.name,
      "description" -> z.description,
      "guidance" -> z.guidance,
      "trigger_conditions" -> z.triggerConditions.mkString("; "),
      "keywords" -> z.keywords.mkString(" ")
    ))

}
