/*
 * Gives tests a running program. A self-signed EC root, made once with keytool, becomes the trust
 * anchor. An actor system is built over the loaded config with the test settings on top, and
 * AppBootstrap starts the services and binds a free local port. The result is a Running handle
 * that sends HTTP requests, signs in, builds bearer headers and shuts the system down. If startup
 * fails, the actor system is terminated before the error is rethrown.
 */
package unnamed

import com.typesafe.config.{ConfigFactory, ConfigValueFactory}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http.ServerBinding

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.security.KeyStore
import java.security.cert.X509Certificate
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.*

/** Starts the program behind the licence gate with a root made here by keytool, and talks HTTP to it. */
object TestApp:
  private val storePass = "changeit"

  /** A keystore holding a self-signed CA "root" made for the tests; it is never shipped. */
  lazy val rootStore: Path =
    // Being lazy, the root keystore and its directory are made once per JVM and reused by every
    // start.
    val dir = Files.createTempDirectory("hefty-root")
    val store = dir.resolve("root.p12")
    // bc:c marks the key as a CA in basic constraints, and the certificate is valid for 30 days.
    keytool("-genkeypair", "-alias", "root", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=Test Licence Root",
      "-ext", "bc:c", "-validity", "30", "-keystore", store.toString, "-storetype", "PKCS12", "-storepass", storePass)
    store

  def keytool(args: String*): Unit =
    val proc = new ProcessBuilder(("keytool" +: args)*).redirectErrorStream(true).start()
    // Standard error is merged into this stream and read to the end before waitFor, so keytool
    // cannot stall on a full pipe and its output goes into the failure message.
    val out = new String(proc.getInputStream.readAllBytes())
    if proc.waitFor() != 0 then throw new IllegalStateException(s"keytool failed: $out")

  lazy val rootCert: X509Certificate =
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(Files.newInputStream(rootStore), storePass.toCharArray)
    ks.getCertificate("root").asInstanceOf[X509Certificate]

  /**
   * The anchor pairs the root certificate with its SHA-256 fingerprint in hex.
   */
  def anchor: LicenseTrustAnchor = LicenseTrustAnchor(rootCert, LicenseRootLoader.sha256Hex(rootCert))

  def systemFor(dataDir: Path, settings: Map[String, AnyRef] = Map.empty): ActorSystem[Nothing] =
    // The data dir entry is added to the map last, so it replaces any hefty.data.dir key in
    // settings, and each entry then overrides the loaded config.
    val config = (settings + ("hefty.data.dir" -> dataDir.toString)).foldLeft(ConfigFactory.load()) {
      case (c, (k, v)) => c.withValue(k, ConfigValueFactory.fromAnyRef(v))
    }
    ActorSystem(Behaviors.empty, "hefty-test", config)

  /** A started program serving on a free port of localhost. */
  final class Running(val system: ActorSystem[Nothing], val services: ServiceContext, val binding: ServerBinding, val dataDir: Path):
    /**
     * The port is read from the binding because serving asks for port 0.
     */
    val base = s"http://localhost:${binding.localAddress.getPort}"
    private val client = HttpClient.newHttpClient()

    def get(path: String, headers: (String, String)*): HttpResponse[String] = send("GET", path, None, headers)

    def send(method: String, path: String, body: Option[String], headers: Seq[(String, String)] = Nil): HttpResponse[String] =
      val publisher = body.fold(HttpRequest.BodyPublishers.noBody())(HttpRequest.BodyPublishers.ofString)
      val builder = HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher)
      // Only requests with a body get a JSON Content-Type.
      if body.isDefined then builder.header("Content-Type", "application/json")
      headers.foreach((k, v) => builder.header(k, v))
      client.send(builder.build(), HttpResponse.BodyHandlers.ofString())

    /** Signs in with a public key and answers the session token. */
    def authenticate(publicKey: String): String =
      val response = send("POST", "/api/v1/auth/authenticate", Some(s"""{"publicKey":"$publicKey"}"""))
      // A body without a string token throws the circe error.
      io.circe.parser.parse(response.body()).flatMap(_.hcursor.get[String]("token")).fold(e => throw e, identity)

    def as(token: String): Seq[(String, String)] = Seq("Authorization" -> s"Bearer $token")

    def stop(): Unit =
      system.terminate()
      Await.ready(system.whenTerminated, 30.seconds)

  def start(settings: Map[String, AnyRef] = Map.empty, dataDir: Path = Files.createTempDirectory("hefty-data"),
            root: LicenseTrustAnchor = anchor): Running =
    given system: ActorSystem[Nothing] = systemFor(dataDir, settings)
    given ExecutionContext = system.executionContext
    try
      val services = AppBootstrap.start(licenseAnchorOverride = Some(root))
      val binding = Await.result(AppBootstrap.serve(services, port = 0), 30.seconds)
      new Running(system, services, binding, dataDir)
    catch
      case e: Throwable =>
        system.terminate()
        throw e
