package hefty.core.instrument.security

import io.circe.*

import scala.util.matching.Regex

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
   * Patterns compile on first read, not at decode time, so an invalid pattern throws
   * PatternSyntaxException when the regex is first used, not when the rule is decoded.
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
   * "enabled" defaults to true when absent. The four pattern fields decode as Option, so an absent
   * key and null both give None. The encoder writes null for None, so a round trip keeps them.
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
