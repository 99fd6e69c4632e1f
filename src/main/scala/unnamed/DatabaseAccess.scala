package unnamed

import java.sql.Connection

/**
 * Implementers supply only getPool. Every query borrows a connection from it through
 * runInConnection.
 */
trait DatabaseAccess {
  def getPool: ConnectionPool

  def runInConnection[T](f: Connection => T): T = getPool.withConnection(f)

  def embeddingToBytes(vector: Vector[Float]): Array[Byte] = DocumentSqlHelpers.embeddingToBytes(vector)

  def bytesToEmbedding(bytes: Array[Byte]): Vector[Float] = DocumentSqlHelpers.bytesToEmbedding(bytes)

  def toFtsQuery(query: String): String = DocumentSqlHelpers.toFtsQuery(query)
}
