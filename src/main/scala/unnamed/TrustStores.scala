/*
 * Builds a trust manager from any mix of CA sources, such as the JDK's own CAs, a PEM file or a
 * directory of .pem and .crt files. Sources are read only when load runs. A source that throws is
 * recorded as failed and skipped, while the others still load. install takes a ready SSLContext,
 * makes it the JVM default and Pekko HTTP's client default, and uses the LoadResult only for its
 * log line.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.{ConnectionContext, Http}

import java.io.ByteArrayInputStream
import java.nio.file.{Files, Path}
import java.security.KeyStore
import java.security.cert.{CertificateFactory, X509Certificate}
import javax.net.ssl.{SSLContext, TrustManager, TrustManagerFactory, X509TrustManager}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** A place CA certificates come from; `certificates()` reads it each time it is called. */
final case class CaSource(label: String, certificates: () => List[X509Certificate])

object CaSources:
  def fromPath(path: Path, label: Option[String] = None): CaSource =
    CaSource(label.getOrElse(path.toString), () => readPem(path))

  private[unnamed] def readPem(path: Path): List[X509Certificate] =
    // Reads the whole file and keeps only X.509 certificates. A file that does not parse throws,
    // which load records against the source's label.
    CertificateFactory.getInstance("X.509")
      .generateCertificates(new ByteArrayInputStream(Files.readAllBytes(path)))
      .asScala.toList.collect { case c: X509Certificate => c }

object CaDirectorySources:
  /** Every .pem or .crt file directly in the directory, in name order. */
  def fromDirectory(dir: Path): CaSource =
    // A single unreadable or malformed file makes the whole directory source fail in load, so the
    // directory's other files are not loaded either.
    CaSource(dir.toString, () =>
      Files.list(dir).iterator().asScala.toList
        .filter(p => Files.isRegularFile(p) && p.getFileName.toString.toLowerCase.matches(".*\\.(pem|crt)"))
        .sortBy(_.getFileName.toString)
        .flatMap(CaSources.readPem))

object TrustStores extends LazyLogging:
  /** How many certificates each source gave, and the sources that could not be read. */
  final case class LoadResult(loaded: Map[String, Int], failed: Map[String, String])

  /** The JDK's own trusted CAs. */
  val standardSources: List[CaSource] = List(CaSource("jdk-cacerts", () => {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // A null KeyStore makes the factory fall back to the JDK's default trusted CAs.
    tmf.init(null: KeyStore)
    tmf.getTrustManagers.toList.collect { case x: X509TrustManager => x.getAcceptedIssuers.toList }.flatten
  }))

  def load(sources: List[CaSource]): (TrustManager, LoadResult) =
    val ks = KeyStore.getInstance(KeyStore.getDefaultType)
    // Loading with a null stream and password creates an empty keystore to fill.
    ks.load(null, null)
    val outcomes = sources.map(s => s.label -> Try(s.certificates()))
    // Entry aliases are the label plus an index, e.g. jdk-cacerts-0. Two sources with the same
    // label therefore overwrite each other's entries, and LoadResult, keyed by label, keeps only
    // one count for them.
    for (label, certs) <- outcomes; (cert, i) <- certs.getOrElse(Nil).zipWithIndex do
      ks.setCertificateEntry(s"$label-$i", cert)
    // String.valueOf turns a null exception message into the text null instead of throwing.
    val result = LoadResult(
      outcomes.collect { case (l, scala.util.Success(cs)) => l -> cs.size }.toMap,
      outcomes.collect { case (l, scala.util.Failure(e)) => l -> String.valueOf(e.getMessage) }.toMap)
    result.failed.foreach((l, e) => logger.warn(s"CA source $l could not be read: $e"))
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(ks)
    (tmf.getTrustManagers.head, result)

  /** Makes the context the JVM's default and Pekko HTTP's default for outgoing HTTPS. */
  def install(sslContext: SSLContext, result: LoadResult, system: ActorSystem): Unit =
    // This default affects every later SSLContext.getDefault user in the JVM, not only Pekko HTTP.
    SSLContext.setDefault(sslContext)
    Http(system).setDefaultClientHttpsContext(ConnectionContext.httpsClient(sslContext))
    logger.info(s"Trust store installed: ${result.loaded.values.sum} CA certificate(s) from ${result.loaded.size} source(s)")
