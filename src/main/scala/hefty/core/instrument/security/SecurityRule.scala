/*
 * Defines four kinds of security rule, each with an id, an appliesTo set and an enabled flag,
 * together with their checks and JSON codecs. Rules are written and read as flat JSON objects
 * whose "ruleType" field picks the concrete type, and the trait-level codecs just dispatch to each
 * companion's codec. Path, command and host rules expose isBlocked, which normalizes its input and
 * tests the fixed lists before the regex lists. Regexes are searched with findFirstIn, so they
 * match anywhere in the input unless anchored.
 */
package hefty.core.instrument.security

import io.circe.*
import scala.util.matching.Regex
import java.nio.file.Paths
import java.net.URI

// ============================================================================
// Security Rules
// ============================================================================

sealed trait SecurityRule:
  def id: String
  def appliesTo: Set[String]
  def enabled: Boolean

object SecurityRule:
  /**
   * Each subtype encoder writes its own ruleType tag, which is what the decoder below reads back;
   * a new subtype needs a case here, a tag in its encoder and a matching case in the decoder.
   */
  given Encoder[SecurityRule] = Encoder.instance {
      case r: ParamRegexRule => ParamRegexRule.encoder(r)
      case r: PathBlocklistRule => PathBlocklistRule.encoder(r)
      case r: CommandBlocklistRule => CommandBlocklistRule.encoder(r)
      case r: HostBlocklistRule => HostBlocklistRule.encoder(r)
  }

  /**
   * A missing or non-string ruleType fails before any other field is read; an unrecognized tag
   * gives a DecodingFailure carrying the cursor history.
   */
  given Decoder[SecurityRule] = Decoder.instance { cursor =>
    cursor.get[String]("ruleType").flatMap {
      case "param_regex" => ParamRegexRule.decoder.tryDecode(cursor)
      case "path_blocklist" => PathBlocklistRule.decoder.tryDecode(cursor)
      case "command_blocklist" => CommandBlocklistRule.decoder.tryDecode(cursor)
      case "host_blocklist" => HostBlocklistRule.decoder.tryDecode(cursor)
      case other => Left(DecodingFailure(s"Unknown rule type: $other", cursor.history))
    }
  }


// ============================================================================
// Security Rules
// ============================================================================

final case class ParamRegexRule(
  id: String,
  appliesTo: Set[String],
  enabled: Boolean,
  paramName: String,
  allowPattern: Option[String],
  denyPattern: Option[String],
  sanitizePattern: Option[String],
  sanitizeReplacement: Option[String]
) extends SecurityRule:
  /**
   * Compiled on first access, so a malformed pattern throws PatternSyntaxException when the regex
   * is first used, not when the rule is decoded.
   */
  lazy val allowRegex: Option[Regex] = allowPattern.map(_.r)
  lazy val denyRegex: Option[Regex] = denyPattern.map(_.r)
  lazy val sanitizeRegex: Option[Regex] = sanitizePattern.map(_.r)

object ParamRegexRule:
  implicit val encoder: Encoder[ParamRegexRule] = Encoder.instance { r =>
    Json.obj(
      "ruleType" -> Json.fromString("param_regex"),
      "id" -> Json.fromString(r.id),
      "appliesTo" -> Json.arr(r.appliesTo.map(Json.fromString).toSeq*),
      "enabled" -> Json.fromBoolean(r.enabled),
      "paramName" -> Json.fromString(r.paramName),
      "allowPattern" -> r.allowPattern.map(Json.fromString).getOrElse(Json.Null),
      "denyPattern" -> r.denyPattern.map(Json.fromString).getOrElse(Json.Null),
      "sanitizePattern" -> r.sanitizePattern.map(Json.fromString).getOrElse(Json.Null),
      "sanitizeReplacement" -> r.sanitizeReplacement.map(Json.fromString).getOrElse(Json.Null)
    )
  }

  /**
   * enabled defaults to true when absent; the four optional patterns decode to None when the field
   * is missing or null, which matches the nulls the encoder writes.
   */
  implicit val decoder: Decoder[ParamRegexRule] = Decoder.instance { cursor =>
    for
      id <- cursor.get[String]("id")
      appliesTo <- cursor.get[Set[String]]("appliesTo")
      enabled <- cursor.getOrElse[Boolean]("enabled")(true)
      paramName <- cursor.get[String]("paramName")
      allowPattern <- cursor.get[Option[String]]("allowPattern")
      denyPattern <- cursor.get[Option[String]]("denyPattern")
      sanitizePattern <- cursor.get[Option[String]]("sanitizePattern")
      sanitizeReplacement <- cursor.get[Option[String]]("sanitizeReplacement")
    yield ParamRegexRule(id, appliesTo, enabled, paramName, allowPattern, denyPattern, sanitizePattern, sanitizeReplacement)
  }


