/*
 * Gives stores a connection pool plus shared helpers for running code on a pooled connection and
 * converting embeddings and search text.
 */
package unnamed

import java.sql.Connection

trait DatabaseAccess {
  def getPool: ConnectionPool

  def runInConnection[T](f: Connection => T): T = getPool.withConnection(f)

  def embeddingToBytes(vector: Vector[Float]): Array[Byte] = DocumentSqlHelpers.floatsToBytes(vector)

  def bytesToEmbedding(bytes: Array[Byte]): Vector[Float] = DocumentSqlHelpers.bytesToFloats(bytes)

  def toFtsQuery(query: String): String = DocumentSqlHelpers.buildFtsQuery(query)
}
