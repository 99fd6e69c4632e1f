package hefty.core.instrument.security

import io.circe.*

import java.nio.file.Paths
import scala.util.matching.Regex

final case class PathBlocklistRule(
  id: String,
  appliesTo: Set[String],
  enabled: Boolean,
  blockedPaths: Set[String],
  blockedPatterns: List[String]
) extends SecurityRule:
  lazy val blockedRegexes: List[Regex] = blockedPatterns.map(_.r)

  /**
   * Blocked if the normalized path starts with a normalized blocked path, or if any pattern
   * matches anywhere in it; findFirstIn searches, it does not require a full match.
   */
  def isBlocked(path: String): Boolean =
    val normalized = normalizePath(path)
    blockedPaths.exists(bp => normalized.startsWith(normalizePath(bp))) ||
    blockedRegexes.exists(_.findFirstIn(normalized).isDefined)

  /**
   * Only a leading "~" expands, so "~/x" becomes user.home + "/x". normalize() folds "a/../b" to
   * "b" but does not make the path absolute or resolve links. Paths.get throws
   * InvalidPathException on strings the platform rejects, and isBlocked does not catch it.
   */
  private def normalizePath(path: String): String =
    val expanded = if path.startsWith("~") then System.getProperty("user.home") + path.drop(1) else path
    Paths.get(expanded).normalize().toString

object PathBlocklistRule:
  implicit val encoder: Encoder[PathBlocklistRule] = Encoder.instance { r =>
    Json.obj(
      "ruleType" -> Json.fromString("path_blocklist"),
      "id" -> Json.fromString(r.id),
      "appliesTo" -> Json.arr(r.appliesTo.map(Json.fromString).toSeq*),
      "enabled" -> Json.fromBoolean(r.enabled),
      "blockedPaths" -> Json.arr(r.blockedPaths.map(Json.fromString).toSeq*),
      "blockedPatterns" -> Json.arr(r.blockedPatterns.map(Json.fromString)*)
    )
  }

  implicit val decoder: Decoder[PathBlocklistRule] = Decoder.instance { cursor =>
    for
      id <- cursor.get[String]("id")
      appliesTo <- cursor.get[Set[String]]("appliesTo")
      enabled <- cursor.getOrElse[Boolean]("enabled")(true)
      blockedPaths <- cursor.get[Set[String]]("blockedPaths")
      blockedPatterns <- cursor.getOrElse[List[String]]("blockedPatterns")(Nil)
    yield PathBlocklistRule(id, appliesTo, enabled, blockedPaths, blockedPatterns)
  }
