package unnamed

private object DocumentSqlHelpers:
  /** Common words left out of full-text queries. */
  val stopWords = Set(
    "a",
    "an",
    "the",
    "and",
    "or",
    "but",
    "in",
    "on",
    "at",
    "to",
    "for",
    "of",
    "with",
    "by",
    "from",
    "is",
    "it",
    "be",
    "as",
    "do",
    "if",
    "not",
    "no",
    "so",
    "up",
    "he",
    "she",
    "we",
    "me",
    "my",
    "am",
    "are",
    "was",
    "has",
    "had",
    "its",
    "can",
    "may",
    "did",
    "got",
    "how",
    "all",
    "new",
    "get",
    "i",
    "you",
    "your",
    "this",
    "that",
    "will",
    "just",
    "help",
    "want",
    "need",
    "please",
    "would",
    "could",
    "should",
    "what",
    "when",
    "where",
    "which",
    "who",
    "why",
    "some",
  )

  /** Encodes the floats as little-endian bytes, four per value. */
  def floatsToBytes(vector: Vector[Float]): Array[Byte] =
    // Four bytes per float: 3 floats allocate 12 bytes, and putFloat fills the buffer exactly, so
    // array() has no spare tail.
    val buffer = java.nio.ByteBuffer
      .allocate(vector.size * java.lang.Float.BYTES)
      .order(java.nio.ByteOrder.LITTLE_ENDIAN)
    vector.foreach(buffer.putFloat)
    buffer.array()

  /** Decodes little-endian floats; trailing bytes that do not fill a float are ignored. */
  def bytesToFloats(bytes: Array[Byte]): Vector[Float] =
    val buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    // Integer division drops leftovers: 10 bytes give 2 floats and the last 2 bytes are never
    // read.
    Vector.fill(bytes.length / java.lang.Float.BYTES)(buffer.getFloat())

  /** Builds an OR query: hyphenated terms become quoted phrases, other words of at least three
    * letters that are not stop words become prefix terms. Returns `*` when nothing is left.
    */
  def buildFtsQuery(value: String): String =
    // Matches runs of alphanumerics joined by single hyphens, such as "reset-password" or "a-b-c".
    val quotedPhraseRegex = "[a-zA-Z0-9]+-[a-zA-Z0-9]+(?:-[a-zA-Z0-9]+)*".r
    val phraseTerms = quotedPhraseRegex.findAllIn(value).toList.distinct.take(5)
    // Phrases are blanked out first so their pieces do not come back as separate words; every
    // other non-alphanumeric becomes a space.
    val sanitized = quotedPhraseRegex
      .replaceAllIn(value, " ")
      .replaceAll("[^a-zA-Z0-9\\s]", " ")
      .split("\\s+")
      .toSeq
      .filter(word => word.length >= 3 && !stopWords.contains(word.toLowerCase))
      .distinct
      .take(12)

    // "how to reset-password fast" becomes "\"reset password\" OR fast*", since "how" is a stop
    // word and "to" is too short.
    val phraseParts = phraseTerms.map(term => "\"" + term.replace('-', ' ') + "\"")
    val wordParts = sanitized.map(term => s"$term*")
    val parts = (phraseParts ++ wordParts).distinct
    // With no usable term the query is "*", not an empty string.
    if parts.isEmpty then "*"
    else parts.mkString(" OR ")

  /** Indexes the row with the given id under its rowid; does nothing when that row does not exist.
    * An external-content index must lose the old entry through deleteRowById before the row changes,
    * while the row still holds the values that entry was built from.
    */
  def replaceRowById(
    connection: java.sql.Connection,
    table: String,
    ftsTable: String,
    id: String,
    values: Seq[(String, String)]
  ): Unit =
    val rowIdOpt =
      // Table names are spliced into the SQL text; only the id and values are bound as parameters.
      val statement = connection.prepareStatement(s"SELECT rowid FROM $table WHERE id = ?")
      try
        statement.setString(1, id)
        val resultSet = statement.executeQuery()
        try Option.when(resultSet.next())(resultSet.getLong("rowid"))
        finally resultSet.close()
      finally statement.close()

    rowIdOpt.foreach { rowId =>
      val columns = values.map(_._1).mkString(", ")
      val params = values.map(_ => "?").mkString(", ")
      val insertStatement =
        // Two columns give "(rowid, a, b) VALUES (?, ?, ?)", so the value slots start at 2.
        connection.prepareStatement(s"INSERT INTO $ftsTable(rowid, $columns) VALUES (?, $params)")
      try
        insertStatement.setLong(1, rowId)
        values.zipWithIndex.foreach { case ((_, value), index) =>
          // JDBC parameters start at 1 and slot 1 holds the rowid.
          insertStatement.setString(index + 2, value)
        }
        insertStatement.executeUpdate()
      finally insertStatement.close()
    }

  /** Deletes the full-text row sharing the rowid of the row with the given id, ignoring SQL errors
    * of the delete itself.
    */
  def deleteRowById(
    connection: java.sql.Connection,
    table: String,
    ftsTable: String,
    id: String
  ): Unit =
    val statement = connection.prepareStatement(s"SELECT rowid FROM $table WHERE id = ?")
    try
      statement.setString(1, id)
      val resultSet = statement.executeQuery()
      try
        // Only the first row with this id is used.
        if resultSet.next() then
          val rowId = resultSet.getLong("rowid")
          val deleteStatement =
            connection.prepareStatement(s"DELETE FROM $ftsTable WHERE rowid = ?")
          try
            deleteStatement.setLong(1, rowId)
            deleteStatement.executeUpdate()
          catch case _: java.sql.SQLException => ()
          finally deleteStatement.close()
      finally resultSet.close()
    finally statement.close()

  /** Runs the statement, swallowing only "duplicate column name" errors. */
  def executeIgnoringDuplicateColumn(statement: java.sql.Statement, sql: String): Unit =
    try statement.execute(sql)
    catch
      case error: java.sql.SQLException =>
        // A null message counts as empty and is rethrown; matching is case-insensitive.
        val message = Option(error.getMessage).map(_.toLowerCase).getOrElse("")
        if !message.contains("duplicate column name") then throw error
