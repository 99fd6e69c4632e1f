package hefty.core.instrument.security

import io.circe.*

import java.net.URI
import scala.util.matching.Regex

final case class HostBlocklistRule(
  id: String,
  appliesTo: Set[String],
  enabled: Boolean,
  blockedHosts: Set[String],
  blockedPatterns: List[String],
  allowOnlyHosts: Option[Set[String]]
) extends SecurityRule:
  lazy val blockedRegexes: List[Regex] = blockedPatterns.map(_.r)

  /**
   * When allowOnlyHosts is set, it replaces the blocklist: blockedHosts and patterns are ignored,
   * and a host passes only if it ends with an allowed entry. Otherwise a host suffix match, or a
   * pattern match on the full URL, blocks.
   */
  def isBlocked(url: String): Boolean =
    try
      // URISyntaxException on an unparsable URL is caught below as blocked. getHost is null
      // without an authority, e.g. "mailto:x", so host becomes "".
      val uri = new URI(url)
      val host = Option(uri.getHost).getOrElse("")

      allowOnlyHosts match
        case Some(allowed) => !allowed.exists(host.endsWith)
        case None =>
          blockedHosts.exists(host.endsWith) ||
          blockedRegexes.exists(_.findFirstIn(url).isDefined)
    catch
      // Any exception counts as blocked.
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
