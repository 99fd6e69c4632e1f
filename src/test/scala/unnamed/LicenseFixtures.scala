/*
 * Builds real X.509 certificates for license tests without a certificate library. The to-be-signed
 * structure is written as raw DER, signed with SHA256withECDSA, and parsed back by the JDK
 * CertificateFactory. issue makes a fresh 256-bit EC key pair per call and signs with the issuer's
 * key, or with its own key when there is no issuer, so a chain is built by passing an earlier
 * Issued. Issued gives PEM text and a trust anchor.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.security.{KeyPair, KeyPairGenerator, Signature}
import java.security.cert.{CertificateFactory, X509Certificate}
import java.time.{Instant, ZoneOffset}
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.DAYS
import java.util.Base64
import scala.util.Random

/** Test certificates built with JDK code: a minimal DER writer, EC keys, SHA256withECDSA. */
object LicenseFixtures:
  final case class Issued(cert: X509Certificate, keys: KeyPair, cn: String):
    def pem: String =
      s"-----BEGIN CERTIFICATE-----\n${Base64.getMimeEncoder.encodeToString(cert.getEncoded)}\n-----END CERTIFICATE-----\n"
    def anchor: LicenseTrustAnchor = LicenseTrustAnchor(cert, LicenseRootLoader.sha256Hex(cert))

  private def tlv(tag: Int, content: Array[Byte]): Array[Byte] =
    val len = content.length
    val lenBytes =
      // The short form is used below 128; otherwise the first byte is 0x80 plus the count of
      // big-endian length bytes. So 300 is 82 01 2C, and 200 is 81 C8 because the sign byte
      // toByteArray adds is dropped.
      if len < 128 then Array(len.toByte)
      else { val b = BigInt(len).toByteArray.dropWhile(_ == 0); (0x80 | b.length).toByte +: b }
    Array(tag.toByte) ++ lenBytes ++ content
  private def seq(parts: Array[Byte]*): Array[Byte] = tlv(0x30, parts.flatten.toArray)
  private def oid(s: String): Array[Byte] =
    val n = s.split('.').map(BigInt(_))
    def base128(v: BigInt): Array[Byte] =
      // base128 emits 7-bit groups with the high bit set on all but the last, so 200 becomes 81 48
      // and 0 becomes a single 00.
      Iterator.iterate(v)(_ >> 7).takeWhile(_ > 0).map(x => (x & 0x7f).toInt).toList.reverse match
        case Nil => Array(0.toByte)
        case digits => (digits.init.map(d => (d | 0x80).toByte) :+ digits.last.toByte).toArray
    // The first two arcs share one value, first * 40 + second, as DER requires.
    tlv(0x06, ((n(0) * 40 + n(1)) +: n.drop(2)).flatMap(base128))
  private def bool(b: Boolean) = tlv(0x01, Array((if b then 0xff else 0).toByte))
  private def octets(b: Array[Byte]) = tlv(0x04, b)
  private def time(i: Instant) =
    tlv(0x18, DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC).format(i).getBytes(UTF_8))
  private def name(cn: String) = seq(tlv(0x31, seq(oid("2.5.4.3"), tlv(0x0c, cn.getBytes(UTF_8)))))
  private def ext(id: String, critical: Boolean, value: Array[Byte]) =
    // A non-critical extension leaves out the boolean entirely, since DER omits default values.
    seq(oid(id), if critical then bool(true) else Array.emptyByteArray, octets(value))

  /** A DER UTF8String, the value of the level extension. */
  def utf8(s: String): Array[Byte] = tlv(0x0c, s.getBytes(UTF_8))

  private val algorithm = seq(oid("1.2.840.10045.4.3.2"))
  private val now = Instant.now()

  /**
   * Issues a certificate; with no issuer it is self-signed. keyCertSign = Some(b) adds a key usage
   * of digitalSignature plus, if b, keyCertSign. levelValue is the raw extension content.
   */
  def issue(cn: String, issuer: Option[Issued] = None, ca: Boolean = false, keyCertSign: Option[Boolean] = None,
            level: Option[String] = None, levelValue: Option[Array[Byte]] = None, levelCritical: Boolean = true,
            from: Instant = now.minus(1, DAYS), until: Instant = now.plus(365, DAYS)): Issued =
    val gen = KeyPairGenerator.getInstance("EC")
    gen.initialize(256)
    val keys = gen.generateKeyPair()
    // levelValue, given as raw bytes, takes precedence over level, and each extension whose option
    // is empty is dropped.
    val extensions = List(
      Option.when(ca)(ext("2.5.29.19", true, seq(bool(true)))),
      keyCertSign.map(k => ext("2.5.29.15", true, tlv(0x03, if k then Array(2, 0x84).map(_.toByte) else Array(7, 0x80).map(_.toByte)))),
      levelValue.orElse(level.map(utf8)).map(v => ext(LicenseLevel.getExtensionOid, levelCritical, v))
    ).flatten
    // The serial is a random BigInt from 1 to 2^63, and toByteArray prefixes a zero byte when the
    // top bit is set so the DER integer stays positive. The issuer name is the issuer's cn, or the
    // subject's own cn when self-signed. The extensions wrapper appears only when some extension
    // exists.
    val tbs = seq(
      tlv(0xa0, tlv(0x02, Array(2.toByte))),
      tlv(0x02, BigInt(63, Random).+(1).toByteArray),
      algorithm,
      name(issuer.fold(cn)(_.cn)),
      seq(time(from), time(until)),
      name(cn),
      keys.getPublic.getEncoded,
      if extensions.isEmpty then Array.emptyByteArray else tlv(0xa3, seq(extensions*)))
    val signer = Signature.getInstance("SHA256withECDSA")
    signer.initSign(issuer.fold(keys)(_.keys).getPrivate)
    signer.update(tbs)
    // The leading 0 byte is the unused-bits count that a DER bit string starts with.
    val der = seq(tbs, algorithm, tlv(0x03, 0.toByte +: signer.sign()))
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).asInstanceOf[X509Certificate]
    Issued(cert, keys, cn)
