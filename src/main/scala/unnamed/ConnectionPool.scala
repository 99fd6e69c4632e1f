package unnamed

import java.nio.file.Path
import java.sql.{Connection, DriverManager}
import java.util.concurrent.ArrayBlockingQueue

/** Makes sure the SQLite driver and its native library load before anything opens a database. */
object DatabaseSetup:
  def ensure(): Unit =
    Class.forName("org.sqlite.JDBC")
    val probe = DriverManager.getConnection("jdbc:sqlite::memory:")
    try probe.createStatement().execute("SELECT 1")
    finally probe.close()

/** A fixed set of SQLite connections to one database file, lent out one caller at a time. */
final class ConnectionPool(dbPath: Path, size: Int = 4):
  private val idle = new ArrayBlockingQueue[Connection](size)
  (1 to size).foreach(_ => idle.add(open()))

  private def open(): Connection =
    val c = DriverManager.getConnection(s"jdbc:sqlite:${dbPath.toAbsolutePath}")
    val st = c.createStatement()
    try
      st.execute("PRAGMA journal_mode=WAL")
      st.execute("PRAGMA busy_timeout=10000")
      st.execute("PRAGMA foreign_keys=ON")
    finally st.close()
    c

  def withConnection[T](f: Connection => T): T =
    val c = idle.take()
    try f(c)
    finally idle.put(c)

  def close(): Unit =
    var c = idle.poll()
    while c != null do
      c.close()
      c = idle.poll()
