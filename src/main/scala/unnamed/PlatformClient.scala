package unnamed

import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax.*
import unnamed.ServerConfig.PlatformConfig

import java.io.IOException
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import scala.util.Try

/**
 * Asks the Platform to confirm licence certificates: POST {"certificates": [...]} to
 * `<platform url>/api/agent/licenses/verify` with the API key in the X-API-Key header, as the
 * Platform's marketplace client sends it. Blocking; any transport, status or decoding error is a
 * Failure.
 */
final class PlatformClient(config: PlatformConfig):
  import LicenseCertificateSummaryCompanion.given
  import LicenseVerificationResponseCompanion.given

  private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

  def confirm(certificates: List[LicenseCertificateSummary]): Try[LicenseVerificationResponse] = Try {
    val body = Json.obj("certificates" -> certificates.asJson).noSpaces
    val builder = HttpRequest.newBuilder(URI.create(s"${config.url.stripSuffix("/")}/api/agent/licenses/verify"))
      .timeout(Duration.ofSeconds(30))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body))
    config.apiKey.foreach(key => builder.header("X-API-Key", key))
    val response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    if response.statusCode / 100 != 2 then
      throw new IOException(s"Platform answered HTTP ${response.statusCode}")
    decode[LicenseVerificationResponse](response.body).fold(throw _, identity)
  }
