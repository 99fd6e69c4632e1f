/*
 * Defines four licence levels ranked 0 to 3 with string slugs, plus helpers to look them up,
 * compare and merge them by rank, and to turn a short-form DER UTF8String from a certificate
 * extension into a level that certificates may grant.
 */
package unnamed

import java.nio.{ByteBuffer}
import scala.util.Try
import java.nio.charset.StandardCharsets

enum LicenseLevel(val slug: String, private[unnamed] val rank: Int):
  case Basic extends LicenseLevel("basic", 0)
  case Professional extends LicenseLevel("professional", 1)
  case Premium extends LicenseLevel("premium", 2)
  case Enterprise extends LicenseLevel("enterprise", 3)

object LicenseLevel:
  /**
   * Basic is left out, so an extension reading "basic" decodes to None.
   */
  private val certificateLevels = List(LicenseLevel.Professional, LicenseLevel.Premium, LicenseLevel.Enterprise)
  private val extensionOid = "1.3.6.1.4.1.141141.1"
  private val Utf8StringTag = 0x0c

  /**
   * The max calls in highest and mergeLevels use this rank order, so Premium (2) outranks
   * Professional (1).
   */
  private given Ordering[LicenseLevel] = Ordering.by(_.rank)

  def getExtensionOid: String = extensionOid

  def highest(levels: Iterable[LicenseLevel]): Option[LicenseLevel] =
    if levels.isEmpty then None else Some(levels.max)

  def fromSlug(slug: String): Option[LicenseLevel] =
    LicenseLevel.values.find(_.slug == slug)

  def isHigherThan(level: LicenseLevel, slug: String): Boolean =
    fromSlug(slug).exists(other => level.rank > other.rank)

  def mergeLevels(slug: Option[String], level: Option[LicenseLevel]): Option[String] =
    (slug.flatMap(fromSlug), level) match
      // An absent incoming level keeps the slug as given, even one fromSlug does not recognise,
      // while an unrecognised slug yields to any incoming level.
      case (_, None)                        => slug
      case (None, Some(level))              => Some(level.slug)
      case (Some(existing), Some(incoming)) => Some(List(existing, incoming).max.slug)

  /**
   * Decodes a DER UTF8String and validates it represents a licence level
   * that may be granted by a certificate.
   */
  def decodeLevel(bs: Array[Byte]): Option[LicenseLevel] =
    (if bs.length < 2 then None
     else
       val tag = bs(0) & 0xff
       val len = bs(1) & 0xff
       if tag != Utf8StringTag || len >= 128 || len != bs.length - 2 then None
       else Try(decodeUtf8(bs.drop(2))).toOption
    ).flatMap(fromSlug(_).filter(certificateLevels.contains))

  /**
   * A fresh decoder reports malformed bytes by throwing, and decodeLevel's Try turns that into
   * None.
   */
  private def decodeUtf8(bs: Array[Byte]): String =
    StandardCharsets.UTF_8
      .newDecoder()
      .decode(ByteBuffer.wrap(bs))
      .toString
