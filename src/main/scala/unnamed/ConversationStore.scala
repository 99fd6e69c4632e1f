/*
 * Stores conversations and their activities in two SQLite tables through a shared connection pool,
 * and creates the schema when the store is built. Public methods become SQL run through update or
 * query, which borrow a pooled connection, bind positional parameters and close the statement.
 * Rows are rebuilt by conversationOf and activityOf, which decode the JSON columns and use
 * defaults when a column is null or will not parse. Creating an activity also moves its
 * conversation's updated_at forward, which drives the order of listConversations.
 * addConversationUsage is a read-modify-write, so it runs as one transaction on a single
 * connection.
 */
package unnamed

import io.circe.Decoder
import io.circe.parser.decode
import io.circe.syntax.*

import java.sql.{Connection, PreparedStatement, ResultSet, Types}
import java.time.Instant
import java.util.UUID
import scala.collection.mutable.ListBuffer

/** The conversations and their activities on SQLite. */
final class ConversationStore(pool: ConnectionPool):

  // Runs in the constructor, so building a store touches the database at once. IF NOT EXISTS makes
  // a second store on the same file harmless.
  pool.withConnection { c =>
    val st = c.createStatement()
    try
      st.execute(
        """CREATE TABLE IF NOT EXISTS conversations (
          |  id TEXT PRIMARY KEY, public_key TEXT NOT NULL, session_id TEXT NOT NULL, title TEXT NOT NULL,
          |  channel_type TEXT, status TEXT NOT NULL, usage_json TEXT NOT NULL,
          |  created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)""".stripMargin)
      // Serves listConversations, which filters on public_key and sorts on updated_at.
      st.execute("CREATE INDEX IF NOT EXISTS conversations_by_key ON conversations(public_key, updated_at)")
      // enrichment_json, context_json, response, completed_at, usage_json and finish_reason start
      // NULL and are filled by later calls. truncated holds 0 or 1.
      st.execute(
        """CREATE TABLE IF NOT EXISTS activities (
          |  id TEXT PRIMARY KEY,
          |  conversation_id TEXT NOT NULL REFERENCES conversations(id) ON DELETE CASCADE,
          |  input_json TEXT NOT NULL, enrichment_json TEXT, context_json TEXT, loops_json TEXT NOT NULL,
          |  response TEXT, status TEXT NOT NULL, created_at INTEGER NOT NULL, completed_at INTEGER,
          |  usage_json TEXT, truncated INTEGER NOT NULL DEFAULT 0, finish_reason TEXT)""".stripMargin)
      // Serves listActivities, which filters on conversation_id and orders by created_at.
      st.execute("CREATE INDEX IF NOT EXISTS activities_by_conversation ON activities(conversation_id, created_at)")
    finally st.close()
  }

  // ── Conversations ──

  def createConversation(publicKey: String, sessionId: String, title: String, source: Option[ConversationSource] = None): ConversationRecord =
    // One instant stamps both created_at and updated_at, so a new conversation has them equal.
    val now = Instant.now()
    val record = ConversationRecord(UUID.randomUUID().toString, publicKey, sessionId, title, source,
      ConversationStatus.Idle, TokenUsage.empty, now, now)
    // No column list, so the values must follow the CREATE TABLE column order. Reordering the
    // columns breaks this insert. A None source becomes NULL through bind. Status is stored by its
    // name and read back with valueOf.
    update("INSERT INTO conversations VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", record.id, publicKey, sessionId, title,
      source.map(_.channelType), record.status.toString, TokenUsage.empty.asJson.noSpaces, now.toEpochMilli, now.toEpochMilli)
    record

  def getConversation(id: String): Option[ConversationRecord] =
    // id is the primary key, so there is at most one row.
    query("SELECT * FROM conversations WHERE id = ?", id)(conversationOf).headOption

  /** The user's conversations, most recently active first. */
  def listConversations(publicKey: String): List[ConversationRecord] =
    query("SELECT * FROM conversations WHERE public_key = ? ORDER BY updated_at DESC", publicKey)(conversationOf)

  def renameConversation(id: String, title: String): Boolean =
    // True only if a row matched. Bumping updated_at also moves the renamed conversation to the
    // top of listConversations.
    update("UPDATE conversations SET title = ?, updated_at = ? WHERE id = ?", title, Instant.now().toEpochMilli, id) > 0

  /** Deletes the conversation and its activities. */
  def deleteConversation(id: String): Boolean =
    // Activities are removed through ON DELETE CASCADE. SQLite applies it only on connections
    // where foreign-key enforcement is enabled.
    update("DELETE FROM conversations WHERE id = ?", id) > 0

  def updateConversationStatus(id: String, status: ConversationStatus): Unit =
    // An unknown id matches no row and passes silently.
    update("UPDATE conversations SET status = ?, updated_at = ? WHERE id = ?", status.toString, Instant.now().toEpochMilli, id)

  /**
   * Reading and writing the sum inside one transaction stops a concurrent add from being lost
   * between the SELECT and the UPDATE.
   */
  def addConversationUsage(id: String, usage: TokenUsage): Unit = pool.withConnection { c =>
    c.setAutoCommit(false)
    try
      // Uses queryOn on the same connection c. query would borrow another pooled connection that
      // sits outside this transaction.
      val current = queryOn(c, "SELECT usage_json FROM conversations WHERE id = ?", id)(r => usageOf(r.getString(1)))
      // An unknown id gives no row, so nothing is written and the commit is empty.
      current.headOption.foreach(u => updateOn(c, "UPDATE conversations SET usage_json = ? WHERE id = ?", (u + usage).asJson.noSpaces, id))
      c.commit()
    catch
      // Any failure, including an Error, rolls back and is rethrown. The finally block then turns
      // autocommit back on before the connection returns to the pool.
      case e: Throwable =>
        c.rollback()
        throw e
    finally c.setAutoCommit(true)
  }

  // ── Activities ──

  def createActivity(conversationId: String, input: ActivityInput): Activity =
    // A new activity starts as Processing, with no loops, not truncated, and every optional field
    // None.
    val activity = Activity(UUID.randomUUID().toString, conversationId, input, None, None, List.empty, None,
      ActivityStatus.Processing, Instant.now(), None, None, false, None)
    // loops_json is NOT NULL, so it gets "[]". truncated takes its default of 0, and the columns
    // left out stay NULL.
    update("INSERT INTO activities (id, conversation_id, input_json, loops_json, status, created_at) VALUES (?, ?, ?, ?, ?, ?)",
      activity.id, conversationId, input.asJson.noSpaces, "[]", activity.status.toString, activity.createdAt.toEpochMilli)
    // A separate statement that marks the conversation as active at the activity's creation time.
    update("UPDATE conversations SET updated_at = ? WHERE id = ?", activity.createdAt.toEpochMilli, conversationId)
    activity

  def getActivity(id: String): Option[Activity] =
    query("SELECT * FROM activities WHERE id = ?", id)(activityOf).headOption

  /** The conversation's activities, oldest first. */
  def listActivities(conversationId: String): List[Activity] =
    // Activities created in the same millisecond tie on created_at. rowid then keeps them in
    // insertion order.
    query("SELECT * FROM activities WHERE conversation_id = ? ORDER BY created_at, rowid", conversationId)(activityOf)

  def updateActivityStatus(id: String, status: ActivityStatus): Unit =
    // Leaves the conversation's updated_at unchanged.
    update("UPDATE activities SET status = ? WHERE id = ?", status.toString, id)

  def saveEnrichment(id: String, enrichment: Enrichment): Unit =
    update("UPDATE activities SET enrichment_json = ? WHERE id = ?", enrichment.asJson.noSpaces, id)

  def saveContextJson(id: String, json: String): Unit =
    // The text is stored as given. activityOf returns it raw as an Option, without decoding it.
    update("UPDATE activities SET context_json = ? WHERE id = ?", json, id)

  def completeActivity(id: String, response: String, status: ActivityStatus): Unit =
    // completed_at is set to now. activityOf turns it into Some only when the column is non-null.
    update("UPDATE activities SET response = ?, status = ?, completed_at = ? WHERE id = ?",
      response, status.toString, Instant.now().toEpochMilli, id)

  /** The loops and usage of a finished run, and whether its answer was cut. */
  def saveReasoningResult(id: String, loops: List[LoopRecord], usage: Option[TokenUsage], truncated: Boolean,
                          finishReason: Option[String]): Unit =
    // A None usage is written as NULL. truncated becomes 1 or 0, matching the != 0 test in
    // activityOf.
    update("UPDATE activities SET loops_json = ?, usage_json = ?, truncated = ?, finish_reason = ? WHERE id = ?",
      loops.asJson.noSpaces, usage.map(_.asJson.noSpaces), if truncated then 1 else 0, finishReason, id)

  /** The loops and the usage spent by a run that failed or was stopped. */
  def recordLostUsage(id: String, loops: List[LoopRecord], usage: Option[TokenUsage]): Unit =
    // Only loops and usage change. truncated and finish_reason keep whatever they held.
    update("UPDATE activities SET loops_json = ?, usage_json = ? WHERE id = ?", loops.asJson.noSpaces, usage.map(_.asJson.noSpaces), id)

  // ── Rows ──

  private def conversationOf(r: ResultSet): ConversationRecord =
    // A NULL channel_type gives None. valueOf throws IllegalArgumentException for a status name
    // that is not an enum case.
    ConversationRecord(r.getString("id"), r.getString("public_key"), r.getString("session_id"), r.getString("title"),
      Option(r.getString("channel_type")).map(ConversationSource(_)), ConversationStatus.valueOf(r.getString("status")),
      usageOf(r.getString("usage_json")), Instant.ofEpochMilli(r.getLong("created_at")), Instant.ofEpochMilli(r.getLong("updated_at")))

  /**
   * Bad or NULL JSON falls back to defaults: ActivityInput(None), an empty loop list, or None.
   */
  private def activityOf(r: ResultSet): Activity =
    Activity(r.getString("id"), r.getString("conversation_id"),
      json[ActivityInput](r.getString("input_json")).getOrElse(ActivityInput(None)),
      json[Enrichment](r.getString("enrichment_json")), Option(r.getString("context_json")),
      json[List[LoopRecord]](r.getString("loops_json")).getOrElse(List.empty), Option(r.getString("response")),
      ActivityStatus.valueOf(r.getString("status")), Instant.ofEpochMilli(r.getLong("created_at")),
      Option(r.getObject("completed_at")).map(_ => Instant.ofEpochMilli(r.getLong("completed_at"))),
      json[TokenUsage](r.getString("usage_json")), r.getInt("truncated") != 0, Option(r.getString("finish_reason")))

  /**
   * NULL or undecodable usage counts as zero usage, TokenUsage.empty.
   */
  private def usageOf(text: String): TokenUsage = json[TokenUsage](text).getOrElse(TokenUsage.empty)

  /**
   * Option(text) turns a SQL NULL into None. A decode error also gives None, so bad JSON looks the
   * same as an absent value.
   */
  private def json[A: Decoder](text: String): Option[A] = Option(text).flatMap(decode[A](_).toOption)

  // ── JDBC ──

  private def bind(st: PreparedStatement, params: Seq[Any]): Unit =
    // JDBC parameters are 1-based, so the index is shifted by one.
    params.zipWithIndex.foreach {
      // An empty Option is written as SQL NULL.
      case (None, i) => st.setNull(i + 1, Types.NULL)
      // A Some is unwrapped, so Option-typed values can be passed straight to update.
      case (Some(v), i) => st.setObject(i + 1, v)
      case (v, i) => st.setObject(i + 1, v)
    }

  /**
   * Borrows a connection for one statement and returns the affected row count.
   */
  private def update(sql: String, params: Any*): Int = pool.withConnection(updateOn(_, sql, params*))

  /**
   * The caller owns the connection. Only the statement is closed here.
   */
  private def updateOn(c: Connection, sql: String, params: Any*): Int =
    val st = c.prepareStatement(sql)
    try
      bind(st, params)
      st.executeUpdate()
    finally st.close()

  private def query[A](sql: String, params: Any*)(row: ResultSet => A): List[A] =
    pool.withConnection(queryOn(_, sql, params*)(row))

  /**
   * Rows are copied into a list before the finally block closes the statement, which also closes
   * its ResultSet. row must not keep the ResultSet.
   */
  private def queryOn[A](c: Connection, sql: String, params: Any*)(row: ResultSet => A): List[A] =
    val st = c.prepareStatement(sql)
    try
      bind(st, params)
      val rs = st.executeQuery()
      val out = ListBuffer.empty[A]
      while rs.next() do out += row(rs)
      out.toList
    finally st.close()
