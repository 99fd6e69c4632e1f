package unnamed

import java.io.ByteArrayInputStream
import java.security.cert.{CertificateFactory, X509Certificate}
import java.util.Base64

/** Reads the X.509 certificates of a PEM text, in their order. */
object PemParser:
  private val Block = "(?s)-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----".r

  /** Nil for a text holding no certificate block; throws when a block cannot be decoded or parsed. */
  def parse(pem: String): List[X509Certificate] =
    val factory = CertificateFactory.getInstance("X.509")
    Block.findAllMatchIn(pem).map { m =>
      val der = Base64.getMimeDecoder.decode(m.group(1).trim)
      factory.generateCertificate(new ByteArrayInputStream(der)).asInstanceOf[X509Certificate]
    }.toList
