package hefty.core.instrument.security

import io.circe.*

import scala.util.matching.Regex

final case class CommandBlocklistRule(
  id: String,
  appliesTo: Set[String],
  enabled: Boolean,
  blockedCommands: Set[String],
  blockedPatterns: List[String]
) extends SecurityRule:
  lazy val blockedRegexes: List[Regex] = blockedPatterns.map(_.r)

  /**
   * Plain entries are substring checks on the trimmed, lower-cased command against each
   * lower-cased entry, so "MKFS.ext4 /dev/sdb" matches "mkfs". Patterns run on the raw command, so
   * they stay case-sensitive and see the untrimmed text.
   */
  def isBlocked(command: String): Boolean =
    val normalized = command.trim.toLowerCase
    blockedCommands.exists(c => normalized.contains(c.toLowerCase)) ||
    blockedRegexes.exists(_.findFirstIn(command).isDefined)

object CommandBlocklistRule:
  implicit val encoder: Encoder[CommandBlocklistRule] = Encoder.instance { r =>
    Json.obj(
      "ruleType" -> Json.fromString("command_blocklist"),
      "id" -> Json.fromString(r.id),
      "appliesTo" -> Json.arr(r.appliesTo.map(Json.fromString).toSeq*),
      "enabled" -> Json.fromBoolean(r.enabled),
      "blockedCommands" -> Json.arr(r.blockedCommands.map(Json.fromString).toSeq*),
      "blockedPatterns" -> Json.arr(r.blockedPatterns.map(Json.fromString)*)
    )
  }

  implicit val decoder: Decoder[CommandBlocklistRule] = Decoder.instance { cursor =>
    for
      id <- cursor.get[String]("id")
      appliesTo <- cursor.get[Set[String]]("appliesTo")
      enabled <- cursor.getOrElse[Boolean]("enabled")(true)
      blockedCommands <- cursor.get[Set[String]]("blockedCommands")
      blockedPatterns <- cursor.getOrElse[List[String]]("blockedPatterns")(Nil)
    yield CommandBlocklistRule(id, appliesTo, enabled, blockedCommands, blockedPatterns)
  }