final case class PathBlocklistRule(
  id: String,
  appliesTo: Set[String],
  enabled: Boolean,
  blockedPaths: Set[String],
  blockedPatterns: List[String]
) extends SecurityRule:
  lazy val blockedRegexes: List[Regex] = blockedPatterns.map(_.r)

  /**
   * The input and each blocked path both go through normalizePath, so "/tmp/../etc/shadow" becomes
   * "/etc/shadow" and matches by prefix; the prefix test is on strings, so "/etc/passwd" also
   * blocks "/etc/passwd-".
   */
  def isBlocked(path: String): Boolean =
    val normalized = normalizePath(path)
    blockedPaths.exists(bp => normalized.startsWith(normalizePath(bp))) ||
    blockedRegexes.exists(_.findFirstIn(normalized).isDefined)

  /**
   * A leading "~" is replaced by the user.home system property, so "~/.ssh/id_rsa" becomes the
   * home directory plus "/.ssh/id_rsa" before normalize() drops "." and ".." segments.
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


final case class CommandBlocklistRule(
  id: String,
  appliesTo: Set[String],
  enabled: Boolean,
  blockedCommands: Set[String],
  blockedPatterns: List[String]
) extends SecurityRule:
  lazy val blockedRegexes: List[Regex] = blockedPatterns.map(_.r)

  /**
   * Listed commands match as case-insensitive substrings of the trimmed input, so "sudo MKFS
   * /dev/sdb" hits "mkfs"; the regexes are searched in the original command text and are
   * case-sensitive unless a pattern sets (?i).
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


final case class HostBlocklistRule(
  id: String,
  appliesTo: Set[String],
  enabled: Boolean,
  blockedHosts: Set[String],
  blockedPatterns: List[String],
  allowOnlyHosts: Option[Set[String]]
) extends SecurityRule:
  lazy val blockedRegexes: List[Regex] = blockedPatterns.map(_.r)

  def isBlocked(url: String): Boolean =
    try
      val uri = new URI(url)
      // getHost returns null for URIs without a host part, such as "mailto:" or relative ones;
      // that becomes an empty host, which ends with no non-empty suffix.
      val host = Option(uri.getHost).getOrElse("")

      allowOnlyHosts match
        case Some(allowed) => !allowed.exists(host.endsWith)
        case None =>
          blockedHosts.exists(host.endsWith) ||
          blockedRegexes.exists(_.findFirstIn(url).isDefined)
    catch
      // Any parse failure, such as a URISyntaxException from a malformed URL, counts as blocked.
      case _: Exception => true

object HostBlocklistRule:
  implicit val encoder: Encoder[HostBlocklistRule] = Encoder.instance { r =>
    Json.obj(
      "ruleType" -> Json.fromString("host_blocklist"),
      "id" -> Json.fromString(r.id),
      "appliesTo" -> Json.arr(r.appliesTo.map(Json.fromString).toSeq*),
      "enabled" -> Json.fromBoolean(r.enabled),
      "blockedHosts" -> Json.arr(r.blockedHosts.map(Json.fromString).toSeq*),
      "blockedPatterns" -> Json.arr(r.blockedPatterns.map(Json.fromString)*),
      "allowOnlyHosts" -> r.allowOnlyHosts.map(s => Json.arr(s.map(Json.fromString).toSeq*)).getOrElse(Json.Null)
    )
  }

  /**
   * allowOnlyHosts decodes to None when missing or null, which puts isBlocked in blocklist mode.
   */
  implicit val decoder: Decoder[HostBlocklistRule] = Decoder.instance { cursor =>
    for
      id <- cursor.get[String]("id")
      appliesTo <- cursor.get[Set[String]]("appliesTo")
      enabled <- cursor.getOrElse[Boolean]("enabled")(true)
      blockedHosts <- cursor.get[Set[String]]("blockedHosts")
      blockedPatterns <- cursor.getOrElse[List[String]]("blockedPatterns")(Nil)
      allowOnlyHosts <- cursor.get[Option[Set[String]]]("allowOnlyHosts")
    yield HostBlocklistRule(id, appliesTo, enabled, blockedHosts, blockedPatterns, allowOnlyHosts)
  }
