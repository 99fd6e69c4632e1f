/*
 * Holds each secret as a value with an optional description in a concurrent map, filled once from
 * the JSON file when the store is built; every set rewrites the whole file, sorted by key.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.parser.parse

import java.nio.file.{Files, Path}
import scala.collection.concurrent.TrieMap

/** Secrets (API keys and the like) kept in a JSON file in the data dir, readable by the owner only. */
final class SecretStore(file: Path) extends LazyLogging:
  private val secrets = TrieMap.from(load())

  private def load(): Map[String, (String, Option[String])] =
    if !Files.exists(file) then Map.empty
    else
      // A file that does not parse as a JSON object gives an empty store, and entries without a
      // string value are dropped.
      parse(Files.readString(file)).toOption.flatMap(_.asObject).map(_.toMap.flatMap { (k, v) =>
        v.hcursor.get[String]("value").toOption.map(k -> (_, v.hcursor.get[String]("description").toOption))
      }).getOrElse(Map.empty)

  def get(key: String): Option[String] = secrets.get(key).map(_._1)

  def set(key: String, value: String, description: Option[String]): Unit = synchronized {
    secrets.put(key, (value, description))
    val json = Json.fromFields(secrets.toList.sortBy(_._1).map { case (k, (v, d)) =>
      k -> Json.obj("value" -> Json.fromString(v), "description" -> d.fold(Json.Null)(Json.fromString))
    })
    Files.writeString(file, json.spaces2)
    // On file systems without POSIX permissions, the file keeps its default ones.
    try Files.setPosixFilePermissions(file, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"))
    catch case _: UnsupportedOperationException => ()
  }
